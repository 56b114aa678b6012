/*
 * Leads the user through pairing a thermostat for the first time: searching, pairing, PIN entry or
 * a default PIN, then connecting. Each state swaps its own layout into the overlay's content
 * frame. Scan results arrive through onThermostatFound. Model changes arrive through
 * thermostatUpdated, which posts thermostatUpdatedRunnable to the main looper, and that runnable
 * calls advanceState to move on based on the current thermostat's connected, PIN and initialized
 * flags. currentState is shared by all these callbacks. Listeners are registered when searching
 * starts and removed in both dismiss and onDismiss, and the delegate hears about dismissal and
 * about thermostats found in bootloader mode.
 */
package com.obronex.eco2.view.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.communication.ble.ScanUpdate;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.TintHelper;

/**
 * The initial pairing dialog goes through several states (searching, pairing, PIN entry, connecting)
 * to complete the pairing with a thermostat for the first time.
 *
 */
public class InitialPairingDialog extends AbstractOverlayDialog implements ScanUpdate, Eco2Model.ThermostatUpdateListener {

    private static final String TAG = "InitialPairingDialog";

    /**
     * State codes stored in currentState; advanceState and thermostatUpdatedRunnable act
     * differently for each one.
     */
    private static final int STATE_SEARCHING = 1;
    private static final int STATE_PAIRING = 2;
    private static final int STATE_PIN = 3;
    private static final int STATE_NO_PIN = 4;
    private static final int STATE_CONNECTING = 5;

    private int currentState = STATE_SEARCHING;
    /**
     * The overlay frame's content container; inflateNewContent clears and refills it each time the
     * state changes.
     */
    private ViewGroup contentFrame;
    /**
     * Created in initialize, so it must exist before enterSearchState posts the delayed scan start
     * and before any thermostatUpdated call.
     */
    private Handler mainHandler;
    /*
     * Changed thermostat is often received from BLE thread, and the handler is bound to Main Loop.
     */
    private Runnable thermostatUpdatedRunnable = new Runnable() {
        @Override
        public void run() {

            // Once a thermostat is found, the close button is disabled and back can no longer
            // cancel, so pairing cannot be abandoned midway.
            if (Eco2Model.isThermostatFound()) {
                View contentView = getView();
                if (contentView != null) {
                    TintHelper.setViewEnabled(contentView.findViewById(R.id.pair_overlay_close), false);
                }
                setCancelable(false);
            }
            // Losing the thermostat in any state after SEARCHING ends the dialog; advanceState
            // still runs afterwards but returns early if the model holds no BLE thermostat.
            if (!Eco2Model.isThermostatFound()) {
                switch (currentState) {
                    case STATE_PAIRING:
                    case STATE_PIN:
                    case STATE_CONNECTING:
                    case STATE_NO_PIN:
                        // connected but not found - disconnection in early phases.
                        dismiss();
                        break;
                }
            }

            advanceState();
        }
    };

    /**
     * Initializes the overlay dialog.
     */
    public InitialPairingDialog() {
        super(R.layout.fragment_pair_overlay);
    }

    @Override
    protected void initialize(View contentView) {
        // Bound to the main looper so that updates coming from BLE threads can be moved onto the
        // UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // The content view is not attached to a window yet, so its root is the overlay frame the
        // base class inflated, and the content container is found there.
        View root = contentView.getRootView();
        this.contentFrame = (ViewGroup) root.findViewById(R.id.overlay_dialog_content);
        enterSearchState();
    }

    private void enterSearchState() {
        this.currentState = STATE_SEARCHING;
        // Clears the frame and inflates the search layout, so the close button and spinner below
        // belong to this state's views.
        View contentView = inflateNewContent(R.layout.fragment_pair_overlay);
        contentView.findViewById(R.id.pair_overlay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageView spinner = (ImageView) contentView.findViewById(R.id.pair_overlay_spinner);
        spinner.setAnimation(AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner));
        // Model updates and scan results are only received from here on; dismiss and onDismiss
        // remove both registrations.
        Eco2Model.addThermostatUpdateListener(this);
        BLEService.getInstance().addSubscriber(InitialPairingDialog.this);
        // The scan starts 300 ms later through mainHandler, after the subscriber above has been
        // added.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BLEService.getInstance().startScan();
            }
        }, 300);

    }

    private void enterPairingState() {
        this.currentState = STATE_PAIRING;
    }

    private void enterPinState(final BLEThermostat thermostat) {
        this.currentState = STATE_PIN;
        // From PIN entry onward, back cannot cancel the dialog; only the close button below ends
        // it.
        setCancelable(false);
        View contentView = inflateNewContent(R.layout.fragment_pin_overlay);

        // The four image slots show how many digits have been typed so far.
        final ImageView[] pinField = new ImageView[4];

        pinField[0] = (ImageView) contentView.findViewById(R.id.pin_pref_field_0);
        pinField[1] = (ImageView) contentView.findViewById(R.id.pin_pref_field_1);
        pinField[2] = (ImageView) contentView.findViewById(R.id.pin_pin_field_2);
        pinField[3] = (ImageView) contentView.findViewById(R.id.pin_pin_field_3);

        // Without an activity there is no input method service, so the PIN layout stays shown but
        // the keyboard and text handling are not wired.
        final Activity activity = getActivity();
        if (activity == null) {
            EcoLog.e(TAG, "enterPinState: getActivity() == null");
            return;
        }

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        final EditText pinTextEdit = (EditText) contentView.findViewById(R.id.pin_overlay_pin_text);

        contentView.findViewById(R.id.pin_overlay_pin_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinTextEdit.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        // Focuses the hidden text field and forces the keyboard open 50 ms after the layout is
        // built; tapping the PIN frame does the same again.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinTextEdit.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 50);

        final ImageView spinner = (ImageView) contentView.findViewById(R.id.pin_overlay_spinner);
        final Animation rotateSpinner = AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner);
        spinner.setVisibility(View.GONE);


        pinTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (thermostat == null) return;
                for (int i = 0; i < pinField.length; i++) {
                    // A circle is shown for each typed digit and a dash for the rest; with "12"
                    // typed, slots 0 and 1 show circles and slots 2 and 3 show dashes.
                    pinField[i].setImageResource(i < s.length() ? R.drawable.pin_circle : R.drawable.pin_dash);
                }
                // When the fourth digit arrives, the keyboard is closed and the spinner started.
                // The text is then turned into one byte per digit, so "1234" becomes {1,2,3,4},
                // and written to the thermostat.
                if (s.length() == pinField.length) {

                    spinner.setVisibility(View.VISIBLE);
                    spinner.setAnimation(rotateSpinner);
                    pinTextEdit.clearFocus();
                    imm.hideSoftInputFromWindow(pinTextEdit.getWindowToken(), 0);
                    byte[] pin = new byte[pinField.length];
                    for (int i = 0; i < pin.length; i++) {
                        pin[i] = Byte.parseByte(String.valueOf(s.charAt(i)));
                    }
                    // Whether the PIN was accepted comes back through thermostatUpdated, and
                    // advanceState judges it in STATE_PIN.
                    thermostat.writePinCode(pin);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        contentView.findViewById(R.id.pin_overlay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinTextEdit.clearFocus();
                imm.hideSoftInputFromWindow(pinTextEdit.getWindowToken(), 0);
                // The model is told the disconnect is expected before the dialog is closed.
                Eco2Model.expectedDisconnect();
                dismiss();
            }
        });
    }

    private void enterNoPinState(final BLEThermostat thermostat) {
        this.currentState = STATE_NO_PIN;
        // A thermostat without a PIN is sent a fixed four-byte PIN; advanceState then checks that
        // it was accepted.
        thermostat.writePinCode(new byte[]{0, 0, 0, 0});
    }

    private void enterConnectingState() {
        this.currentState = STATE_CONNECTING;
        advanceState();
    }

    /**
     * Tells the delegate the dialog has closed, if a delegate is set.
     */
    private void delegateDismiss() {
        if (this.delegate == null) {
            return;
        }
        this.delegate.onDismiss();
    }


    /**
     * We only want to be active during dialog life.
     *
     * @param dialog the dialog being dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops scan results and model updates after any dismissal, including back presses that
        // bypass dismiss().
        Eco2Model.removeThermostatUpdateListener(this);
        BLEService.getInstance().removeSubscriber(InitialPairingDialog.this);
        delegateDismiss();
    }

    /**
     * Starts pairing once thermostat has been found.
     *
     * @param thermostat a thermostat found by the scan.
     */
    @Override
    public void onThermostatFound(BLEThermostat thermostat) {
        // Only the first setup-mode thermostat found while searching starts pairing; later scan
        // results are ignored.
        if (currentState != STATE_SEARCHING) {
            return;
        }
        if (thermostat.isSetupMode()) {
            Log.i(TAG, "Did find a thermostat in setup mode, " + thermostat);
            enterPairingState();
            // Unsubscribes before connecting so that no further scan results arrive during
            // pairing.
            BLEService.getInstance().removeSubscriber(InitialPairingDialog.this);
            Eco2Model.connect(thermostat);
        } else if (thermostat.isBootloader()) {
            Log.i(TAG, "Did find a thermostat in bootload mode, " + thermostat);
            if (this.delegate != null) {
                this.delegate.onBootloadThermostat(thermostat);
            }
        }
    }

    @Override
    public void onScanStateChange(boolean isScanning) {
    }

    /**
     * Uses the thermostatUpdatedRunnable.
     */
    @Override
    public void thermostatUpdated() {
        // Called from BLE threads, so the work is posted to the main looper, where every state
        // change happens.
        mainHandler.post(thermostatUpdatedRunnable);
    }

    private void advanceState() {

        // Does nothing until the model holds a BLE thermostat.
        if (Eco2Model.getThermostat() == null || !(Eco2Model.getThermostat() instanceof BLEThermostat)) {
            return;
        }
        BLEThermostat thermostat = (BLEThermostat) Eco2Model.getThermostat();

        switch (currentState) {
            case STATE_PAIRING:
                // PAIRING waits for the connection; after that, the thermostat's PIN flag chooses
                // PIN entry or the default PIN.
                if (!thermostat.isConnected()) {
                    break;
                }
                if (thermostat.isPinSet()) {
                    enterPinState(thermostat);
                } else {
                    enterNoPinState(thermostat);
                }
                break;

            case STATE_PIN:
                if (!thermostat.isPinCorrect()) {
                    EcoLog.d(TAG, "Wrong pin!");
                    // Reinflating the PIN layout clears the wrong digits for a new attempt; the new
                    // PIN frame then wobbles.
                    enterPinState(thermostat);
                    animateIncorrectPin();
                } else {
                    enterConnectingState();
                }
                break;

            case STATE_NO_PIN:
                // Initialization runs after the default PIN is accepted; CONNECTING waits for it.
                if (!thermostat.isPinCorrect()) {
                    EcoLog.e(TAG, "advanceState: default PIN not accepted!");
                    dismiss();
                    Eco2Model.disconnect();
                } else {
                    enterConnectingState();
                }
                break;

            // Closes the dialog once the thermostat reports it is initialized; otherwise it waits
            // for the next update.
            case STATE_CONNECTING:
                if (thermostat.isInitialized()) {
                    dismiss();
                }
                break; // else stay here
        }
    }

    private void animateIncorrectPin() {
        // The wobble only applies while the PIN layout is shown, and the frame is looked up in the
        // newly inflated layout.
        if (this.currentState != STATE_PIN) {
            return;
        }
        final View pinField = this.contentFrame.findViewById(R.id.pin_overlay_pin_frame);
        if (pinField == null) {
            return;
        }
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.wobble);

        // Starts the animation through the activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinField.startAnimation(anim);
            }
        });
    }

    /**
     * Removes the previous state's views so that only one layout is shown at a time. Because
     * inflate attaches to the frame, the returned view is the frame itself, and lookups on it find
     * views of the new layout.
     */
    private View inflateNewContent(int layout) {
        this.contentFrame.removeAllViews();
        return LayoutInflater.from(this.contentFrame.getContext()).inflate(layout, this.contentFrame, true);
    }

    /*
     * Overrides dismiss() to allow stuff to happen just before dismiss.
     *
     */
    @Override
    public void dismiss() {
        // Logs the model's connection and found flags at the moment of dismissal.
        EcoLog.v(TAG, "Dismissed initial pairing dialog with thermostat state: Thermostat="
                + Eco2Model.getThermostat()
                + "; Eco2Model.Connected=" + Eco2Model.isConnected()
                + "; Eco2Model.ConnectedAndAuthorized=" + Eco2Model.isConnectedAndAuthorized()
                + "; Eco2Model.ThermostatFound=" + Eco2Model.isThermostatFound());
        // Listeners are removed before the framework dismissal, so callbacks stop even if that
        // dismissal throws.
        Eco2Model.removeThermostatUpdateListener(this);
        BLEService.getInstance().removeSubscriber(InitialPairingDialog.this);
        // An exception from the framework dismissal is logged instead of propagating to the
        // callback that requested the close.
        try {
            super.dismiss();
        } catch (Exception e) {
            EcoLog.e(TAG, "dismiss: caught exception!", e);
        }
    }

    /**
     * Receives the dismissal and bootloader notifications; it is a plain field, so a recreated
     * fragment starts without one.
     */
    private Delegate delegate;

    /**
     * Since we need to pass data back from this dialog when it is dismissed, we use the delegate pattern.
     * A delegate will be notified when this dialog disappears, so it can inspect the dialog's state
     * and act on it.
     *
     * @param delegate the delegate that will be notified on this dialogs dismissal.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public interface Delegate {
        public void onBootloadThermostat(BLEThermostat thermostat);

        public void onDismiss();
    }
}
