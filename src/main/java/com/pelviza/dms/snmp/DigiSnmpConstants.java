/*
 * Holds SNMP object identifier strings built by appending arcs to the standard enterprises prefix,
 * so each constant extends its parent's value.
 */
package com.pelviza.dms.snmp;

public interface DigiSnmpConstants {

    static final String ENTERPRISE = "1.3.6.1.4.1";
    
    // products
    static final String DIGI_ENTERPRISE = ENTERPRISE + ".332";

    static final String DIGI_PRODUCTS = DIGI_ENTERPRISE + ".11";
    
    static final String DIGI_CONNECT = DIGI_PRODUCTS + ".6";

    // device identity - uses digi connect mib
    static final String DIGI_DEVICE_IDENTITY = DIGI_CONNECT + ".2";
    
    /**
     * Identity objects resolve the same way; for example, the device ID constant becomes
     * 1.3.6.1.4.1.332.11.6.2.4.
     */
    static final String DIGI_DID_DESCRIPTION = DIGI_DEVICE_IDENTITY + ".1";
    
    static final String DIGI_DID_CONTACT = DIGI_DEVICE_IDENTITY + ".2";
    
    static final String DIGI_DID_LOCATION = DIGI_DEVICE_IDENTITY + ".3";
    
    static final String DIGI_DID_DEVICE_ID = DIGI_DEVICE_IDENTITY + ".4";    
    
    // digi connect mib trap base oid
    static final String DIGI_NOTIFICATION = DIGI_CONNECT + ".100";
    
    /**
     * Trap OIDs sit under the notification arc: link down resolves to 1.3.6.1.4.1.332.11.6.100.1,
     * and link up is the same prefix ending in .5.
     */
    static final String DIGI_NTFY_MGMT_LINK_DOWN = DIGI_NOTIFICATION + ".1";
    
    static final String DIGI_NTFY_LOW_RSSI = DIGI_NOTIFICATION + ".2";
    
    static final String DIGI_NTFY_SERIAL_DATA_PATTERN = DIGI_NOTIFICATION + ".3";
    
    static final String DIGI_NTFY_EXCESSIVE_CELLULAR_DATA = DIGI_NOTIFICATION + ".4";
    
    static final String DIGI_NTFY_MGMT_LINK_UP = DIGI_NOTIFICATION + ".5";
    
}
