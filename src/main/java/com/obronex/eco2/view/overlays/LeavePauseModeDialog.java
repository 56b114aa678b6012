package com.obronex.eco2.view.overlays;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.properties.Mode;

/**
 * Asks the user whether to leave pause mode. The dialog is dismissed when the thermostat
 * is no longer connected.
 */
public class LeavePauseModeDialog extends AbstractOverlayDialog implements Eco2Model.ThermostatUpdateListener {

    /**
     * Receives notification of the answer to the question about
     * ending pause mode.
     */
    public interface LeavePauseModeDialogListener {
        /**
         * Called when the dialog is dismissed.
         *
         * @param leavePauseMode true if the user really wants to leave pause, false otherwise.
         */
        public void onDismiss(boolean leavePauseMode);
    }

    private boolean leftPauseMode = false;
    private LeavePauseModeDialogListener listener;

    public LeavePauseModeDialog() {
        super(R.layout.fragment_leave_pause_overlay);
    }

    /**
     * Call this to show the leave pause mode dialog for the provided activity.
     *
     * @param activity the activity to show it for.
     * @param listener a callback to detect if user left pause mode.
     */
    public static void show(Activity activity, LeavePauseModeDialogListener listener) {
        LeavePauseModeDialog instance = new LeavePauseModeDialog();
        instance.setListener(listener);
        AbstractOverlayDialog.show(activity, instance);
    }

    @Override
    protected void initialize(View contentView) {
        final View close = contentView.findViewById(R.id.close);
        TextView summary = (TextView) contentView.findViewById(R.id.summary);
        View optionYes = contentView.findViewById(R.id.yes);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Assumes the model holds a thermostat when the dialog is created; the text names the mode
        // that will be restored.
        summary.setText(Eco2Model.getThermostat().getReturnMode() == Mode.MANUAL ?
                R.string.pause_title_return_to_manual : R.string.pause_title_return_to_schedule);

        optionYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftPauseMode = true;
                dismiss();
            }
        });
        // Reset on every view creation, so the close button, back and outside touch all report
        // false.
        this.leftPauseMode = false;
        // Registered for the life of the view and removed in onDismiss.
        Eco2Model.addThermostatUpdateListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener always hears the answer, even when the dialog closes because of a
        // disconnect.
        notifyListener(this.leftPauseMode);
        Eco2Model.removeThermostatUpdateListener(this);
    }

    private void notifyListener(boolean leftPauseMode) {
        if (this.listener == null) {
            return;
        }
        this.listener.onDismiss(leftPauseMode);
    }

    public void setListener(LeavePauseModeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void thermostatUpdated() {
        // May fire repeatedly while disconnected; each update posts another dismiss to the main
        // thread, since updates can arrive off the main thread.
        if (!Eco2Model.isConnected()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
