/*
 * Models one entry of the device overview list: its type, an optional thermostat name and address,
 * and the view bound to it. The type selects the layout to inflate, and the view is stored after
 * binding for later lookups.
 */
package com.obronex.eco2.view;

import android.view.View;

import com.obronex.eco2.R;

public class DeviceOverviewListItem {

  public enum ItemType {
    EMPTY, ADD, ADD_DEMO, ECO2_DEMO, ECO2,
  }

  private String thermostatName;
  private String thermostatAdress;
  private final ItemType type;
  private View view;

  public DeviceOverviewListItem(ItemType type, String thermostatName, String thermostatAddress) {
    this.type = type;
    this.thermostatAdress = thermostatAddress;
    this.thermostatName = thermostatName;
  }

  /**
   * This constructor leaves name and address null, as used by entries with no device.
   */
  public DeviceOverviewListItem(ItemType type) {
    this.type = type;
  }

  public ItemType getType() {
    return type;
  }

  /**
   * Demo types share their layouts with the matching real types. The final 0 is reached only if no
   * case matches.
   */
  public int getLayout() {
    switch (type) {
      case ECO2:
        return R.layout.devices_overview_eco2_item;
      case ADD:
        return R.layout.devices_overview_add_item;
      case EMPTY:
        return R.layout.devices_overview_empty_item;
      case ECO2_DEMO:
        return R.layout.devices_overview_eco2_item;
      case ADD_DEMO:
        return  R.layout.devices_overview_add_item;
    }
    return 0;
  }

  public String getThermostatName() {
    return thermostatName;
  }

  public void setThermostatName(String thermostatName) {
    this.thermostatName = thermostatName;
  }

  public String getThermostatAdress() {
    return thermostatAdress;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }
}
