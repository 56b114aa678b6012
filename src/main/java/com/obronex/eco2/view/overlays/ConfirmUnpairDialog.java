/*
 * Asks the user to confirm unpairing a thermostat whose name is given at creation, and reports the
 * answer through a DismissListener when the dialog closes. newInstance stores the name in the
 * fragment arguments, and initialize reads it back into the summary text. Both buttons share
 * OnAnswerClickedListener, which records a fixed answer and then dismisses. onDismiss then
 * forwards that answer, so closing without a button, for example with back, reports the default
 * false.
 */
package com.obronex.eco2.view.overlays;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.R;

public class ConfirmUnpairDialog extends AbstractOverlayDialog {

    /**
     * Receives notification when the dialog is dismissed.
     */
    public interface DismissListener {
        void onDismiss(boolean answer);
    }

    private DismissListener listener;
    /**
     * Stays false unless the yes button was tapped; onDismiss reads it after the click handler has
     * set it.
     */
    private boolean answer;

    public ConfirmUnpairDialog() {
        super(R.layout.fragment_confirm_unpair_overlay);
    }

    /**
     * Use this factory rather than the bare constructor, since initialize needs thermostatName for
     * the summary text. It is kept in the arguments, so a dialog the system recreates has it too.
     */
    public static ConfirmUnpairDialog newInstance(String thermostatName) {
        ConfirmUnpairDialog instance = new ConfirmUnpairDialog();
        Bundle args = new Bundle();
        args.putString("thermostatName", thermostatName);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void initialize(View contentView) {
        TextView summary = (TextView) contentView.findViewById(R.id.summary);
        View yesButton = contentView.findViewById(R.id.yes);
        View cancelButton = contentView.findViewById(R.id.cancel);
        // Needs the arguments that newInstance sets. The literal %1$s token is swapped for the
        // name by text replacement.
        summary.setText(getString(R.string.thermostats_unpair_description).replace("%1$s", getArguments().getString("thermostatName")));

        yesButton.setOnClickListener(new OnAnswerClickedListener(true));
        cancelButton.setOnClickListener(new OnAnswerClickedListener(false));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener == null) {
            return;
        }
        // The listener is not saved in the arguments, so after the system recreates the fragment
        // it is null until set again and the answer is not reported.
        this.listener.onDismiss(this.answer);
    }

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Binds one fixed answer to a button: yes is built with true and cancel with false.
     */
    private class OnAnswerClickedListener implements View.OnClickListener {

        private final boolean isPositive;

        private OnAnswerClickedListener(boolean isPositive) {
            this.isPositive = isPositive;
        }

        @Override
        public void onClick(View v) {
            // The answer is stored before dismiss(), so it is already set when onDismiss passes it
            // on.
            ConfirmUnpairDialog.this.answer = isPositive;
            dismiss();
        }
    }
}
