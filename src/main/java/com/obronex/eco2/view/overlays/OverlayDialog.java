/*
 * Drives the full-screen overlay that walks a user through pairing, PIN entry, renaming, settings
 * reuse, firmware update and recovery of a thermostat, with one layout per state. Every state
 * change goes through notifyFlowIntermissionListener: a registered listener decides what to show,
 * and without one the dialog calls setState itself, which clears the content frame and calls
 * inflateOverlay on the UI thread. inflateOverlay picks the inflate method for the state, and
 * those methods wire buttons that request the next state. BLE scan results (ScanUpdate), Eco2Model
 * thermostat updates and firmware progress also advance the flow, all by reading the shared
 * currentFlow and currentState fields.
 */
package com.obronex.eco2.view.overlays;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RSIllegalArgumentException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.res.ResourcesCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.main.MainScreenController;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.communication.ble.ScanUpdate;
import com.obronex.eco2.communication.cloud.FirmwareDownloader;
import com.obronex.eco2.model.alerts.Eco2Alert;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.Eco2NameValidator;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.util.anim.AnimUtil;
import com.obronex.eco2.util.anim.AnimationAdapter;
import com.obronex.eco2.view.ObronexProgressBar;
import com.obronex.eco2.view.adapter.Eco2DeviceListAdapter;
import com.obronex.shared.view.BlurImageView;
import com.obnefen.cypressotaupdate.ota.FirmwareUpdater;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

/**
 * A DialogFragment shown under the fragment tag "dialog"; it registers as a thermostat update
 * listener in onCreate and removes both that listener and its BLE scan subscription in onDestroy.
 */
public class OverlayDialog extends DialogFragment implements ScanUpdate, Eco2Model.ThermostatUpdateListener, FirmwareUpdater.ProgressListener {


    private static final String TAG = "OverlayDialog";

    /**
     * When set, this receives every state request; when null, notifyFlowIntermissionListener
     * applies the request to this dialog directly.
     */
    private OnFlowIntermissionListener onFlowIntermissionListener;
    /**
     * Container that each inflate method empties and then fills with the layout for the current
     * state.
     */
    private RelativeLayout overlayFrame;
    /**
     * Obtained in onCreateView and used by the PIN and rename overlays to show and hide the soft
     * keyboard.
     */
    private InputMethodManager imm;
    /**
     * Background that holds a blurred screenshot of the activity; it stays disabled until the
     * first inflateOverlay call renders it.
     */
    private BlurImageView blurView;
    /**
     * Main-thread handler created in onCreate and used for the delayed main screen refresh.
     */
    private Handler mainHandler;

    /**
     * thermostatUpdated and the close listeners compare against TYPE_CONNECT and TYPE_NONE to pick
     * the next state; TYPE_NONE goes with closing the dialog.
     */
    public static final int TYPE_CONNECT = 0;
    public static final int TYPE_PAIRING = 1;
    public static final int TYPE_FIRMWARE = 2;
    public static final int TYPE_NONE = 3;

    /**
     * inflateOverlay maps each state to one overlay layout; STATE_NONE dismisses the dialog, and
     * STATE_VACATION and STATE_HIDDEN_PIN inflate nothing.
     */
    public static final int STATE_PAIR = 0;
    public static final int STATE_PIN = 1;
    public static final int STATE_PAIRED = 2;
    public static final int STATE_RENAME = 3;
    public static final int STATE_ADDED = 4;
    public static final int STATE_MOUNTING = 5;
    public static final int STATE_SCHEDULE = 6;
    public static final int STATE_VACATION = 7;
    public static final int STATE_REUSE_SCHEDULE = 8;
    public static final int STATE_REUSE_VACATION = 9;
    public static final int STATE_REUSE_SETTINGS = 10;
    public static final int STATE_UPDATE_START = 11;
    public static final int STATE_UPDATING = 12;
    public static final int STATE_UPDATE_FAIL = 13;
    public static final int STATE_UPDATE_RECONNECT = 14;
    public static final int STATE_RECOVERY = 15;
    public static final int STATE_HIDDEN_PIN = 16;
    public static final int STATE_NONE = 17;
    public static final int STATE_PREVIOUS_UPDATE_FAILED = 18;
    public static final int STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTING = 19;
    public static final int STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTED = 20;
    public static final int STATE_SCAN_RECOVER = 21;
    public static final int STATE_FORCE_RECOVER = 22;


    /**
     * Source retention means these only let tools check that int parameters hold one of the listed
     * constants; nothing is kept at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_CONNECT, TYPE_PAIRING, TYPE_FIRMWARE, TYPE_NONE})
    public @interface FlowType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_PAIR, STATE_PIN, STATE_PAIRED, STATE_RENAME, STATE_ADDED, STATE_MOUNTING, STATE_SCHEDULE, STATE_VACATION, STATE_REUSE_SCHEDULE, STATE_REUSE_VACATION, STATE_REUSE_SETTINGS, STATE_UPDATE_START, STATE_UPDATING, STATE_UPDATE_FAIL, STATE_UPDATE_RECONNECT,
            STATE_RECOVERY, STATE_HIDDEN_PIN, STATE_NONE, STATE_PREVIOUS_UPDATE_FAILED, STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTING, STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTED, STATE_SCAN_RECOVER, STATE_FORCE_RECOVER
    })
    public @interface FlowState {
    }

    /**
     * Both start as none; show sets them before the fragment is added, so onCreateView inflates
     * the requested state.
     */
    private int currentFlow = TYPE_NONE;
    private int currentState = STATE_NONE;
    /**
     * Non-null only while the firmware updating overlay is shown: inflateOverlay clears it first
     * and inflateUpdatingOverlay sets it, so onFirmwareUpdate ignores events at all other times.
     */
    ObronexProgressBar progressBar = null;
    /**
     * Supplies the thermostats in bootloader for the recovery states; it must be set before
     * STATE_SCAN_RECOVER or STATE_FORCE_RECOVER is shown, or those states dismiss.
     */
    private Eco2DeviceListAdapter eco2DeviceAdapter = null;

    /**
     * Implemented by the host to take over state changes; the callback receives the requested type
     * and state unchanged.
     */
    public interface OnFlowIntermissionListener {
        void onFlowIntermission(@FlowType int type, @FlowState int state);
    }

    /**
     * Picks the next settings-reuse state by walking the cycle schedule, settings, vacation and
     * back, returning the first state after the current one whose Eco2Model reuse flag is set. Any
     * non-reuse state enters the cycle at the schedule check. Example: from STATE_ADDED with only
     * the settings flag set, the default path checks schedule (false), then settings (true), and
     * returns STATE_REUSE_SETTINGS. Every caller in this class first checks
     * Eco2Model.hasReusableFields().
     */
    public static int getNextReuseState(@FlowState int currentState) {
        switch (currentState) {
            case STATE_REUSE_SCHEDULE:
                if (Eco2Model.getShouldReuseSettings()) {
                    return STATE_REUSE_SETTINGS;
                }
                // Settings are not wanted, so the walk continues from settings, which checks
                // vacation next.
                return getNextReuseState(STATE_REUSE_SETTINGS);

            case STATE_REUSE_VACATION:
                if (Eco2Model.getShouldReuseSchedule()) {
                    return STATE_REUSE_SCHEDULE;
                }
                return getNextReuseState(STATE_REUSE_SCHEDULE);

            case STATE_REUSE_SETTINGS:
                if (Eco2Model.getShouldReuseVacation()) {
                    return STATE_REUSE_VACATION;
                }
                // When vacation is not wanted either, control falls through to the call below,
                // which restarts at the schedule check.
                break;
        }

        return getNextReuseState(STATE_REUSE_VACATION);
    }

    /**
     * Copies the previously connected thermostat's schedule, vacation or settings onto the current
     * one, depending on the given reuse state. It does nothing unless both thermostats exist and
     * the current one is initialized, and any other state writes nothing.
     */
    private static void applyReusableFields(@FlowState int currentState) {
        Thermostat lastThermostat = Eco2Model.getLastConnectedThermostat();
        Thermostat currentThermostat = Eco2Model.getThermostat();
        if (lastThermostat == null || currentThermostat == null) {
            return;
        }
        if (!currentThermostat.isInitialized()) {
            return;
        }

        //TODO check how much these calls affect the thermostat!
        switch (currentState) {
            // Writes every weekday from the old thermostat, then sets the mode to SCHEDULE.
            case STATE_REUSE_SCHEDULE:
                for (WeekdayIndex weekday : WeekdayIndex.values()) {
                    currentThermostat.writeDaySchedule(weekday, (lastThermostat.getDaySchedule(weekday)));
                }
                currentThermostat.setMode(Mode.SCHEDULE);
                break;
            case STATE_REUSE_VACATION:
                // A vacation is copied only when Eco2Model reports one planned on the old
                // thermostat; otherwise the current thermostat's vacation is left as it was.
                if (Eco2Model.isVacationPlanned(lastThermostat)) {
                    Date vacationStart = lastThermostat.getVacationStart();
                    Date vacationEnd = lastThermostat.getVacationEnd();
                    currentThermostat.setVacation(vacationStart, vacationEnd);
                }
                break;
            // Nine settings are copied one by one, from child lock to reaction time.
            case STATE_REUSE_SETTINGS:
                currentThermostat.setChildLock(lastThermostat.isChildLock());
                currentThermostat.setDaylightSaving(lastThermostat.isDaylightSaving());
                currentThermostat.setForecast(lastThermostat.isForecast());
                currentThermostat.setDisplayOrientation(lastThermostat.getDisplayOrientation());
                currentThermostat.setThermostatOrientation(lastThermostat.getThermostatOrientation());
                currentThermostat.setMin(lastThermostat.getMin());
                currentThermostat.setMax(lastThermostat.getMax());
                currentThermostat.setFrost(lastThermostat.getFrost());
                currentThermostat.setReactionTime(lastThermostat.isReactionTime());

        }
    }

    /**
     * Used when the user declines a reuse state: it calls the matching Eco2Model
     * setLast...WrittenDate(true) for schedule, vacation or settings, and does nothing for any
     * other state.
     */
    private static void resetReusableFields(@FlowState int currentState) {
        switch (currentState) {
            case STATE_REUSE_SCHEDULE:
                Eco2Model.setLastScheduleWrittenDate(true);
                break;

            case STATE_REUSE_VACATION:

                Eco2Model.setLastVacationWrittenDate(true);
                break;

            case STATE_REUSE_SETTINGS:
                Eco2Model.setLastSettingsWrittenDate(true);
                break;
        }
    }

    /**
     * Check if an OverlayDialog is present on the given activity
     */
    public static boolean isShowing(Activity activity) {
        // Looks up the same "dialog" tag that show uses; a fragment of another class under that
        // tag gives false.
        Fragment overlayDialog = activity.getFragmentManager().findFragmentByTag("dialog");
        return overlayDialog != null && overlayDialog instanceof OverlayDialog;
    }

    public void setOnFlowIntermissionListener(OnFlowIntermissionListener listener) {
        this.onFlowIntermissionListener = listener;
    }

    /**
     * With no listener, setFlowType and setState apply the request here and redraw the overlay.
     * With a listener, only the listener's handling changes anything, so currentState stays as it
     * is until the listener calls back into show or setState.
     */
    public void notifyFlowIntermissionListener(@FlowType int type, @FlowState int state) {
        if (onFlowIntermissionListener == null) {
            setFlowType(type)
                    .setState(state);
            return;
        }
        onFlowIntermissionListener.onFlowIntermission(type, state);
    }


    public void setEco2DeviceAdapter(Eco2DeviceListAdapter eco2DeviceAdapter) {
        this.eco2DeviceAdapter = eco2DeviceAdapter;
    }

    /**
     * Re-shows the dialog with the stored flow and state.
     */
    public void show(Activity activity) {
        this.show(activity, currentState);
    }

    public void show(Activity activity, @FlowState int state) {
        this.show(activity, currentFlow, state);
    }

    /**
     * Dismiss any existing OverlayDialog and show a new one
     */
    public void show(Activity activity, @FlowType int type, @FlowState int state) {
        // A finishing activity cannot host a new fragment, so the call only logs.
        if (activity.isFinishing()) {
            EcoLog.e(TAG, "show: activity is finishing!");
            return;
        }
        // The old "dialog" fragment is removed and this one added in the same transaction, which
        // keeps at most one overlay under that tag.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            ft.remove(dialog);
        }
        // Set before show so that onCreateView, which inflates currentState, draws the requested
        // state.
        currentFlow = type;
        currentState = state;
        try {
            show(ft, "dialog");
        } catch (IllegalStateException e) {
            EcoLog.e(TAG, "show: failed to show OverlayDialog!", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        // This registration pairs with the removal in onDestroy; while registered, every Eco2Model
        // thermostat update reaches thermostatUpdated.
        Eco2Model.addThermostatUpdateListener(this);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A NullPointerException from the framework's onActivityCreated is logged and the dialog
        // is closed instead of letting the exception propagate.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (NullPointerException e) {
            EcoLog.e(TAG, "onActivityCreated: weird bug happened!", e);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both unregistrations are needed: the listener comes from onCreate and the scan
        // subscription from inflatePairOverlay.
        Eco2Model.removeThermostatUpdateListener(this);
        BLEService.getInstance().removeSubscriber(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Returns this so calls can chain, as notifyFlowIntermissionListener does with setState; it
     * changes no views.
     */
    public OverlayDialog setFlowType(@FlowType int type) {
        currentFlow = type;
        return this;
    }

    /**
     * Update the state of the currently displayed dialog, if there is one
     */
    public OverlayDialog setState(@FlowState final int state) {
        // Requesting the same state is a no-op, so repeated requests don't re-inflate the overlay
        // or restart its animations.
        if (currentState == state) {
            return this;
        }
        // The field is updated at once, even with no activity attached; the next onCreateView then
        // inflates this state.
        currentState = state;

        if (getActivity() != null) {
            // runOnUiThread lets callers on any thread use setState, while views are only touched
            // on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //The dialog might have been dismissed
                    if (getDialog() == null) {
                        return;
                    }
                    // Only a visible dialog is redrawn. The captured state is used rather than
                    // currentState, so each posted change draws the state it was requested with.
                    if (getDialog().isShowing()) {
                        overlayFrame.removeAllViews();
                        inflateOverlay(state);
                    }
                }
            });
        }
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // inflateOverlay stops the idle timer each time it draws, so dismissing restarts it.
        Eco2Model.restartIdleTimer();
        if (getDialog() != null) {
            getDialog().cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentRoot = inflater.inflate(R.layout.fragment_overlay_dialog, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        blurView = (BlurImageView) fragmentRoot.findViewById(R.id.overlay_dialog_background);
        // Disabled so that inflateOverlay sees the background as not yet rendered and takes the
        // screenshot only once.
        blurView.setEnabled(false); //Do not render blur yet
        blurView.setClickable(false);

        overlayFrame = (RelativeLayout) fragmentRoot.findViewById(R.id.overlay_dialog_content);
        // Draws the state that show or setState stored before the fragment was attached.
        inflateOverlay(currentState);
        return fragmentRoot;
    }


    /**
     * Single entry point for drawing a state. It maps the state to its inflate method; on the
     * first call it renders the blurred background; on every call it fades the content in and
     * stops the idle timer.
     */
    private void inflateOverlay(@FlowState int state) {
        // States listed in isConnectionRequired need a found thermostat; without one the state
        // becomes STATE_NONE, which dismisses the dialog.
        if (!Eco2Model.isThermostatFound() && isConnectionRequired(state)) {
            state = STATE_NONE;
        }
        // Cleared so that progress only reaches a bar inflated by the updating overlay.
        progressBar = null;
        Log.d(TAG, "inflateOverlay. State: " + state);
        switch (state) {
            case STATE_PAIR:
                inflatePairOverlay();
                break;
            case STATE_PIN:
                inflatePinOverlay();
                break;
            case STATE_PAIRED:
                inflatePairedOverlay();
                break;
            case STATE_RENAME:
                inflateRenameOverlay();
                break;
            case STATE_ADDED:
                inflateAddedOverlay();
                break;
            case STATE_MOUNTING:
                inflateMountingOverlay();
                break;
            case STATE_SCHEDULE:
                inflateScheduleOverlay();
                break;
            case STATE_REUSE_SCHEDULE:
            case STATE_REUSE_SETTINGS:
            case STATE_REUSE_VACATION:
                inflateReuseOverlay();
                break;
            case STATE_UPDATE_START:
                inflateUpdateInfoOverlay();
                break;
            case STATE_UPDATING:
                inflateUpdatingOverlay();
                break;
            case STATE_UPDATE_FAIL:
                inflateUpdateFailOverlay();
                break;
            case STATE_UPDATE_RECONNECT:
                inflateUpdateDoneOverlay();
                break;
            case STATE_RECOVERY:
                inflateRecoveryOverlay();
                break;
            // These states draw no layout; only the blur and fade below apply.
            case STATE_VACATION:
            case STATE_HIDDEN_PIN:
                break;
            case STATE_NONE:
                // Returns early so that no blur or fade runs on a closing dialog;
                // dismissAllowingStateLoss also works after the activity's state was saved.
                dismissAllowingStateLoss();
                return;
            case STATE_PREVIOUS_UPDATE_FAILED:
                inflatePreviousUpdateFailedOverlay();
                break;
            case STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTING:
                inflatePreviousUpdateFailedUpdateConnectingOverlay();
                break;
            case STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTED:
                inflatePreviousUpdateFailedUpdateConnectedOverlay();
                break;
            case STATE_SCAN_RECOVER:
                inflateScanRecoverOverlay();
                break;
            case STATE_FORCE_RECOVER:
                inflateForceRecoverOverlay();
                break;
            default:
                EcoLog.e(TAG, "inflateOverlay: invalid state: " + state);
        }

        // Runs once per dialog instance, because onCreateView disabled the view and it is enabled
        // here.
        if (!blurView.isEnabled()) {
            blurView.setEnabled(true);   //This triggers the render in onPreDraw
            blurView.setClickable(true);

            try {
                // The activity screenshot is handed to the blur and then recycled. If RenderScript
                // rejects it or a NullPointerException occurs, the dialog is dismissed without
                // fading in.
                Bitmap screenShot = AnimUtil.takeScreenShot(getActivity(), null);
                blurView.startBlurAnimation(screenShot);
                screenShot.recycle();
            } catch (RSIllegalArgumentException | NullPointerException exception) {
                EcoLog.e(TAG, "showOverlay: could not render screenshot.", exception);
                dismiss();
                return;
            }
        }
        AnimUtil.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
        Eco2Model.stopIdleTimer();
    }

    /**
     * Final step after a successful update. It tells the device list about the updated thermostat
     * and reconnects to it if BLEService knows it; otherwise it refreshes the main screen and
     * closes.
     */
    private void inflateUpdateDoneOverlay() {
        Eco2Model.restartIdleTimer();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        final BLEThermostat newThermostat = Eco2Model.getUpdatedThermostat();

        if (eco2DeviceAdapter != null && newThermostat != null) {
            eco2DeviceAdapter.thermostatUpdated(newThermostat);
        }

        // When the updated thermostat has no BluetoothDevice, one is obtained from the default
        // adapter by MAC address before the known-device check and the connect below.
        if (newThermostat != null && newThermostat.getDevice() == null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(newThermostat.getMacAddress());
            newThermostat.setDevice(device);
        }

        // The spinner keeps running while connecting; thermostatUpdated closes the flow once the
        // thermostat reports connected in STATE_UPDATE_RECONNECT.
        if (newThermostat != null && BLEService.getInstance().isThermostatKnown(newThermostat)) {
            View reconnectView = inflater.inflate(R.layout.fragment_updateupdated_overlay, overlayFrame, true);
            ImageView spinner = (ImageView) reconnectView.findViewById(R.id.updatedone_overlay_spinner);
            spinner.setAnimation(AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner));

            View dismissOverlay = reconnectView.findViewById(R.id.updatedone_overlay_close);
            dismissOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //We expect this disconnection, because of the reconnect
                    Eco2Model.expectedDisconnect();
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                }
            });
            Eco2Model.connect(newThermostat);
        } else {
            // For an unknown thermostat there is no reconnect: the main screen is refreshed and
            // the flow closes.
            MainActivity mainActivity = ((MainActivity) getActivity());
            if (mainActivity != null && mainActivity.getMainScreenController() != null) {
                MainScreenController mainScreenController = mainActivity.getMainScreenController();
                mainScreenController.refreshViews();
            }
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
        }
    }

    /**
     * After a failed update, both the left button and the close button end the flow.
     */
    private void inflateUpdateFailOverlay() {
        Eco2Model.restartIdleTimer();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View updateFailView = inflater.inflate(R.layout.fragment_updatefail_overlay, overlayFrame, true);
        View.OnClickListener failClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            }
        };
        updateFailView.findViewById(R.id.updatefail_overlay_left_btn).setOnClickListener(failClick);
        updateFailView.findViewById(R.id.updatefail_overlay_close).setOnClickListener(failClick);
    }

    /**
     * Offers a firmware update. The summary is filled only when Eco2Model.HACK_newFirmwareVersion
     * is set and a thermostat is found; otherwise the layout's own text stays.
     */
    private void inflateUpdateInfoOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();
        View infoView = inflater.inflate(R.layout.fragment_updatestart_overlay, overlayFrame, true);

        if (Eco2Model.HACK_newFirmwareVersion != null && Eco2Model.isThermostatFound()) {
            String currentVersion = Eco2Model.getThermostat().getFirmwareRevision();
            // The placeholders are replaced literally with String.replace rather than formatted:
            // "%1$s" becomes the current firmware revision and "%2$s" the new version.
            String summary = Eco2Application.getAppContext()
                    .getString(R.string.firmware_update_info_subtitle)
                    .replace("%1$s", currentVersion)
                    .replace("%2$s", Eco2Model.HACK_newFirmwareVersion);
            TextView infoTextView = (TextView) infoView.findViewById(R.id.updatestart_overlay_summary);
            infoTextView.setText(summary);
        }

        infoView.findViewById(R.id.updatestart_overlay_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the update needs MainActivity's screen controller; from any other
                // activity the button just closes the flow.
                if (!(getActivity() instanceof MainActivity)) {
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                    return;
                }
                // The idle timer is stopped before the update starts, and the flow moves to
                // STATE_UPDATING, whose overlay shows the progress bar.
                Eco2Model.stopIdleTimer();
                ((MainActivity) getActivity()).getMainScreenController().startFirmwareUpdate((BLEThermostat) Eco2Model.getThermostat());
                notifyFlowIntermissionListener(currentFlow, STATE_UPDATING);
            }
        });

        infoView.findViewById(R.id.updatestart_overlay_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining restarts the idle timer and closes the flow.
                Eco2Model.restartIdleTimer();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            }
        });
    }

    /**
     * Tells the user that an earlier update of Eco2Model's updating thermostat failed; if there is
     * none, the name in the message is empty. The left button retries by moving to the connecting
     * state, and the close button cancels the pending update.
     */
    private void inflatePreviousUpdateFailedOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View previousUpdateView = inflater.inflate(R.layout.fragment_previous_update_failed, overlayFrame, true);

        BLEThermostat updatingThermostat = Eco2Model.getUpdatingThermostat();
        String thermostatName = updatingThermostat == null ? "" : updatingThermostat.getName();

        TextView infoTextView = previousUpdateView.findViewById(R.id.previous_update_failed_overlay_summary);
        infoTextView.setText(String.format(getString(R.string.firmware_previous_update_failed_subtitle), thermostatName));

        previousUpdateView.findViewById(R.id.previous_update_failed_overlay_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any current connection is dropped first and flagged as expected, because the
                // connecting state then connects to the updating thermostat itself.
                if (Eco2Model.isConnected()) {
                    // force disconnect, as we are not interested in updating status anymore
                    Eco2Model.expectedDisconnect();
                }
                // TYPE_NONE is passed as the flow here, and the later retry states keep that flow.
                notifyFlowIntermissionListener(TYPE_NONE, STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTING);
            }
        });

        previousUpdateView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eco2Model.cancelFirmwareUpdate();
                Eco2Model.restartIdleTimer();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                // The main screen is refreshed 200 ms later through
                // mainScreenControllerRefreshViewsDelayed.
                mainScreenControllerRefreshViewsDelayed();
            }
        });
    }

    /**
     * First retry step: shows a disabled update button with a spinner and connects to the updating
     * thermostat; thermostatUpdated moves to the connected state once the thermostat reports
     * connected. Without an updating thermostat, the retry is cancelled and the flow closes.
     */
    private void inflatePreviousUpdateFailedUpdateConnectingOverlay() {
        BLEThermostat updatingThermostat = Eco2Model.getUpdatingThermostat();
        if (updatingThermostat == null) {
            Eco2Model.cancelFirmwareUpdate();
            Eco2Model.expectedDisconnect();
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View previousUpdateView = inflater.inflate(R.layout.fragment_previous_update_failed_update, overlayFrame, true);

        TextView headingTextView = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_heading);
        TextView infoTextView = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_summary);
        ImageView spinner = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_spinner);
        Animation rotateAnimation = AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner);
        Button updateButton = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_left_btn);

        //set initial text and disable button
        headingTextView.setText(String.format(getString(R.string.firmware_previous_update_failed_retry_title), updatingThermostat.getName()));
        infoTextView.setText(getString(R.string.firmware_previous_update_failed_retry_searching));
        spinner.setAnimation(rotateAnimation);
        // The button stays disabled here; only the connected state's downloader enables it.
        TintHelper.setViewEnabled(updateButton, false);

        previousUpdateView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eco2Model.cancelFirmwareUpdate();
                Eco2Model.expectedDisconnect();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                mainScreenControllerRefreshViewsDelayed();
            }
        });

        Eco2Model.connect(updatingThermostat);
    }

    /**
     * Second retry step: uses the same layout and texts as the connecting state, then fetches
     * firmware. createFirmwareDownloaderForBrickedThermostat swaps in the retry subtitle and
     * enables the button once the file is downloaded.
     */
    private void inflatePreviousUpdateFailedUpdateConnectedOverlay() {
        BLEThermostat updatingThermostat = Eco2Model.getUpdatingThermostat();
        if (updatingThermostat == null) {
            Eco2Model.cancelFirmwareUpdate();
            Eco2Model.expectedDisconnect();
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // There is no removeAllViews here: setState cleared the frame before calling
        // inflateOverlay, and in onCreateView the frame is new.
        View previousUpdateView = inflater.inflate(R.layout.fragment_previous_update_failed_update, overlayFrame, true);

        TextView headingTextView = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_heading);
        TextView infoTextView = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_summary);
        ImageView spinner = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_spinner);
        Animation rotateAnimation = AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner);
        Button updateButton = previousUpdateView.findViewById(R.id.previous_update_failed_update_overlay_left_btn);

        //set initial text and disable button
        headingTextView.setText(String.format(getString(R.string.firmware_previous_update_failed_retry_title), updatingThermostat.getName()));
        infoTextView.setText(getString(R.string.firmware_previous_update_failed_retry_searching));
        spinner.setAnimation(rotateAnimation);
        TintHelper.setViewEnabled(updateButton, false);

        previousUpdateView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eco2Model.cancelFirmwareUpdate();
                Eco2Model.expectedDisconnect();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                mainScreenControllerRefreshViewsDelayed();
            }
        });

        createFirmwareDownloaderForBrickedThermostat(previousUpdateView, infoTextView, R.string.firmware_previous_update_failed_retry_subtitle, spinner, updateButton, updatingThermostat);
    }

    /**
     * Offers recovery for the first thermostat that the adapter lists as in bootloader and not
     * cancelled; with no adapter or an empty list, the dialog dismisses.
     */
    private void inflateScanRecoverOverlay() {
        if (eco2DeviceAdapter != null) {
            List<BLEThermostat> thermostatsInBootloader = eco2DeviceAdapter.getThermostatsInBootloaderNotCancelled();
            if (!thermostatsInBootloader.isEmpty()) {
                inflateRecoverOverlay(thermostatsInBootloader.get(0));
                return;
            }
        }
        dismiss();
    }

    /**
     * Prefers the adapter's first bootloader thermostat and falls back to
     * Eco2Model.brickedThermostat. Example: with an adapter whose list is empty and a bricked
     * thermostat stored, the stored one is shown; with no adapter at all, the dialog dismisses
     * even if one is stored, since inflateRecoverOverlay needs the adapter.
     */
    private void inflateForceRecoverOverlay() {
        BLEThermostat bricked;
        if (eco2DeviceAdapter == null || eco2DeviceAdapter.getThermostatsInBootloader().isEmpty()) {
            bricked = Eco2Model.brickedThermostat;
        } else {
            bricked = eco2DeviceAdapter.getThermostatsInBootloader().get(0);
        }

        if (eco2DeviceAdapter != null && bricked != null) {
            inflateRecoverOverlay(bricked);
        } else {
            dismiss();
        }
    }

    /**
     * Recovery for Eco2Model.brickedThermostat: a spinner runs while firmware is checked and
     * downloaded, and the update button stays disabled until the download finishes.
     */
    private void inflateRecoveryOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View recoveryView = inflater.inflate(R.layout.fragment_recovery_overlay, overlayFrame, true);


        final TextView summeryView = (TextView) recoveryView.findViewById(R.id.recovery_firmware_status);
        View updateButton = recoveryView.findViewById(R.id.recovery_overlay_left_btn);

        final View spinner = recoveryView.findViewById(R.id.spinner);

        // The spinner is started before the null check, so it runs in both branches.
        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner);
        spinner.startAnimation(rotateAnimation);

        if (Eco2Model.brickedThermostat == null) {
            //This should never happen...
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
        } else {
            TintHelper.setViewEnabled(updateButton, false);
            createFirmwareDownloaderForBrickedThermostat(recoveryView, summeryView, R.string.firmware_recover_firmware_check_available, spinner, updateButton, Eco2Model.brickedThermostat);
            recoveryView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                }
            });
        }
    }

    /**
     * The only state that sets progressBar, which onFirmwareUpdate needs; setCancelable(false)
     * keeps back presses and outside taps from dismissing the dialog during the update.
     */
    private void inflateUpdatingOverlay() {
        setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();
        View updatingView = inflater.inflate(R.layout.fragment_firmware_update_overlay, overlayFrame, true);
        progressBar = (ObronexProgressBar) updatingView.findViewById(R.id.firmware_update_progress);

        progressBar.setProgress(0f);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Clears only the fullscreen bit of the window flags and writes the attributes back,
        // leaving the other flags as they were.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //clear the fullscreen flag on the dialog window
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        dialog.getWindow().setAttributes(attributes);
        return dialog;
    }

    /**
     * Asks whether to run the schedule. If Eco2Model's alerts contain the alert built from code
     * 10, held in batteryChange, a different layout is shown and that alert is removed and written
     * back to the thermostat, so this layout appears only once. Both layouts share the button
     * logic below.
     */
    private void inflateScheduleOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        Eco2Alert batteryChange = Eco2Alert.fromErrorCode(10);

        View scheduleView, leftButton, rightButton;

        if (Eco2Model.getAlerts().contains(batteryChange)) {
            scheduleView = inflater.inflate(R.layout.fragment_battery_change_overlay, overlayFrame, true);

            //Set the format of the text
            TextView summary = (TextView) scheduleView.findViewById(R.id.summary);
            String summaryText = getString(R.string.connect_battery_change_description).replace("%1$s", Eco2Model.getThermostatName());
            summary.setText(summaryText);

            // Battery alert is confirmed here, now it can be removed.
            Eco2Model.getAlerts().remove(batteryChange);
            ((BLEThermostat) Eco2Model.getThermostat()).writeAlertsToThermostat();

            leftButton = scheduleView.findViewById(R.id.yes);
            rightButton = scheduleView.findViewById(R.id.no);
        } else {
            scheduleView = inflater.inflate(R.layout.fragment_main_overlay_schedule, overlayFrame, true);
            leftButton = scheduleView.findViewById(R.id.main_overlay_left_btn);
            rightButton = scheduleView.findViewById(R.id.main_overlay_right_btn);
        }


        // The tinted run icon is placed above the left button's text, which requires that button
        // to be a TextView for the cast.
        Drawable scheduleIcon = ResourcesCompat.getDrawable(scheduleView.getResources(), R.drawable.ic_dialog_run, null);
        TintHelper.tintDrawableWithColorStateList(scheduleIcon, R.color.button_tint_list);
        ((TextView) leftButton).setCompoundDrawablesWithIntrinsicBounds(null, scheduleIcon, null, null);

        final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the flow when there is no flow, no connection or nothing to reuse;
                // otherwise the flow continues with the next reuse state.
                if (currentFlow == TYPE_NONE || !Eco2Model.isConnected() || !Eco2Model.hasReusableFields()) {
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                } else {
                    notifyFlowIntermissionListener(currentFlow, getNextReuseState(currentState));
                }
            }
        };

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set first, so accepting runs the schedule and then continues exactly
                // like declining.
                Eco2Model.setThermostatMode(Mode.SCHEDULE);
                closeClickListener.onClick(v);
            }
        });
        rightButton.setOnClickListener(closeClickListener);

        View closeButton = scheduleView.findViewById(R.id.main_overlay_close);
        // The inflated layout may have no close button, hence the null check.
        if (closeButton != null)
            closeButton.setOnClickListener(closeClickListener);

        // When the mode is already SCHEDULE, the left button is only marked not activated; its
        // click listener stays in place.
        Mode currentMode = Eco2Model.getThermostatMode();
        //Cannot run the schedule if already running it
        if (currentMode == Mode.SCHEDULE)
            leftButton.setActivated(false);
    }

    /**
     * Starts pairing by subscribing this dialog to BLE scan results and starting a scan.
     * onThermostatFound connects the first thermostat in setup mode, and onScanStateChange closes
     * the flow if the scan ends while still pairing.
     */
    private void inflatePairOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View pairView = inflater.inflate(R.layout.fragment_pair_overlay, overlayFrame, true);
        ImageView spinner = (ImageView) pairView.findViewById(R.id.pair_overlay_spinner);
        spinner.setAnimation(AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner));

        pairView.findViewById(R.id.pair_overlay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            }
        });
        BLEService.getInstance().addSubscriber(this);
        BLEService.getInstance().startScan();
    }

    /**
     * Shows the paired thermostat's name. The close button skips to STATE_ADDED and the left
     * button goes to STATE_RENAME; without a thermostat, the flow closes.
     */
    private void inflatePairedOverlay() {
        final Thermostat thermostat = Eco2Model.getThermostat();
        if (thermostat == null) {
            EcoLog.e(TAG, "inflatePairedOverlay: attempted to pair with thermostat == null!");
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View pairView = inflater.inflate(R.layout.fragment_paired_overlay, overlayFrame, true);

        //Set the format of the text
        String summaryText = getString(R.string.pair_flow_paired_subtitle).replace("%1$s", thermostat.getName());
        TextView summary = (TextView) pairView.findViewById(R.id.paired_overlay_summary);
        summary.setText(summaryText);

        pairView.findViewById(R.id.paired_overlay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyFlowIntermissionListener(currentFlow, STATE_ADDED);
            }
        });

        pairView.findViewById(R.id.paired_overlay_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyFlowIntermissionListener(currentFlow, STATE_RENAME);
            }
        });
    }

    /**
     * Lets the user rename the thermostat, which is assumed non-null. The close button is hidden
     * at first, appears once the text differs from the current name, and skips renaming; OK
     * renames the thermostat and continues to STATE_ADDED.
     */
    private void inflateRenameOverlay() {
        final Thermostat thermostat = Eco2Model.getThermostat();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View renameView = inflater.inflate(R.layout.fragment_rename_overlay, overlayFrame, true);
        final EditText editText = (EditText) renameView.findViewById(R.id.rename_overlay_heading);
        editText.setText(thermostat.getName());
        editText.setSingleLine();
        editText.requestFocus();

        final View closeButton = renameView.findViewById(R.id.rename_overlay_close_button);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                notifyFlowIntermissionListener(currentFlow, STATE_ADDED);
            }
        });

        final View okButton = renameView.findViewById(R.id.rename_overlay_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                // The name is written to the thermostat and, for a BLE thermostat with a device,
                // also to BLEService's known-device entry under the device's address.
                thermostat.rename(name);

                if (thermostat instanceof BLEThermostat) {
                    BluetoothDevice device = ((BLEThermostat) thermostat).getDevice();
                    if (device != null) {
                        BLEService.getInstance().renameKnownDevice(device.getAddress(), name);
                    }
                }

                // toggleSoftInput with the hide flags closes the keyboard that the delayed
                // runnable below opened.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                notifyFlowIntermissionListener(currentFlow, STATE_ADDED);
            }
        });

        // The validator watches the text and enables OK only while the name is valid; the first
        // call sets the button for the starting text.
        final Eco2NameValidator nameValidator = new Eco2NameValidator(editText.getText());
        editText.addTextChangedListener(nameValidator);
        nameValidator.setValidityChangedListener(new Eco2NameValidator.NameValidityChangedListener() {
            @Override
            public void onNameValidityChanged(boolean nameValid) {
                TintHelper.setViewEnabled(okButton, nameValid);
            }
        });
        TintHelper.setViewEnabled(okButton, nameValidator.isCurrentlyValid());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the text against Eco2Model's current thermostat name on every edit, so
                // typing the original name back hides the close button again.
                final int newVisibility = s.toString().equals(Eco2Model.getThermostat().getName()) ? View.GONE : View.VISIBLE;
                closeButton.setVisibility(newVisibility);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For an invalid name, returning true consumes the action, so the keyboard action
                // does nothing.
                if (!nameValidator.isCurrentlyValid()) {
                    return true;
                }
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        break;
                    // DONE acts like pressing OK, but only for a BLE thermostat; NEXT and other
                    // actions return false and are left to default handling.
                    case EditorInfo.IME_ACTION_DONE:
                        Thermostat thermostat = Eco2Model.getThermostat();
                        if (thermostat == null) {
                            EcoLog.e(TAG, "onEditorAction: thermostat == null");
                        } else if (!(thermostat instanceof BLEThermostat)) {
                            EcoLog.e(TAG, "onEditorAction: attempting to rename non-BLE thermostat!");
                        } else {
                            okButton.callOnClick();
                        }
                }
                return false;
            }
        });
        // Focus and keyboard are requested again 50 ms later, outside the inflate call.
        renameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }, 50);
    }

    /**
     * Completion screen. The right button continues with reuse states if any; otherwise it shows a
     * schedule prompt when the thermostat is in MANUAL mode; otherwise it closes in MainActivity
     * or starts MainActivity from another activity. The left button returns to STATE_PAIR.
     */
    private void inflateAddedOverlay() {
        final Thermostat thermostat = Eco2Model.getThermostat();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View addedView = inflater.inflate(R.layout.fragment_added_overlay, overlayFrame, true);

        //Set the format for the text
        String summaryText = getString(R.string.pair_flow_completion_subtitle).replace("%1$s", thermostat.getName());
        TextView summary = (TextView) addedView.findViewById(R.id.added_overlay_summary);
        summary.setText(summaryText);

        //Go to main activity
        addedView.findViewById(R.id.added_overlay_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Eco2Model.hasReusableFields()) {
                    notifyFlowIntermissionListener(currentFlow, getNextReuseState(currentState));
                } else if (Mode.MANUAL.equals(thermostat.getMode())) {
                    notifyFlowIntermissionListener(currentFlow, STATE_SCHEDULE);
                } else {
                    if (getActivity() instanceof MainActivity) {
                        notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                    } else {
                        // From another activity the dialog is not closed here; MainActivity is
                        // started instead.
                        startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                }
            }
        });
        addedView.findViewById(R.id.added_overlay_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Connect again
                notifyFlowIntermissionListener(currentFlow, STATE_PAIR);
            }
        });

    }

    /**
     * Shows mounting instructions only; this layout gets no listeners here.
     */
    private void inflateMountingOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        inflater.inflate(R.layout.fragment_mounting_overlay, overlayFrame, true);
    }

    /**
     * One screen serves all three reuse states, chosen by currentState. Declining (right) forgets
     * that category and accepting (left) copies it from the last thermostat; either way the flow
     * continues to the next reuse state, or closes and notifies the thermostat update listeners.
     */
    private void inflateReuseOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View reuseView = inflater.inflate(R.layout.fragment_reuse_overlay, overlayFrame, true);

        // Zero remains for any state that is not a reuse state.
        int stringForHeading = 0;
        int stringForSubtitle = 0;
        int imageForIcon = 0;

        switch (currentState) {
            case STATE_REUSE_SCHEDULE:
                stringForHeading = R.string.connect_flow_reuse_schedule_title;
                stringForSubtitle = R.string.connect_flow_reuse_schedule_subtitle;
                imageForIcon = R.drawable.schedule_icon;
                break;
            case STATE_REUSE_SETTINGS:
                stringForHeading = R.string.connect_flow_reuse_settings_title;
                stringForSubtitle = R.string.connect_flow_reuse_settings_subtitle;
                imageForIcon = R.drawable.ic_menu_settings_pressed;
                break;
            case STATE_REUSE_VACATION:
                stringForHeading = R.string.connect_flow_reuse_vacation_title;
                stringForSubtitle = R.string.connect_flow_reuse_vacation_subtitle;
                imageForIcon = R.drawable.ic_mode_vacation;
                break;
        }

        // Checked after the switch but before any text is set; with no thermostat, the flow
        // closes.
        if (!Eco2Model.isThermostatFound()) {
            //Weird case, this should not happen
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            return;
        }

        String thermostatName = "";

        String subTitle = "";


        Thermostat lastThermostat = Eco2Model.getLastConnectedThermostat();
        if (lastThermostat != null) {
            // Example: a last thermostat named Kitchen gives the subtitle string followed by `
            // "Kitchen"?`. Without a last thermostat, the summary stays empty.
            thermostatName = " \"" + lastThermostat.getName() + "\"?";
            subTitle = getString(stringForSubtitle) + thermostatName;
        } else{
            EcoLog.e(TAG, "inflateReuseOverlay: no last thermostat found");
        }


        //Set the format for the text
        ((TextView) reuseView.findViewById(R.id.reuse_overlay_heading)).setText(stringForHeading);
        ((TextView) reuseView.findViewById(R.id.reuse_overlay_summary)).setText(subTitle);
        ImageView iconView = (ImageView) reuseView.findViewById(R.id.reuse_overlay_image);
        iconView.setImageResource(imageForIcon);

        reuseView.findViewById(R.id.reuse_overlay_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Forget reusable state
                int state = currentState;
                // The state is copied before the calls below, which may change currentState
                // through setState.
                resetReusableFields(state);
                if (Eco2Model.hasReusableFields()) {
                    //Next reusable state
                    notifyFlowIntermissionListener(currentFlow, getNextReuseState(state));
                } else {
                    //This was the last state, everything is updated
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                    // Listeners are notified only after the flow has closed, once every reuse
                    // decision is made.
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        });
        reuseView.findViewById(R.id.reuse_overlay_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is written before the next state is chosen.
                applyReusableFields(currentState);
                int state = currentState;
                if (Eco2Model.hasReusableFields()) {
                    //Next reusable state
                    notifyFlowIntermissionListener(currentFlow, getNextReuseState(state));
                } else {
                    //This was the last state, everything is updated
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        });
    }

    /**
     * PIN entry. After four digits, the PIN is written to the BLE thermostat and a spinner shows;
     * thermostatUpdated then either replays this overlay after a wobble for a wrong PIN or moves
     * on. The dialog is not cancelable here, so only the close button leaves, and it disconnects.
     */
    private void inflatePinOverlay() {
        final Thermostat thermostat = Eco2Model.getThermostat();
        setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        overlayFrame.removeAllViews();

        View pinView = inflater.inflate(R.layout.fragment_pin_overlay, overlayFrame, true);

        // Four dot images mirror the length of the hidden EditText.
        final ImageView[] pinImages = new ImageView[4];
        pinImages[0] = (ImageView) pinView.findViewById(R.id.pin_pref_field_0);
        pinImages[1] = (ImageView) pinView.findViewById(R.id.pin_pref_field_1);
        pinImages[2] = (ImageView) pinView.findViewById(R.id.pin_pin_field_2);
        pinImages[3] = (ImageView) pinView.findViewById(R.id.pin_pin_field_3);

        final EditText editor = (EditText) pinView.findViewById(R.id.pin_overlay_pin_text);
        // Tapping the dot frame refocuses the hidden editor and shows the keyboard.
        pinView.findViewById(R.id.pin_overlay_pin_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        pinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                editor.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }, 50);

        final ImageView spinner = (ImageView) pinView.findViewById(R.id.pin_overlay_spinner);
        final Animation rotateAnimation = AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate_spinner);
        spinner.setVisibility(View.GONE);

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (thermostat == null) {
                    return;
                }
                for (int i = 0; i < 4; i++) {
                    // Example: with two characters typed, positions 0 and 1 show circles and
                    // positions 2 and 3 show dashes.
                    pinImages[i].setImageResource(i < s.length() ? R.drawable.pin_circle : R.drawable.pin_dash);
                }
                // The fourth character triggers the write; focus is cleared and the keyboard
                // hidden first.
                if (s.length() == 4) {
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setAnimation(rotateAnimation);
                    editor.clearFocus();
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                    //Spinner is however still running...
                    byte[] pinNumbers = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        // Each character is parsed as its own digit, so "1234" becomes the bytes
                        // 1, 2, 3, 4.
                        pinNumbers[i] = Byte.parseByte(String.valueOf(s.charAt(i)));
                    }
                    ((BLEThermostat) thermostat).writePinCode(pinNumbers);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinView.findViewById(R.id.pin_overlay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.clearFocus();
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                //The user does not know the thermostat's pin. We will disconnect then.
                //We expect this disconnection, because of the PIN
                Eco2Model.expectedDisconnect();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            }
        });
    }

    @Override
    public void onThermostatFound(BLEThermostat thermostat) {
        // Acts only during STATE_PAIR and only for a thermostat in setup mode; unsubscribing first
        // means only one thermostat is connected from this scan.
        if (currentState == STATE_PAIR && thermostat.isSetupMode()) {
            BLEService.getInstance().removeSubscriber(this);
            Eco2Model.connect(thermostat);
        }
    }

    @Override
    public void onScanStateChange(boolean active) {
        // A scan that stops while this dialog is still subscribed in STATE_PAIR closes the flow.
        if (currentState == STATE_PAIR && !active) {
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
        }
    }

    @Override
    public void thermostatUpdated() {
        // State machine driven by Eco2Model updates. It reads currentState once and, for the PIN,
        // pairing and reconnect states, requests the next state from the BLE thermostat's
        // connection, PIN and initialization flags. Non-BLE thermostats are ignored.
        int state = this.currentState;
        // Same rule as in inflateOverlay: states that need a thermostat close the flow when none
        // is found.
        if (!Eco2Model.isThermostatFound() && isConnectionRequired(state)) {
            //We did not prepare for this: Reset to nothing.
            notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            return;
        }
        if (!(Eco2Model.getThermostat() instanceof BLEThermostat)) {
            return;
        }
        BLEThermostat thermostat = (BLEThermostat) Eco2Model.getThermostat();

        if (thermostat == null) {
            Log.d(TAG, "thermostatUpdated. currentState: " + currentState + " thermostat: " + "null");
        } else {
            Log.d(TAG, "thermostatUpdated. CurrentState: " + currentState + " Thermostat: " + thermostat.toString() + " Known: " + BLEService.getInstance().isThermostatKnown(thermostat) + " Connected: " + thermostat.isConnected());
        }

        int nextState;

        // Handles the reply after a PIN write, either from STATE_PIN (the user's PIN) or from
        // STATE_HIDDEN_PIN (the all-zero PIN written below).
        if (state == STATE_HIDDEN_PIN || state == STATE_PIN) {
            //Only when Pin'ing
            if (state == STATE_PIN && !thermostat.isPinCorrect()) {
                //Wrong PIN?
                EcoLog.d(TAG, "thermostatUpdated: Wrong Pin");
                // Shakes the PIN frame, then redraws the PIN overlay with an empty field for
                // another try.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation wobble = AnimationUtils.loadAnimation(getActivity(), R.anim.wobble);
                        wobble.setAnimationListener(new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                overlayFrame.removeAllViews();
                                inflatePinOverlay();
                            }
                        });
                        getDialog().findViewById(R.id.pin_overlay_pin_frame).startAnimation(wobble);
                    }
                });
            } else if (!thermostat.isInitialized()) {
                EcoLog.e(TAG, "thermostatUpdated: thermostat not initialized after writing dummy pin");
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
            }

            //If the PIN was correct or no PIN is set, the thermostat is initialized
            if (!thermostat.isInitialized()) {
                // Nothing further happens until the thermostat is initialized, whichever branch
                // ran above.
                return;
            }
            // A thermostat already known to BLEService switches the flow to TYPE_CONNECT; an
            // unknown one is added to the known devices and, unless the flow was already
            // TYPE_CONNECT, continues with STATE_PAIRED.
            if (BLEService.getInstance().isThermostatKnown(thermostat)) {
                //Connect from the main hub, don't register as new device
                currentFlow = TYPE_CONNECT;
            } else {
                BLEService.getInstance().addToKnownDevices(thermostat);
            }
            if (currentFlow == TYPE_CONNECT) {
                if (Eco2Model.hasReusableFields()) {
                    notifyFlowIntermissionListener(currentFlow, getNextReuseState(currentState));
                } else {
                    notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                }
            } else {
                notifyFlowIntermissionListener(currentFlow, STATE_PAIRED);
            }
        } else if (state == STATE_PAIR && thermostat.isConnected()) {
            if (thermostat.isInitialized()) {
                EcoLog.w(TAG, "thermostatUpdated: thermostat.isInitialized() during STATE_PAIR!");
                if (BLEService.getInstance().isThermostatKnown(thermostat)) {
                    //Connect from the main hub, don't register as new device
                    currentFlow = TYPE_CONNECT;
                    if (Eco2Model.hasReusableFields()) {
                        // For a known thermostat, the first reuse state is vacation if wanted and
                        // schedule otherwise, chosen here without calling getNextReuseState.
                        nextState = Eco2Model.getShouldReuseVacation() ? STATE_REUSE_VACATION : STATE_REUSE_SCHEDULE;
                    } else {
                        nextState = STATE_NONE;
                    }
                } else {
                    BLEService.getInstance().addToKnownDevices(thermostat);
                    // Factory reset thermostats don't have a date set
                    Date unsetDate = new Date(0);
                    // new Date(0) is the epoch: a thermostat reporting exactly that time goes to
                    // STATE_PAIRED, and any other time skips straight to STATE_ADDED.
                    boolean isTimeSet = !thermostat.getCurrentTime().equals(unsetDate);
                    nextState = isTimeSet ? STATE_ADDED : STATE_PAIRED;
                }
                notifyFlowIntermissionListener(currentFlow, nextState);
            } else if (thermostat.isPinSet()) {
                Analytics.send(Analytics.Category.THERMOSTAT, "Pin enabled");
                //Prompt the user to enter PIN
                notifyFlowIntermissionListener(currentFlow, STATE_PIN);
            } else {
                //Temporarily show pin overlay displaying (0000), since the thermostat is locked
                notifyFlowIntermissionListener(currentFlow, STATE_HIDDEN_PIN);
                // The state is requested before the write, so the reply is handled in the
                // HIDDEN_PIN branch, which skips the wrong-PIN check.
                thermostat.writePinCode(new byte[]{0x00, 0x00, 0x00, 0x00});
                Analytics.send(Analytics.Category.THERMOSTAT, "Pin disabled");
            }
        } else if (this.currentState == STATE_UPDATE_RECONNECT && thermostat != null && thermostat.isConnected()) {
            notifyFlowIntermissionListener(TYPE_NONE,STATE_NONE);
        } else if (this.currentState == STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTING && thermostat != null && thermostat.isConnected()) {
            notifyFlowIntermissionListener(currentFlow, STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTED);
        }
    }

    @Override
    public void onFirmwareUpdate(FirmwareUpdater.Progress stage, float v) {
        EcoLog.d(TAG, "onFirmwareUpdate() called with: stage = [" + stage + "], v = [" + v + "]");
        // Note that the progress dialog can sometimes be closed during firmware update
        if (progressBar == null) {
            return;
        }

        float progress = 0f;

        switch (stage) {
            case READING:
                progress = 0.01f;
                break;
            case WRITING:
                // Reading counts as 1 percent and writing adds the updater's value; for example, v
                // = 0.5 gives 0.51.
                progress = 0.01f + v; //Only 1 percent to read...
                break;
            case DONE:
                Analytics.send(Analytics.Category.FIRMWARE_UPDATE, "Update succeeded");
                // On DONE, the model is told the update completed before the reconnect state is
                // requested.
                Eco2Model.completedFirmwareUpdate();
                notifyFlowIntermissionListener(currentFlow, STATE_UPDATE_RECONNECT);
                break;
            case CANCELED:
                Analytics.send(Analytics.Category.FIRMWARE_UPDATE, "Update failed");
                //Something went wrong in the firmware Update;
                notifyFlowIntermissionListener(currentFlow, STATE_UPDATE_FAIL);
                break;
        }

        if (getActivity() == null) {
            return;
        }

        // DONE and CANCELED leave the progress at 0. The bar is set on the UI thread and checked
        // for null again there, since a state change may have cleared it in between.
        final float finalProgress = progress;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar == null) {
                    return;
                }
                progressBar.setProgress(finalProgress);
                progressBar.invalidate();
            }
        });
    }


    /**
     * Downloads firmware for a thermostat and enables updateButton when the file is ready.
     * checkFirmwareAvailable leads to onAvailable, which starts downloadFirmwareFile;
     * onFirmwareDownloaded then updates the views on the main thread and arms the button. A click
     * starts the update with this dialog as progress listener and moves to STATE_UPDATING. spinner
     * and summeryView may be null.
     */
    private void createFirmwareDownloaderForBrickedThermostat(final View view, final TextView summeryView, final int summeryViewConnectedText, final View spinner, final View updateButton, final BLEThermostat thermostat) {
        final FirmwareDownloader firmwareDownloader = new FirmwareDownloader(getActivity());
        firmwareDownloader.setAvailabilityCallback(new FirmwareDownloader.FirmwareAvailabilityCallback() {
            @Override
            public void onAvailable(FirmwareDownloader.Firmware firmware) {
                // A result without a version starts no download, so the button stays disabled.
                if (firmware.getVersion() == null) {
                    return;
                }
                //When the firmware is available for recovery, start the download.
                firmwareDownloader.downloadFirmwareFile();
            }

            @Override
            public void onFailure() {
                EcoLog.e(TAG, "Firmware update check failure");
                // The view changes are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (spinner != null) {
                            spinner.clearAnimation();
                            spinner.setVisibility(View.GONE);
                        }
                        if (summeryView != null) {
                            summeryView.setText(R.string.firmware_recover_firmware_check_failed);
                        }
                    }
                });
            }
        });

        firmwareDownloader.setDownloadCallback(new FirmwareDownloader.FirmwareDownloadCallback() {
            @Override
            public void onFirmwareDownloaded(FirmwareDownloader.Firmware firmware, final String firmwarePath) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the overlay was replaced or hidden during the download, the views are
                        // left alone and the button is never armed.
                        if (!view.isShown()) {
                            return;
                        }

                        if (spinner != null) {
                            spinner.clearAnimation();
                            spinner.setVisibility(View.GONE);
                        }

                        if (summeryView != null) {
                            summeryView.setText(summeryViewConnectedText);
                        }

                        TintHelper.setViewEnabled(updateButton, true);
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BLEService scanner = BLEService.getInstance();

                                // The click does nothing unless BLEService has a filtered scan
                                // result for the thermostat's MAC address.
                                if (scanner.getScanResultFiltered(thermostat.getMacAddress()) == null) {
                                    return;
                                }

                                Analytics.send(Analytics.Category.FIRMWARE_UPDATE, "Recovery started");
                                EcoLog.d(TAG, "onFirmwareDownloaded() called. Start Download process");
                                // Passing OverlayDialog.this makes onFirmwareUpdate receive the
                                // progress, and STATE_UPDATING then inflates the bar that it
                                // fills.
                                Eco2Model.startFirmwareUpdate(getActivity(), thermostat, firmwarePath, OverlayDialog.this);
                                notifyFlowIntermissionListener(currentFlow, STATE_UPDATING);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure() {
                // A failed download is only logged; the spinner keeps running and the button stays
                // disabled.
                EcoLog.e(TAG, "onFailure: failed to download firmware for recovery.");
            }
        });
        firmwareDownloader.checkFirmwareAvailable(thermostat, true);
    }

    /**
     * Recovery prompt for one bootloader thermostat. It marks the thermostat cancelled in the
     * adapter, stores it as Eco2Model.brickedThermostat, and fetches firmware with no summary or
     * spinner, so only the button changes once the download is done. Close clears
     * brickedThermostat and ends the flow.
     */
    private void inflateRecoverOverlay(BLEThermostat thermostat) {
        eco2DeviceAdapter.setThermostatsInBootloaderCancelled(thermostat.getMacAddress());
        overlayFrame.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View confirmView = inflater.inflate(R.layout.fragment_scan_recover_thermostat, overlayFrame, true);
        TextView heading = (TextView) confirmView.findViewById(R.id.scan_recover_thermostat_overlay_heading);
        Button updateButton = (Button) confirmView.findViewById(R.id.scan_recover_thermostat_overlay_left_btn);

        String titleText = String.format(getString(R.string.scan_recover_thermostat_title), thermostat.getName());
        heading.setText(titleText);

        TintHelper.setViewEnabled(updateButton, false);
        ImageView image = (ImageView) confirmView.findViewById(R.id.image);
        image.setImageResource(R.drawable.eco_intro_1);

        Eco2Model.brickedThermostat = thermostat;
        confirmView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eco2Model.brickedThermostat = null;
                Eco2Model.expectedDisconnect();
                notifyFlowIntermissionListener(TYPE_NONE, STATE_NONE);
                mainScreenControllerRefreshViewsDelayed();
            }
        });

        createFirmwareDownloaderForBrickedThermostat(confirmView, null, 0, null, updateButton, thermostat);
    }

    /**
     * Refreshes the main screen 200 ms later on the main thread; it does nothing when the activity
     * is gone or has no controller.
     */
    private void mainScreenControllerRefreshViewsDelayed(){
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null && mainActivity.getMainScreenController() != null) {
            final MainScreenController mainScreenController = mainActivity.getMainScreenController();
            final long refreshDelay = 200;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainScreenController != null) {
                        mainScreenController.refreshViews();
                    }
                }
            }, refreshDelay);
        }
    }

    /**
     * States that draw or act on the found thermostat; inflateOverlay and thermostatUpdated close
     * the flow for these when Eco2Model has none. Every other state, including STATE_PAIR and the
     * update and recovery states, returns false.
     */
    private static boolean isConnectionRequired(@FlowState int state){
        //These states need a found thermostat
        switch (state){
            case STATE_PREVIOUS_UPDATE_FAILED_UPDATE_CONNECTED:
            case STATE_HIDDEN_PIN:
            case STATE_PIN:
            case STATE_PAIRED:
            case STATE_RENAME:
            case STATE_ADDED:
            case STATE_MOUNTING:
            case STATE_VACATION:
            case STATE_SCHEDULE:
            case STATE_REUSE_SCHEDULE:
            case STATE_REUSE_VACATION:
            case STATE_REUSE_SETTINGS:
                return true;

            default:
                return false;
        }
    }
}
