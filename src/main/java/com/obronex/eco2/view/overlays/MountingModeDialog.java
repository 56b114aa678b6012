/*
 * Asks the user to confirm turning the thermostat's mounting mode on or off, and reports the
 * answer through a DismissListener when the dialog closes. newInstance stores whether the
 * thermostat is currently mounted in the fragment arguments. initialize uses that flag to choose
 * the title and summary, and wires yes and cancel to OnAnswerClickedListener. Each listener
 * records its fixed answer and then dismisses, and onDismiss forwards the recorded answer. Closing
 * without a button, for example with back, reports the default false.
 */
package com.obronex.eco2.view.overlays;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.R;

public class MountingModeDialog extends AbstractOverlayDialog {

    /**
     * Receives notification when the dialog is dismissed.
     */
    public interface DismissListener {
        void onDismiss(boolean answer);
    }

    private DismissListener listener;
    /**
     * False by default; only the yes button sets it to true before dismissal.
     */
    private boolean answer;

    public MountingModeDialog() {
        super(R.layout.fragment_change_mounting_mode_overlay);
    }

    /**
     * Use this factory so initialize knows which wording to show; isMounted true asks to turn
     * mounting mode off. It is kept in the arguments, so a dialog the system recreates has it too.
     */
    public static MountingModeDialog newInstance(boolean isMounted) {
        MountingModeDialog instance = new MountingModeDialog();
        Bundle args = new Bundle();
        args.putBoolean("isMounted", isMounted);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void initialize(View contentView) {
        TextView title = (TextView) contentView.findViewById(R.id.title);
        TextView summary = (TextView) contentView.findViewById(R.id.summary);
        View yesButton = contentView.findViewById(R.id.yes);
        View cancelButton = contentView.findViewById(R.id.cancel);

        // Requires the arguments from newInstance. For example, newInstance(true) shows the
        // turn-off title and description, and newInstance(false) shows the turn-on wording.
        if (getArguments().getBoolean("isMounted")) {
            title.setText(R.string.settings_advanced_thermostat_mounting_turn_off_title);
            summary.setText(R.string.settings_advanced_thermostat_mounting_turn_off_description);
        } else {
            title.setText(R.string.settings_advanced_thermostat_mounting_turn_on_title);
            summary.setText(R.string.settings_advanced_thermostat_mounting_turn_on_description);
        }

        // Both buttons share one listener class that differs only in the answer it records.
        yesButton.setOnClickListener(new OnAnswerClickedListener(true));
        cancelButton.setOnClickListener(new OnAnswerClickedListener(false));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener == null) {
            return;
        }
        // The listener is not stored in the arguments, so a recreated fragment reports nothing
        // until setDismissListener is called again.
        this.listener.onDismiss(this.answer);
    }

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Binds a fixed answer to one button: true for yes and false for cancel.
     */
    private class OnAnswerClickedListener implements View.OnClickListener {

        private final boolean isPositive;

        private OnAnswerClickedListener(boolean isPositive) {
            this.isPositive = isPositive;
        }

        @Override
        public void onClick(View v) {
            // Sets the answer before dismiss(), so onDismiss reports the answer for the button
            // that was tapped.
            MountingModeDialog.this.answer = isPositive;
            dismiss();
        }
    }
}
