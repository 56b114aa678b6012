/*
 * Feeds a RecyclerView with thermostats, sorted into four buckets shown in a fixed order: unknown
 * devices in bootloader, known devices in bootloader, devices reporting an error, then the rest.
 * updateList rebuilds the buckets and the flat devices list that the RecyclerView reads. Each
 * row's bind picks a badge, text colour and click action. Clicks go through the adapter's private
 * notify methods to one optional DeviceListOptionSelectedListener. Callers can also query the
 * bootloader buckets, filtered by MAC addresses marked as cancelled; that set is kept across list
 * rebuilds.
 */
package com.obronex.eco2.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Eco2DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Flat list the RecyclerView reads, built by concatenating the four buckets below in
     * updateList; position in this list is the adapter position.
     */
    private final ArrayList<Thermostat> devices = new ArrayList<>();
    /**
     * Buckets filled by updateList and reshuffled by thermostatUpdated; clear() empties only
     * devices, so these keep their contents until the next updateList.
     */
    private final List<BLEThermostat> unknownThermostatsInBootloader = new ArrayList<>();
    private final List<BLEThermostat> knownThermostatsInBootloader = new ArrayList<>();
    private final List<Thermostat> knownThermostatsWithError = new ArrayList<>();
    private final List<Thermostat> knownThermostatsWithoutError = new ArrayList<>();
    /**
     * MAC addresses the caller marked as cancelled, without duplicates; updateList never clears
     * it, so an address stays filtered out of getThermostatsInBootloaderNotCancelled for the
     * adapter's lifetime.
     */
    private final List<String> thermostatsInBootloaderCancelled = new ArrayList<>();
    private DeviceListOptionSelectedListener listener;

    private static class Eco2ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView alertView;

        Eco2ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.eco2_list_item_text);
            alertView = v.findViewById(R.id.eco2_list_item_alert);
        }

        /**
         * A null device is the slot for leaving demo mode; any other device takes its action from
         * two facts: whether a device handle is present and its bootloader or error state.
         */
        void bind(final Thermostat device, final Eco2DeviceListAdapter adapter) {

            // Colour and badge are reset on every bind because RecyclerView reuses holders, and a
            // row left grey or badged would otherwise carry that over to another device.
            int textColorId = R.color.text_white;

            alertView.setVisibility(View.GONE);

            View.OnClickListener clickListener = null;

            // if in demo mode, show exit demo mode item in list
            if (device == null) {
                // The exit item only gets text and a click action while connected to a
                // VirtualThermostat; otherwise the click listener stays null and the row does
                // nothing.
                if (Eco2Model.isConnected() && Eco2Model.getThermostat() instanceof VirtualThermostat) {
                    textView.setText(R.string.main_end_demo);

                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.notifyExitDemoModeClicked();
                        }
                    };
                }
            } else if (device instanceof BLEThermostat) {

                BLEThermostat bleDevice = (BLEThermostat) device;
                // A missing device handle is treated as the thermostat not being detected in
                // range.
                final boolean isDeviceAvailable = bleDevice.getDevice() != null;
                // Checked first, so an undetected device in bootloader gets the bootloader badge
                // and the recoverable action rather than the grey undetected style.
                if (!isDeviceAvailable && device.isBootloader()) {
                    alertView.setVisibility(View.VISIBLE);
                    alertView.setImageDrawable(ResourcesCompat.getDrawable(Eco2Application.getAppContext().getResources(), R.drawable.bootload_error_badge, null));
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.notifyRecoverableThermostatClicked((BLEThermostat) device);
                        }
                    };
                } else if (isDeviceAvailable && device.isErrorAvailable()) {
                    alertView.setVisibility(View.VISIBLE);
                    alertView.setImageDrawable(ResourcesCompat.getDrawable(Eco2Application.getAppContext().getResources(), R.drawable.error_badge, null));
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.notifyDetectedThermostatClicked((BLEThermostat) device);
                        }
                    };
                } else if (!isDeviceAvailable) {
                    alertView.setVisibility(View.GONE);
                    textColorId = R.color.menutext_grey;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.notifyUndetectedThermostatClicked((BLEThermostat) device);
                        }
                    };
                } else {
                    alertView.setVisibility(View.GONE);
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.notifyDetectedThermostatClicked((BLEThermostat) device);
                        }
                    };
                }
                textView.setText(device.getName());
            }

            // Setting the listener every bind, including null, clears any click action left from
            // the holder's previous device.
            itemView.setOnClickListener(clickListener);
            textView.setVisibility(View.VISIBLE);

            textView.setTextColor(ResourcesCompat.getColor(Eco2Application.getAppContext().getResources(), textColorId, null));
        }
    }

    // listener
    public void setOptionSelectedListener(DeviceListOptionSelectedListener listener) {
        this.listener = listener;
    }

    // add items to the list
    public void updateList(final List<Thermostat> listItems) {

        // clear existing lists
        unknownThermostatsInBootloader.clear();
        knownThermostatsInBootloader.clear();
        knownThermostatsWithError.clear();
        knownThermostatsWithoutError.clear();

        // A null entry goes to the no-error bucket and is later bound as the exit-demo row.
        for (Thermostat thermostat : listItems) {

            if (thermostat == null) {
                knownThermostatsWithoutError.add(thermostat);

                // inspect BLE thermostats
            } else if (thermostat instanceof BLEThermostat && thermostat.isBootloader()) {

                // check whether the thermostat is already known
                final boolean thermostatExists = BLEService.getInstance().isThermostatKnown(thermostat);
                // Whether a bootloader device counts as known is decided by BLEService, and
                // unknown ones come first in the final list.
                if (thermostatExists) {
                    knownThermostatsInBootloader.add((BLEThermostat) thermostat);
                } else {
                    unknownThermostatsInBootloader.add((BLEThermostat) thermostat);
                }

            } else if (thermostat.isErrorAvailable()) {
                knownThermostatsWithError.add(thermostat);
            } else {
                knownThermostatsWithoutError.add(thermostat);
            }
        }

        // Each bucket is sorted on its own using Thermostat's natural ordering, so ordering
        // applies only within a group, never across groups.
        Collections.sort(unknownThermostatsInBootloader);
        Collections.sort(knownThermostatsInBootloader);
        Collections.sort(knownThermostatsWithError);
        Collections.sort(knownThermostatsWithoutError);

        // combine all lists
        devices.clear();
        // Order of these calls fixes the on-screen grouping; reordering them changes which devices
        // appear at the top.
        devices.addAll(unknownThermostatsInBootloader);
        devices.addAll(knownThermostatsInBootloader);
        devices.addAll(knownThermostatsWithError);
        devices.addAll(knownThermostatsWithoutError);

        // Full refresh, since the whole list can change between calls.
        notifyDataSetChanged();
    }

    /**
     * Empties only the displayed list; the buckets and cancelled addresses stay, so the bootloader
     * getters still return the previous contents.
     */
    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves a thermostat that left bootloader into the error or no-error bucket, using the error
     * state of the stored instance rather than the argument. Neither devices nor the RecyclerView
     * is updated; the change becomes visible only through the bootloader getters and the next
     * updateList.
     */
    public void thermostatUpdated(BLEThermostat thermostat) {

        // contains uses equals, so a different instance representing the same thermostat still
        // matches; the loop then finds the stored instance to move.
        if (unknownThermostatsInBootloader.contains(thermostat)) {
            for (BLEThermostat t : unknownThermostatsInBootloader) {
                if (t.equals(thermostat)) {
                    // Removing inside the for-each is followed immediately by break, so the
                    // iterator is never advanced after the change to the list.
                    unknownThermostatsInBootloader.remove(t);
                    if (t.isErrorAvailable()) {
                        knownThermostatsWithError.add(t);
                    } else {
                        knownThermostatsWithoutError.add(t);
                    }
                    break;
                }
            }

        } else if (knownThermostatsInBootloader.contains(thermostat)) {
            for (BLEThermostat t : knownThermostatsInBootloader) {
                if (t.equals(thermostat)) {
                    knownThermostatsInBootloader.remove(t);
                    if (t.isErrorAvailable()) {
                        knownThermostatsWithError.add(t);
                    } else {
                        knownThermostatsWithoutError.add(t);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Repeated calls with the same address leave a single entry.
     */
    public void setThermostatsInBootloaderCancelled(String macAddress) {
        if (!thermostatsInBootloaderCancelled.contains(macAddress)) {
            thermostatsInBootloaderCancelled.add(macAddress);
        }
    }

    /**
     * Unknown devices are listed before known ones, each group in the order it was sorted in
     * updateList, minus any whose MAC address is in the cancelled set.
     */
    public List<BLEThermostat> getThermostatsInBootloaderNotCancelled() {
        List<BLEThermostat> bleThermostats = new ArrayList<>();
        for (BLEThermostat thermostat : unknownThermostatsInBootloader) {
            if (!thermostatsInBootloaderCancelled.contains(thermostat.getMacAddress())) {
                bleThermostats.add(thermostat);
            }
        }
        for (BLEThermostat thermostat : knownThermostatsInBootloader) {
            if (!thermostatsInBootloaderCancelled.contains(thermostat.getMacAddress())) {
                bleThermostats.add(thermostat);
            }
        }
        return bleThermostats;
    }

    /**
     * Same order as the filtered variant but ignores cancellations.
     */
    public List<BLEThermostat> getThermostatsInBootloader() {
        List<BLEThermostat> bleThermostats = new ArrayList<>();
        bleThermostats.addAll(unknownThermostatsInBootloader);
        bleThermostats.addAll(knownThermostatsInBootloader);
        return bleThermostats;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.eco2_list_item, parent, false);
        return new Eco2ViewHolder(view);
    }

    /**
     * Every holder is created as Eco2ViewHolder in onCreateViewHolder, which makes the cast in
     * this method hold.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((Eco2ViewHolder)holder).bind(devices.get(position), this);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Each notify method drops the click silently when no listener is set.
     */
    private void notifyExitDemoModeClicked() {
        if (listener == null) {
            return;
        }
        listener.onClickExitDemoMode();
    }

    private void notifyDetectedThermostatClicked(BLEThermostat thermostat) {
        if (listener == null) {
            return;
        }
        listener.onClickDetectedThermostat(thermostat);
    }

    private void notifyUndetectedThermostatClicked(BLEThermostat thermostat) {
        if (listener == null) {
            return;
        }
        listener.onClickUndetectedThermostat(thermostat);
    }

    private void notifyRecoverableThermostatClicked(BLEThermostat thermostat) {
        if (listener == null) {
            return;
        }
        listener.onClickRecoverableThermostat(thermostat);
    }

    public interface DeviceListOptionSelectedListener {
        void onClickExitDemoMode();
        void onClickDetectedThermostat(BLEThermostat thermostat);
        void onClickUndetectedThermostat(BLEThermostat thermostat);
        void onClickRecoverableThermostat(BLEThermostat thermostat);
    }
}
