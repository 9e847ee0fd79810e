package com.pelviza.dms.operation;

/**
 * The host name and address that a connection registered in DDNS, kept on
 * the session so that the disconnect can remove them.
 */
public class SessionInfo {

    /**
     * Both fields stay null until set; readers must allow for null.
     */
    private String hostName;
    private String ipAddress;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
