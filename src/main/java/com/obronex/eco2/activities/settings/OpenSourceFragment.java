package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.eco2.R;

/**
 * Lists the open source libraries the app uses, with their licenses. Opened from the EULA screen.
 */
public class OpenSourceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_source, container, false);
    }
}
