/*
 * Settings screen that shows the connected thermostat's name with rename and unpair controls, a
 * list of known thermostats that can be forgotten, and a button that starts pairing a new one.
 * onCreateView builds three areas in order: the top row, the list and the bottom row, each read
 * from Eco2Model at that moment. Renaming happens in place: the rename button unlocks the field
 * through configureRenameState, and the keyboard's done action applies the name and locks the
 * field again. Adding goes through BLEService's settings check, then an OverlayDialog whose flow
 * callbacks either hand over to MainActivity or end the scan. With a VirtualThermostat in the
 * model, the list is not set up and add, rename and unpair are disabled.
 */
package com.obronex.eco2.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.main.MainScreenController;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.Eco2NameValidator;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.view.adapter.ThermostatListAdapter;
import com.obronex.eco2.view.overlays.AbstractOverlayDialog;
import com.obronex.eco2.view.overlays.ConfirmUnpairDialog;
import com.obronex.eco2.view.overlays.OverlayDialog;

public class ThermostatsFragment extends Fragment {
    /**
     * Tag for the EcoLog errors written when the rename handler cannot apply a name.
     */
    private static final String TAG = "ThermostatsFragment";

    /**
     * Stays null when the model holds a virtual thermostat, because setupThermostatList returns
     * before creating it.
     */
    private ThermostatListAdapter adapter;
    /**
     * Set in onCreateView and used only to open the keyboard when rename state starts.
     */
    private InputMethodManager    inputMethodManager;
    private SettingsActivity      activity;

    public static ThermostatsFragment newInstance(SettingsActivity settingsActivity) {
        ThermostatsFragment fragment = new ThermostatsFragment();
        // The activity is the context used for dialogs and intents throughout the fragment. It is
        // taken again when the view is created, so a fragment the system recreates has it too.
        fragment.activity = settingsActivity;

        return fragment;
    }

    /**
     * Confirms forgetting a device picked in the list, with the dialog showing the name BLEService
     * stores for that address. On confirm, the secret and the known-device entry are removed, and
     * the list is rebuilt. Cancelling changes nothing.
     */
    private void showConfirmUnpairDialog(final String address) {
        final String name = BLEService.getInstance().getKnownDevices().get(address);

        ConfirmUnpairDialog dialog = ConfirmUnpairDialog.newInstance(name);
        dialog.setDismissListener(new ConfirmUnpairDialog.DismissListener() {
            @Override
            public void onDismiss(boolean confirmed) {
                if (!confirmed) {
                    return;
                }
                // Do the unpairing
                BLEService.getInstance().forgetSecret(address);
                BLEService.getInstance().removeKnownDevice(address);
                // Send statistics
                Analytics.send(Analytics.Category.PAIRING, "Unpaired");
                // Rebuild the rows after the removal so the list matches the changed known
                // devices.
                adapter.populateList();
            }
        });

        AbstractOverlayDialog.show(activity, dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_thermostats, container, false);
        // The cast needs the host activity to be a SettingsActivity.
        activity = (SettingsActivity) getActivity();
        Context c = inflater.getContext();

        RecyclerView thermostatList = (RecyclerView)v.findViewById(R.id.thermostat_list);
        this.inputMethodManager     = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.setupTopRow(v);
        this.setupThermostatList(c, thermostatList);
        this.setupBottomRow(v);

        return v;
    }

    /**
     * The name field starts disabled in black and becomes editable only in rename state. The
     * validator watches the field's text and enables the rename button only while the name is
     * valid. When connected and authorized, the field shows the thermostat name and gets the done,
     * rename and unpair handlers. Otherwise it shows a not-connected text and both buttons are
     * hidden.
     */
    private void setupTopRow(final View v) {
        final View renameButton = v.findViewById(R.id.rename_connected);
        final View unpairButton = v.findViewById(R.id.unpair_connected);
        final EditText connectedName = (EditText)v.findViewById(R.id.connected_name);
        connectedName.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_black, null));
        connectedName.setEnabled(false);
        connectedName.setSingleLine();

        final Eco2NameValidator nameValidator = new Eco2NameValidator(connectedName.getText());
        connectedName.addTextChangedListener(nameValidator);
        nameValidator.setValidityChangedListener(new Eco2NameValidator.NameValidityChangedListener() {
            @Override
            public void onNameValidityChanged(boolean valid) {
                TintHelper.setViewEnabled(renameButton, valid);
            }
        });
        // Set the button once from the current text, as well as through the listener on later
        // validity changes.
        TintHelper.setViewEnabled(renameButton, nameValidator.isCurrentlyValid());

        if (Eco2Model.isConnectedAndAuthorized()) {
            connectedName.setText(Eco2Model.getThermostatName());
            //registration of done action
            connectedName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // An invalid name consumes every editor action by returning true, so done
                    // keeps the field in rename state and applies nothing.
                    if (!nameValidator.isCurrentlyValid()) {
                        return true;
                    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Thermostat thermostat = Eco2Model.getThermostat();
                        if (thermostat == null) {
                            EcoLog.e(TAG, "onEditorAction: thermostat == null");
                        } else if (!(thermostat instanceof BLEThermostat)) {
                            EcoLog.e(TAG, "onEditorAction: attempting to rename non-BLE thermostat!");
                        } else {
                            String newName = textView.getText().toString();
                            thermostat.rename(newName);
                            String address = ((BLEThermostat)thermostat).getMacAddress();
                            BLEService.getInstance().renameKnownDevice(address, newName);
                        }
                        configureRenameState(v, false);
                    }

                    // Returning false leaves the action unconsumed, so TextView's default handling
                    // of it still runs.
                    return false;
                }
            });

            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Rename state comes first because the field is disabled until then. The
                    // cursor is then put after the last character and the keyboard is requested.
                    configureRenameState(v, true);
                    connectedName.requestFocus();
                    connectedName.setSelection(connectedName.length());
                    inputMethodManager.showSoftInput(connectedName, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            unpairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    Thermostat thermostat = Eco2Model.getThermostat();
                    // Only BLE thermostats have an address to unpair, so for any other thermostat
                    // the click does nothing.
                    if (thermostat instanceof BLEThermostat) {
                        final String address = ((BLEThermostat)thermostat).getMacAddress();
                        ConfirmUnpairDialog dialog = ConfirmUnpairDialog.newInstance(
                                BLEService.getInstance().getKnownDevices().get(address));
                        dialog.setDismissListener(new ConfirmUnpairDialog.DismissListener() {
                            @Override
                            public void onDismiss(boolean confirmed) {
                                if (!confirmed) {
                                    return;
                                }
                                // Unpair the connected thermostat and leave settings
                                BLEService.getInstance().forgetSecret(address);
                                BLEService.getInstance().removeKnownDevice(address);
                                Analytics.send(Analytics.Category.PAIRING, "Unpaired");
                                Eco2Model.expectedDisconnect();
                                // Unpairing the connected thermostat closes settings, while
                                // forgetting a device from the list only refreshes the list.
                                ThermostatsFragment.this.getActivity().finish();
                            }
                        });
                        AbstractOverlayDialog.show(activity, dialog);
                    }
                }
            });

            renameButton.setVisibility(View.VISIBLE);
            unpairButton.setVisibility(View.VISIBLE);

            // For a virtual thermostat both buttons stay visible but disabled. This overrides the
            // validator-based state set earlier for the rename button.
            boolean isVirtualThermostat = Eco2Model.getThermostat() instanceof VirtualThermostat;
            TintHelper.setViewEnabled(renameButton, !isVirtualThermostat);
            TintHelper.setViewEnabled(unpairButton, !isVirtualThermostat);
        } else {
            connectedName.setText(R.string.thermostats_not_connected);
            renameButton.setVisibility(View.INVISIBLE);
            unpairButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For a virtual thermostat the RecyclerView gets no layout manager or adapter. Otherwise it
     * becomes a vertical list whose delegate sends forget requests to showConfirmUnpairDialog.
     */
    private void setupThermostatList(Context c, RecyclerView thermostatList) {
        Thermostat thermostat = Eco2Model.getThermostat();
        if ((thermostat != null) && (thermostat instanceof VirtualThermostat)) {
            return;
        }

        thermostatList.setLayoutManager(new LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false));
        this.adapter = new ThermostatListAdapter();
        this.adapter.setDelegate(this.adapterDelegate);
        this.adapter.populateList();
        thermostatList.setAdapter(this.adapter);
    }

    /**
     * For a virtual thermostat, add is disabled and gets no click listener. Otherwise a click
     * starts addEcoThermostat.
     */
    private void setupBottomRow(View v) {
        final View addButton = v.findViewById(R.id.add_eco);

        Thermostat thermostat = Eco2Model.getThermostat();
        if ((thermostat != null) && (thermostat instanceof VirtualThermostat)) {
            TintHelper.setViewEnabled(addButton, false);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addEcoThermostat();
                }
            });
        }
    }

    /**
     * Public because onActivityResult also calls it after Bluetooth is enabled. The overlay opens
     * as TYPE_PAIRING at STATE_PAIR, and the listener then steers every later state.
     */
    public void addEcoThermostat() {
        // Stop when BLE prerequisites are not met. A later RESULT_OK with request code
        // REQUEST_ENABLE_BT calls this method again.
        if (!BLEService.getInstance().checkAndResolveSettings(activity, this)) return;
        final SettingsActivity settingsActivity = (SettingsActivity)getActivity();
        // The disconnect listener is off for the whole add flow. It is turned back on only at
        // STATE_NONE while still connected.
        settingsActivity.disableDisconnectListener();

        // Final so the anonymous listener can update and dismiss this same dialog from its
        // callbacks.
        final OverlayDialog dialog = new OverlayDialog();
        dialog.setOnFlowIntermissionListener(new OverlayDialog.OnFlowIntermissionListener() {
            @Override
            public void onFlowIntermission(int flowType, int flowState) {
                // STATE_PAIRED or TYPE_CONNECT hands the flow to MainActivity through the intent
                // extras and closes the overlay here. STATE_NONE ends scanning. STATE_HIDDEN_PIN is
                // ignored, and every other state is passed on to the dialog.
                if ((flowState == OverlayDialog.STATE_PAIRED) || (flowType == OverlayDialog.TYPE_CONNECT)) {
                    // The extras let MainScreenController carry on with the flow. For example,
                    // reaching STATE_PAIRED in pairing sends flowType TYPE_PAIRING and flowState
                    // STATE_PAIRED, and the overlay here is dismissed.
                    Intent intent = MainActivity.getReturnToMainIntent(activity);
                    intent.putExtra(MainScreenController.EXTRA_TYPE, MainScreenController.EXTRA_TYPE_FLOW_INTERMISSION);
                    intent.putExtra("flowType", flowType);
                    intent.putExtra("flowState", flowState);

                    activity.startActivity(intent);
                    dialog.dismiss();
                } else if (flowState == OverlayDialog.STATE_NONE) {
                    BLEService.getInstance().stopScan();
                    // The dialog is still given STATE_NONE, as it is for the other forwarded
                    // states.
                    dialog.setFlowType(flowType).setState(flowState);
                    if (Eco2Model.isConnected()) {
                        settingsActivity.enableDisconnectListener();
                    } else {
                        // At STATE_NONE with no connection left, the settings screen closes
                        // instead of re-enabling the listener.
                        ThermostatsFragment.this.getActivity().finish();
                    }
                } else if (flowState != OverlayDialog.STATE_HIDDEN_PIN) {
                    dialog.setFlowType(flowType).setState(flowState);
                }
            }
        });

        dialog.show(activity, OverlayDialog.TYPE_PAIRING, OverlayDialog.STATE_PAIR);
    }

    /**
     * Only the Bluetooth-enable request is handled. RESULT_OK retries addEcoThermostat, which runs
     * the settings check again, and any other result leaves the add flow unstarted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BLEService.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                addEcoThermostat();
            }
        }
    }

    /**
     * Switches the screen between rename state and normal state. In rename state the field is
     * enabled in red, rename and unpair are hidden if connected and authorized, the list and each
     * visible row's forget text are disabled, and add is disabled. Leaving rename state reverses
     * this, but add stays disabled for a virtual thermostat.
     */
    private void configureRenameState(View v, boolean configureForRename) {
        final View renameButton = v.findViewById(R.id.rename_connected);
        final View unpairButton = v.findViewById(R.id.unpair_connected);
        EditText connectedName = (EditText)v.findViewById(R.id.connected_name);
        // When leaving rename state, both buttons become visible whatever the connection state.
        renameButton.setVisibility((configureForRename && Eco2Model.isConnectedAndAuthorized()) ? View.INVISIBLE : View.VISIBLE);
        unpairButton.setVisibility((configureForRename && Eco2Model.isConnectedAndAuthorized()) ? View.INVISIBLE : View.VISIBLE);
        int color = (configureForRename ? R.color.active_red : R.color.text_black);
        connectedName.setTextColor(ResourcesCompat.getColor(getResources(), color, null));
        connectedName.setEnabled(configureForRename);

        RecyclerView thermostatList = (RecyclerView)v.findViewById(R.id.thermostat_list);

        TintHelper.setViewEnabled(thermostatList, !configureForRename);

        // Only rows attached to the RecyclerView at this moment are changed, and rows bound later
        // are not touched here.
        for (int i = 0; i < thermostatList.getChildCount(); i++) {
            View child = thermostatList.getChildAt(i);
            View forgetText = child.findViewById(R.id.devices_overview_item_text_right);
            forgetText.setEnabled(!configureForRename);
        }

        View addButton = v.findViewById(R.id.add_eco);
        Thermostat thermostat = Eco2Model.getThermostat();
        boolean isVirtualThermostat = ((thermostat != null) && (thermostat instanceof VirtualThermostat));
        TintHelper.setViewEnabled(addButton, !configureForRename && !isVirtualThermostat);
    }

    /**
     * Created as a field initializer, so it exists before setupThermostatList hands it to the
     * adapter.
     */
    private ThermostatListAdapter.Delegate adapterDelegate = new ThermostatListAdapter.Delegate() {
        @Override
        public void onForget(final String address) {
            showConfirmUnpairDialog(address);
        }
    };
}
