package com.pelviza.dms.snmp;

/**
 * The device reported low cellular signal strength (rssi device alarm).
 */
public class LowRSSI extends DeviceNotification {

    /**
     * Only the constant and the device id differ between these notification classes.
     */
    public LowRSSI(String deviceId) {
        super(DigiSnmpConstants.DIGI_NTFY_LOW_RSSI, deviceId);
    }
}
