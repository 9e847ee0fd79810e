package com.pelviza.dms.snmp;

/**
 * The device's management link went down (disconnected alarm).
 */
public class ManagementLinkDown extends DeviceNotification {

    /**
     * Counterpart of ManagementLinkUp; the two differ only in the constant passed.
     */
    public ManagementLinkDown(String deviceId) {
        super(DigiSnmpConstants.DIGI_NTFY_MGMT_LINK_DOWN, deviceId);
    }
}
