package com.pelviza.ddnsclient;

import java.util.HashMap;

/**
 * Keeps one DDNSClient a device, since a client holds the outcome of its
 * last call.
 */
public class DDNSManager {

    private static HashMap clients = new HashMap();

    /**
     * Synchronized because the map is a plain HashMap. Every call with the same id, null included,
     * gets the same client, and entries are never removed.
     */
    public static synchronized DDNSClient getDDNSClient(String deviceId) {
        DDNSClient client = (DDNSClient) clients.get(deviceId);
        if (client == null) {
            client = new DDNSClient();
            clients.put(deviceId, client);
        }
        return client;
    }
}
