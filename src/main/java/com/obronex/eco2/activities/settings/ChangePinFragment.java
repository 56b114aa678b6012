/*
 * Collects a new four-digit PIN in two rounds through one EditText that is shown as four image
 * fields. The text watcher redraws the fields on every change. Once four characters are present,
 * it stores the first entry, accepts a matching second entry, or shows a toast and starts over.
 * previousPin is the only state kept between the rounds, and resetViews clears it along with the
 * text. On a match, the PIN is written to the thermostat as four digit bytes and the fragment
 * backs out.
 */
package com.obronex.eco2.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;

public class ChangePinFragment extends Fragment {

    /**
     * Null during the first round; holds the first entry during the second.
     */
    private String            previousPin;
    private EditText          editor;
    private TextView          summary;
    private InputMethodManager imm;
    private View pinFrame;

    public ChangePinFragment() {
        /* required empty constructor */
    }

    public static ChangePinFragment newInstance() {
        return new ChangePinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_change_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        summary = view.findViewById(R.id.pin_pref_summary);
        editor = view.findViewById(R.id.pin_pref_pin_text);
        // Field i shows whether the (i+1)th PIN character has been typed.
        final ImageView[] pinField = {
                (ImageView) view.findViewById(R.id.pin_pref_field_0),
        (ImageView) view.findViewById(R.id.pin_pref_field_1),
        (ImageView) view.findViewById(R.id.pin_pin_field_2),
        (ImageView) view.findViewById(R.id.pin_pin_field_3)};

        pinFrame = view.findViewById(R.id.pin_pref_pin_frame);
        // Tapping the frame refocuses the editor and toggles the soft keyboard.
        pinFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                editor.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // Posted on the view to run 50 ms later, focusing the editor and toggling the keyboard as
        // the screen opens.
        view.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                editor.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }, 50);

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                for (int i = 0; i < 4; i++)
                {
                    // Example: with 2 characters, fields 0 and 1 show pin_circle and fields 2 and
                    // 3 show pin_dash.
                    pinField[i].setImageResource(i < s.length() ? R.drawable.pin_circle : R.drawable.pin_dash);
                }

                // Clearing the text in onPinEntered or resetViews calls this watcher again with
                // length 0, which only redraws the dashes.
                if (s.length() == 4)
                {
                    String pin = s.toString();

                    if (previousPin == null)
                    {
                        onPinEntered(pin);
                    }
                    else if (pin.equals(previousPin))
                    {
                        onPinVerified(pin);
                    }
                    else
                    {
                        onPinMismatch();
                    }
                }
            }
        });

        resetViews();
    }

    /**
     * previousPin is cleared first, so the reset returns to the first round.
     */
    private void resetViews() {
        previousPin = null;
        editor.getText().clear();
        editor.setEnabled(true);
        editor.setClickable(true);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
        pinFrame.setEnabled(true);
        // restartInput makes the input method pick up the cleared editor.
        imm.restartInput(editor);
        summary.setText(R.string.settings_restrictions_change_pin_enter_pin);
    }

    /** First entry: store the pin and ask for it to be entered again. */
    private void onPinEntered(String pin)
    {
        previousPin = pin;
        editor.getText().clear();
        imm.restartInput(editor);
        summary.setText(R.string.settings_restrictions_change_pin_reenter_pin);
    }

    private void onPinVerified(String pin)
    {
        previousPin = null;

        editor.clearFocus();
        // The pin-set flag is written before the PIN bytes themselves.
        Eco2Model.getThermostat().setPinSet(true);

        // Each character is parsed as one decimal digit, so "0427" gives bytes {0, 4, 2, 7}; there
        // are exactly 4 because this runs only for a four-character entry.
        char[] digits = pin.toCharArray();
        byte[] pinBytes = new byte[4];

        for (int i = 0; i < digits.length; i++)
        {
            pinBytes[i] = Byte.parseByte(String.valueOf(digits[i]));
        }

        Eco2Model.getThermostat().setPin(pinBytes);
        // Once the PIN is saved, the screen is left through the activity's back handling.
        getActivity().onBackPressed();
    }

    private void onPinMismatch()
    {
        // A mismatch discards the first entry, so both rounds start over.
        Toast.makeText(getActivity(), R.string.settings_restrictions_change_pin_reenter_pin_fail, Toast.LENGTH_SHORT).show();
        resetViews();
    }
}
