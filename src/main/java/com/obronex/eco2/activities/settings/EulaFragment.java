/*
 * Shows the licence layout, and when the open-source entry is tapped, opens an OpenSourceFragment
 * subscreen through the hosting SettingsActivity.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.eco2.R;

public class EulaFragment extends Fragment {

    public static EulaFragment newInstance() {
        return new EulaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_eula, container, false);
        view.findViewById(R.id.settings_open_source).setOnClickListener(new View.OnClickListener() {
            // The host is cast to SettingsActivity, so a tap throws ClassCastException inside any
            // other activity.
            @Override
            public void onClick(View v) {
                ((SettingsActivity) EulaFragment.this.getActivity()).showSubscreen(new OpenSourceFragment(), R.string.settings_open_source_licenses);
            }
        });
        return view;
    }
}
