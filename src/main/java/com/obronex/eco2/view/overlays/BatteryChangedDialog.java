/*
 * Shows a yes/no overlay about a battery change on the current thermostat and reports on dismissal
 * whether the schedule should be enabled. initialize fills in the summary, wires both buttons and
 * resets the answer to false. Each button sets the answer before calling dismiss, and onDismiss
 * passes it to the delegate if one is set, so a dismissal without a button tap reports false.
 */
package com.obronex.eco2.view.overlays;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;

public class BatteryChangedDialog extends AbstractOverlayDialog {

    /**
     * Receives notification when the dialog is dismissed.
     */
    public interface Delegate {
        void onDismiss(boolean scheduleEnabled);
    }

    /**
     * Holds the user's choice until onDismiss reads it; only the yes button sets it to true.
     */
    private boolean enableSchedule;
    private Delegate delegate;

    public BatteryChangedDialog() {

        super(R.layout.fragment_battery_change_overlay);

    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void initialize(View contentView) {
        TextView summary = (TextView) contentView.findViewById(R.id.summary);
        // Puts the thermostat name in place of the literal %1$s token by plain text replacement
        // instead of format(), so any other format tokens in the string stay as written.
        summary.setText(getString(R.string.connect_battery_change_description).replace("%1$s", Eco2Model.getThermostatName()));
        contentView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSchedule = true;
                dismiss();
            }
        });
        contentView.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSchedule = false;
                dismiss();
            }
        });
        // Runs after the listeners are attached but before any tap, so each newly built view
        // starts from "no".
        enableSchedule = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The delegate is a plain field and is not put in the arguments, so a fragment the system
        // recreates through the no-argument constructor has none and drops the answer.
        if (this.delegate == null) {
            return;
        }
        this.delegate.onDismiss(enableSchedule);
    }
}
