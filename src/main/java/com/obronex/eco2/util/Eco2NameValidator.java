/*
 * Keeps a text field's content within the allowed thermostat name pattern and reports when its
 * validity changes. As a TextWatcher it records the text before each edit. After the edit, if the
 * new text is non-empty and fails the pattern, it puts the recorded text back. It then tells the
 * listener if validity has changed.
 */
package com.obronex.eco2.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

public class Eco2NameValidator implements TextWatcher {
    private static final String VALID_CHARS = "a-zA-Z" +
            "\u00e6\u00f8\u00e5\u00c6\u00d8\u00c5" +
            "\u00e4\u00f6\u00c4\u00d6" +
            "0-9" +
            "-.," +
            "*";
    /**
     * The placeholder is replaced by the allowed set to give one allowed character, then up to 13
     * allowed characters or spaces, then one optional allowed character. A name is therefore 1 to
     * 15 characters and never starts with a space.
     */
    private static final String REGEX_PATTERN = "[valid][valid ]{0,13}[valid]?".replaceAll("valid", VALID_CHARS);
    private static final Pattern eco2NamePattern = Pattern.compile(REGEX_PATTERN);

    private boolean currentlyValid;
    private CharSequence currentInput = "";
    private NameValidityChangedListener listener;

    public Eco2NameValidator(CharSequence initialInput) {
        currentlyValid = isInputValid(initialInput);
    }

    private static boolean isInputValid(CharSequence str) {
        return eco2NamePattern.matcher(str).matches();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        currentInput = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public boolean isCurrentlyValid() {
        return currentlyValid;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is left alone, so the field can be cleared; the empty text fails the pattern
        // and is reported as invalid.
        if (s.length() > 0) {
            if (!isInputValid(s)) {
                // if the current input is not valid, revert back to the last valid one:
                s.replace(0, s.length(), currentInput);
            }
        }

        // notify the client if this input is valid:
        notifyIfValidityChanged(isInputValid(s));
    }

    private void notifyIfValidityChanged(boolean isNowValid) {
        if (isNowValid != currentlyValid) {
            currentlyValid = isNowValid;

            if (listener != null)
                listener.onNameValidityChanged(isNowValid);
        }
    }

    public void setValidityChangedListener(NameValidityChangedListener listener) {
        this.listener = listener;
    }

    public interface NameValidityChangedListener {
        void onNameValidityChanged(boolean valid);
    }
}
