package com.pelviza.dms.snmp;

/**
 * The device's management link came back up (reconnect notification).
 */
public class ManagementLinkUp extends DeviceNotification {

    /**
     * Counterpart of ManagementLinkDown; the two differ only in the constant passed.
     */
    public ManagementLinkUp(String deviceId) {
        super(DigiSnmpConstants.DIGI_NTFY_MGMT_LINK_UP, deviceId);
    }
}
