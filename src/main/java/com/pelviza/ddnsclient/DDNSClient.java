/*
 * Builds dnsjava update messages and sends them over TCP to a server, port, zone and TTL read from
 * PropertiesManager on each call, so changed settings apply to the next update. Both update
 * methods leave their outcome in responseCode and errorMessage: the server's rcode on a reply, or
 * NO_RESPONSE with the exception text when building or sending throws. isDDNSEnabled and
 * isRemoveOnDisconnect only report settings; the update methods do not consult them.
 */
package com.pelviza.ddnsclient;

import java.net.InetAddress;
import java.time.Duration;

import net.embr.util.PropertiesManager;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

/**
 * Sends RFC 2136 dynamic updates for a device's host name (relative to the
 * configured zone) to the configured DNS server, and keeps the outcome of the
 * last call.
 */
public class DDNSClient {

    private static final String DDNS_ENABLED = "devmgmtservices.ddns.enabled";
    private static final String DDNS_REMOVE_ON_DISCONNECT = "devmgmtservices.ddns.remove.on.disconnect";
    private static final String DDNS_SERVER = "devmgmtservices.ddns.server";
    private static final String DDNS_PORT = "devmgmtservices.ddns.port";
    private static final String DDNS_ZONE = "devmgmtservices.ddns.zone";
    private static final String DDNS_TTL = "devmgmtservices.ddns.ttl";

    /** response code when no DNS answer came (the update could not be built or sent) */
    private static final int NO_RESPONSE = -1;

    private static final int TIMEOUT_SECONDS = 5;

    /**
     * Starts as NOERROR with its text, so a client that has never sent reports success.
     */
    private int responseCode = Rcode.NOERROR;
    private String errorMessage = Rcode.string(Rcode.NOERROR);

    public boolean isDDNSEnabled() {
        return getProps().getBooleanProperty(DDNS_ENABLED, false);
    }

    public boolean isRemoveOnDisconnect() {
        return getProps().getBooleanProperty(DDNS_REMOVE_ON_DISCONNECT, false);
    }

    /**
     * Replaces all A records of the host with one for the address.
     */
    public boolean supersede(String host, String address) {
        try {
            Name zone = getZone();
            ARecord record = createRecord(zone, host, address);
            Update update = new Update(zone);
            // Deleting the name's whole A set before adding, in one update, leaves the new record
            // as the name's only A record.
            update.delete(record.getName(), Type.A);
            update.add(record);
            return send(update);
        } catch (Exception e) {
            return failed(e);
        }
    }

    /**
     * Removes the host's A record for the address.
     */
    public boolean delete(String host, String address) {
        try {
            Name zone = getZone();
            Update update = new Update(zone);
            // Deletes only the record matching both name and address; other A records of the host
            // stay.
            update.delete(createRecord(zone, host, address));
            return send(update);
        } catch (Exception e) {
            return failed(e);
        }
    }

    /** rcode of the last update's answer, or NO_RESPONSE */
    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private ARecord createRecord(Name zone, String host, String address) throws Exception {
        // A host without a trailing dot is taken relative to the zone, e.g. host "pump7" in zone
        // "ddns.local." gives "pump7.ddns.local.".
        Name name = Name.fromString(host, zone);
        // Parses the literal IPv4 text without a lookup; bad text throws, and the caller records
        // NO_RESPONSE.
        InetAddress addr = Address.getByAddress(address, Address.IPv4);
        // TTL in seconds, 60 when unset.
        return new ARecord(name, DClass.IN, getProps().getIntProperty(DDNS_TTL, 60), addr);
    }

    private boolean send(Update update) throws Exception {
        SimpleResolver resolver = new SimpleResolver(getProps().getProperty(DDNS_SERVER, "127.0.0.1"));
        resolver.setPort(getProps().getIntProperty(DDNS_PORT, 53));
        // Updates always go over TCP; a reply missing after the timeout makes send throw.
        resolver.setTCP(true);
        resolver.setTimeout(Duration.ofSeconds(TIMEOUT_SECONDS));

        Message response = resolver.send(update);
        // Any reply, even a refusal, sets the code; only NOERROR counts as success.
        responseCode = response.getRcode();
        errorMessage = Rcode.string(responseCode);
        return responseCode == Rcode.NOERROR;
    }

    private boolean failed(Exception e) {
        responseCode = NO_RESPONSE;
        // Keeps errorMessage non-null when the exception has no message.
        errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        return false;
    }

    private Name getZone() throws Exception {
        // Zone text is made absolute against the root, so "ddns.local" and "ddns.local." give the
        // same name.
        return Name.fromString(getProps().getProperty(DDNS_ZONE, ""), Name.root);
    }

    private PropertiesManager getProps() {
        return PropertiesManager.getInstance();
    }
}
