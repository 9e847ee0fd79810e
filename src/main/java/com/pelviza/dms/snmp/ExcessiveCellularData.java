package com.pelviza.dms.snmp;

/**
 * The device exceeded its cellular data threshold (cell_data device alarm).
 */
public class ExcessiveCellularData extends DeviceNotification {

    public ExcessiveCellularData(String deviceId) {
        // The trap OID is fixed; only the device ID varies.
        super(DigiSnmpConstants.DIGI_NTFY_EXCESSIVE_CELLULAR_DATA, deviceId);
    }
}
