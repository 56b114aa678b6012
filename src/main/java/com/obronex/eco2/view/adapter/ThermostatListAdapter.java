/*
 * Lists the known BLE thermostats for the user to forget, each row showing a name and a forget
 * action. populateList rebuilds the items from BLEService's map of known devices, reading address
 * keys and name values. It skips every device in demo mode and skips the currently connected and
 * authorized thermostat. A tap on forget passes the row's address to the optional Delegate.
 */
package com.obronex.eco2.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.view.DeviceOverviewListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThermostatListAdapter extends RecyclerView.Adapter<ThermostatListAdapter.ViewHolder> {

    /**
     * Non-static so its click listener can call the adapter's notifyForget.
     */
    private class EcoViewHolder extends ThermostatListAdapter.ViewHolder {
        private final TextView right;
        private final TextView left;

        private EcoViewHolder(View v) {
            super(v);

            right = (TextView) v.findViewById(R.id.devices_overview_item_text_right);
            left = (TextView) v.findViewById(R.id.devices_overview_item_left);
        }

        @Override
        public void bind(final DeviceOverviewListItem item) {
            left.setText(item.getThermostatName());
            right.setText(R.string.thermostats_forget);
            // The listener is replaced on each bind, so a recycled row always forgets the item it
            // currently shows.
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyForget(item.getThermostatAdress());
                }
            });
        }
    }

    abstract static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }

        protected abstract void bind(DeviceOverviewListItem item);
    }

    // delegate
    public interface Delegate {
        void onForget(String thermostatAddress);
    }

    // list items
    private final List<DeviceOverviewListItem> items;
    /**
     * Optional; notifyForget ignores taps while this is null.
     */
    private Delegate listener;

    /**
     * A null list is replaced by an empty one, so items is never null; the public constructor
     * always takes this path.
     */
    private ThermostatListAdapter(List<DeviceOverviewListItem> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        this.items = items;
    }

    public ThermostatListAdapter() {
        this(null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devices_overview_eco2_item, parent, false);
        return new EcoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setDelegate(Delegate listener) {
        this.listener = listener;
    }

    private void notifyForget(String address) {
        if (listener == null) {
            return;
        }
        listener.onForget(address);
    }

    /**
     * Clears and refills items in place, so the same list instance stays in use for the adapter's
     * lifetime.
     */
    public void populateList() {
        items.clear();

        // Keys are MAC addresses and values are names, matching the argument order passed to
        // DeviceOverviewListItem below.
        Map<String, String> devices = BLEService.getInstance().getKnownDevices();

        // if not in demo mode, add all known devices
        if (!Eco2Model.isThermostatFound() || !(Eco2Model.getThermostat() instanceof VirtualThermostat)) {
            // Rows follow the map's key iteration order; no sorting is applied.
            for (String deviceAddress : devices.keySet()) {
                // While a thermostat is connected and authorized, its own address is left out of
                // the list.
                if (!Eco2Model.isConnectedAndAuthorized() || !deviceAddress.equals(((BLEThermostat) Eco2Model.getThermostat()).getMacAddress())) {
                    DeviceOverviewListItem item = new DeviceOverviewListItem(DeviceOverviewListItem.ItemType.ECO2, devices.get(deviceAddress), deviceAddress);
                    items.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }
}
