package com.pelviza.dms.operation;

import com.pelviza.ddnsclient.DDNSClient;
import com.pelviza.ddnsclient.DDNSManager;
import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;

import net.embr.dp.api.Context;
import net.embr.dp.api.Logging;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.log.InfoLog;
import net.embr.dp.apicomp.log.MinorLog;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.dp.apisrvint.LkaUpdateListener;
import net.embr.rm.utility.AutoProvisionUtility;

/**
 * <p>
 * This class will be used to update the appropriate state information when a
 * device comes online.
 * 
 */
public class OperationStrategy implements Strategy, LkaUpdateListener {

	/**
	 * main Strategy method.  Handles when a session get's a
	 * connection context
	 * 
	 * @param context
	 */
	public void execute(Context context) {
	    
	    // Order: register the device, then handle alarms, then DDNS.
	    handleConnection(context);
	    updateAlarms(context);
	    updateDDNS(context);
	}
	
	/**
     * Implementation of LkaUpdateListener.  Auto-provisions the
     * session's device.
     * 
     * @param session
     */
	public void lkaConnection(Session session) {
	    AutoProvisionUtility.autoProvision(session);
    }

    // implements LkaUpdateListener
	public void lkaUpdate(Session session, String networkAddr) {
        // Uses the address reported by LKA and saves it on the session for deletion on disconnect.
        updateDDNS(session.getDeviceIdentifier(), networkAddr, session, session.getLogging());
    }
	
	
	/**
	 * registers the device
	 * 
	 * @param context
	 */
	private void handleConnection(Context context) {
	    PhysicalDeviceAdapterManager.getInstance().handleDeviceConnection(context.getIdentifier().toString());
	}
	
	/**
	 * handles OPEN alarms
	 * 
	 * @param context
	 */
	private void updateAlarms(Context context) {
	    DeviceAlarmsManager.getInstance().deviceConnected(context);
	}
	
	/**
	 * updates ddns
	 * 
	 * @param context
	 */
	private void updateDDNS(Context context) {
	    Session session = context.getSession();
	    // No address is passed, so the device manager's last known address is used.
	    updateDDNS(session.getDeviceIdentifier(), null, session, session.getLogging());
	}
	
	/**
	 * updates ddns
	 * 
	 * @param deviceId
	 * @param tcpAddr - if this param is not null, it is used as the last known address
	 * @param session - if this param is not null, session related requests are made
	 *                  such as when updating the last known address during a supersede
	 * @param logging
	 */
    private void updateDDNS(String deviceId, String tcpAddr, Session session, Logging logging) {
        
        DeviceMember member = new DeviceMember(deviceId);
        DDNSClient client = DDNSManager.getDDNSClient(deviceId);

        if (client.isDDNSEnabled()) {
        
            // make sure we have hostname
            String hostName = getDM().getHostName(member);
            if (hostName == null || "".equals(hostName)) {
                return; // nothing to to
            }
            
            // get known ddns address
            String address = tcpAddr;
            // An explicit address wins over the stored last known address.
            if (address == null) {
                address = getDM().getLastKnownAddress(member);
            }
            // An empty address counts as missing and is logged as a failure.
            if (address == null || address.length() == 0) {
                logging.log("DDNS update failed. No last known address.", new MinorLog(this));
                return;
            } else {
                if (client.supersede(hostName, address)) {
                    // Saved only after a successful supersede, so disconnect deletes just
                    // addresses that were registered.
                    saveDDNS(session, hostName, address);
                    logging.log("DDNS update successful", new InfoLog(this));
                } else {
                    logging.log(
                                "DDNS update failed with error[" 
                                + client.getResponseCode() + "]: " 
                                + client.getErrorMessage(), 
                                new MinorLog(this));
                }
            }
        }
    }
    
    /** 
     * we save this information so we can DDNS delete the host on disconnect
     * 
     * @param session
     * @param hostName
     * @param address
     */
    private void saveDDNS(Session session, String hostName, String address) {
        if (session != null) {
            SessionInfo info = new SessionInfo();
            info.setHostName(hostName);
            info.setIpAddress(address);
            // The property key must match the one read in LostConnectionStrategy.
            session.setProperty("devmgmtservices.session.info", info);
        }
    }
	
	private DeviceManagerImpl getDM() {
		return DeviceManagerImpl.getInstance();
	}

}
