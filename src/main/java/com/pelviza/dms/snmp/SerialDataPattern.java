package com.pelviza.dms.snmp;

/**
 * The device matched a pattern in its serial data (pattern_match device alarm).
 */
public class SerialDataPattern extends DeviceNotification {

    /**
     * The notification carries only the device id, not the pattern that matched.
     */
    public SerialDataPattern(String deviceId) {
        super(DigiSnmpConstants.DIGI_NTFY_SERIAL_DATA_PATTERN, deviceId);
    }
}
