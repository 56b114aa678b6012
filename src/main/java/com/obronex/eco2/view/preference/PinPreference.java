/*
 * A Preference that has the user set a four-digit PIN by typing it twice into an EditText, while
 * four image slots show a circle for each typed digit and a dash for each empty one. onCreateView
 * looks up the summary text, the editor and the input method manager, and onBindView relies on
 * them, so it must run after onCreateView. onBindView wires the frame click, a delayed keyboard
 * request and a text watcher, then resets the form. The watcher moves through two steps held in
 * previousPin. The first full entry is stored and the field cleared for re-entry. A matching
 * second entry is persisted, and a mismatch shows a toast and starts over.
 */
package com.obronex.eco2.view.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.eco2.R;

/**
 * PIN code setting
 */
public class PinPreference extends Preference {

    private String previousPin;
    private EditText editor;
    private TextView summary;
    private View pinFrame;
    private InputMethodManager imm;
    private TextWatcher pinWatcher;

    public PinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.fragment_settings_change_pin);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        ((ListView) parent).setDivider(null);
        // The list is offered focus ahead of its rows; the PIN field is then focused explicitly by
        // the requestFocus calls in onBindView.
        parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Cached here and used by every later method, which is one reason onBindView depends on
        // onCreateView having run first.
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        summary = (TextView) view.findViewById(R.id.pin_pref_summary);
        editor = (EditText) view.findViewById(R.id.pin_pref_pin_text);

        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The watcher below captures this array, so each bind's watcher updates the slot images of
        // the view it was bound to.
        final ImageView pinField[] = {
                (ImageView) view.findViewById(R.id.pin_pref_field_0),
                (ImageView) view.findViewById(R.id.pin_pref_field_1),
                (ImageView) view.findViewById(R.id.pin_pin_field_2),
                (ImageView) view.findViewById(R.id.pin_pin_field_3),
        };

        pinFrame = view.findViewById(R.id.pin_pref_pin_frame);

        pinFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.requestFocus();
                // Toggling rather than showing means a second tap on the frame can hide the
                // keyboard again.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // show the keyboard shortly after binding
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is focused first so the keyboard request targets it.
                editor.requestFocus();
                imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 50);

        // The watcher of an earlier bind is replaced, so each PIN entry is checked once.
        editor.removeTextChangedListener(pinWatcher);
        // The new watcher is kept in the field so that the next bind can remove it.
        editor.addTextChangedListener(pinWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, with two characters typed, slots 0 and 1 get circles and slots 2
                // and 3 get dashes.
                for (int i = 0; i < 4; ++i) {
                    pinField[i].setImageResource(i < s.length() ? R.drawable.pin_circle : R.drawable.pin_dash);
                }

                // Checks run only at exactly four characters; a null previousPin means this is the
                // first of the two entries.
                if (s.length() == 4) {
                    String pin = s.toString();
                    if (previousPin == null) {
                        onPinEntered(pin);
                    } else if (pin.equals(previousPin)) {
                        onPinVerified(pin);
                    } else {
                        onPinMismatch();
                    }
                }
            }
        });

        // Runs after the watcher is attached, so rebinding discards any half-typed PIN and any
        // stored first entry.
        resetViews();
    }

    private void resetViews() {
        previousPin = null;
        // Clearing fires the watcher with length 0, which turns all four slots back into dashes.
        editor.getText().clear();
        editor.setEnabled(true);
        editor.setClickable(true);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
        pinFrame.setEnabled(true);
        // Restarting input makes the keyboard pick up the emptied field's new state.
        imm.restartInput(editor);
        summary.setText(R.string.settings_restrictions_change_pin_enter_pin);
    }

    private void onPinEntered(String pin) {
        // Stored before the field is cleared; the clear re-enters the watcher with length 0, which
        // only redraws the dashes.
        previousPin = pin;
        editor.getText().clear();
        imm.restartInput(editor);
        summary.setText(R.string.settings_restrictions_change_pin_reenter_pin);
    }

    private void onPinVerified(String pin) {
        previousPin = null;
        editor.clearFocus();
        // Saves the confirmed PIN as this preference's value.
        persistString(pin);
    }

    private void onPinMismatch() {
        Toast.makeText(getContext(), R.string.settings_restrictions_change_pin_reenter_pin_fail, Toast.LENGTH_SHORT).show();
        // A mismatch discards the first entry too, so both steps start again.
        resetViews();
    }
}
