package com.pelviza.dms.snmp;

/**
 * A notification about one device, sent as an SNMP trap: the trap OID (from
 * {@link DigiSnmpConstants}) and the device ID.
 */
public abstract class DeviceNotification {

    private String trapOid;
    
    private String deviceId;

    /**
     * Protected, so only subclasses, each fixing its trap OID, create notifications. Values are
     * kept as given, without a null check.
     */
    protected DeviceNotification(String trapOid, String deviceId) {
        this.trapOid = trapOid;
        this.deviceId = deviceId;
    }

    public String getTrapOid() {
        return trapOid;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
