/*
 * Shows a description and a single-choice list of string resources as radio buttons, and reports
 * the chosen option through OnOptionSelectedListener. Each radio button's view id is its string
 * resource id, so the listener receives that string id rather than an index, and callers switch on
 * it. The arguments bundle is read in onCreateView, and the preselected option is checked only
 * after the change listener is attached.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obronex.eco2.R;

public class GenericOptionsFragment extends Fragment {

    public interface OnOptionSelectedListener {
        /**
         * Called with the string resource id of the checked option.
         */
        void onOptionSelected(int textId);
    }

    private int[]                   options;
    private int                     checkedIdx;
    private int                     description;
    /**
     * Kept only in this field, so a recreated fragment has null here and the null check in the
     * change listener skips the callback.
     */
    private OnOptionSelectedListener onOptionSelectedListener;

    /**
     * checkedIdx must be a valid index into options. The options are kept in the fragment
     * arguments, so a fragment the system recreates shows them again; the listener is kept in a
     * field only.
     */
    public static GenericOptionsFragment newInstance(int description,
                                                     int[] options,
                                                     int checkedIdx,
                                                     OnOptionSelectedListener onOptionSelectedListener) {
        GenericOptionsFragment fragment = new GenericOptionsFragment();
        Bundle args = new Bundle();
        args.putIntArray("options", options);
        args.putInt("checkedIdx", checkedIdx);
        args.putInt("description", description);
        fragment.setArguments(args);
        fragment.onOptionSelectedListener = onOptionSelectedListener;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_options_dialog, container, false);
        options = getArguments().getIntArray("options");
        checkedIdx = getArguments().getInt("checkedIdx");
        description = getArguments().getInt("description");

        // The local name shadows the field, so the field is read as this.description.
        TextView description = view.findViewById(R.id.description);
        description.setText(this.description);

        RadioGroup buttonGroup = view.findViewById(R.id.list);

        Resources res = getResources();
        Context context = buttonGroup.getContext();
        // 16 dp converted to pixels for the top and bottom padding; at a density of 2.0 that is 32
        // px.
        float sizeDp = 16 /*dp*/;
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeDp, res.getDisplayMetrics());

        for (int i = 0; i < options.length; i++) {
            int stringId = options[i];
            buttonGroup.addView(createRadioButton(context, stringId, size),
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (onOptionSelectedListener != null)
                    onOptionSelectedListener.onOptionSelected(checkedId);
            }
        });

        buttonGroup.clearCheck();
        // Because the listener is already set, checking the preselected option reports it as the
        // screen opens, so callers' callbacks also run then with the current value.
        buttonGroup.check(options[checkedIdx]);

        return view;
    }

    private RadioButton createRadioButton(Context context, int textId, int size) {
        RadioButton button = new RadioButton(context);

        button.setText(textId);
        // The string id doubles as the view id, so two options with the same string would share
        // one id.
        button.setId(textId);
        button.setPadding(0, size, 0, size);
        button.setGravity(Gravity.CENTER_VERTICAL);
        // The standard radio circle is removed; the checkmark on the right is given bounds first
        // because setCompoundDrawables uses the drawable's existing bounds.
        button.setButtonDrawable(null);

        Drawable checkMark = ContextCompat.getDrawable(context, R.drawable.btn_blue_checkmark);
        checkMark.setBounds(0, 0, checkMark.getIntrinsicWidth(), checkMark.getIntrinsicHeight());
        button.setCompoundDrawables(null, null, checkMark, null);
        button.setBackgroundColor(Color.TRANSPARENT);

        return button;
    }
}
