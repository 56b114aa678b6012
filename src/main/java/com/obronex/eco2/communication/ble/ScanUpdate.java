/*
 * Receives BLEService callbacks for found thermostats and scan start and stop.
 */
package com.obronex.eco2.communication.ble;

import com.obronex.eco2.model.thermostat.BLEThermostat;

public interface ScanUpdate {
    void onThermostatFound(BLEThermostat device);
    void onScanStateChange(boolean scanning);
}
