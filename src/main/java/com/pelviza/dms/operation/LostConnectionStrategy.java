/*
 * Runs when a device's connection is lost: it clears the device's AIC activity, lets the physical
 * adapter manager and the alarm manager react, and then may remove the device's DDNS record. The
 * DDNS step relies on the SessionInfo that OperationStrategy.saveDDNS stored on the session after
 * a successful supersede. It deletes only that recorded host name and address.
 */
package com.pelviza.dms.operation;

import com.pelviza.ddnsclient.DDNSClient;
import com.pelviza.ddnsclient.DDNSManager;
import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;

import net.embr.dp.api.Context;
import net.embr.dp.api.Strategy;
import net.embr.dp.apicomp.log.InfoLog;
import net.embr.dp.apicomp.log.MinorLog;
import net.embr.dp.apisrvint.DeviceManagerImpl;

/**
 * <p>
 * This class will be used to update the appropriate state information when a
 * device going offline.
 * 
 */
public class LostConnectionStrategy implements Strategy {

	/**
	 * main Strategy method
	 * 
	 * @param context
	 */
	public void execute(Context context) {
	    
	    // The identifier string is the same key passed to the adapter manager and to the DDNS
	    // lookup below.
	    AicManager.getInstance().clearDeviceActivity(context.getIdentifier().toString());
	    
	    handleDisconnect(context);
	    updateAlarms(context);
	    updateDDNS(context);
	}
	
	private void handleDisconnect(Context context) {
	    PhysicalDeviceAdapterManager.getInstance().handleDeviceDisconnection(context.getIdentifier().toString());
	}
	
	private void updateAlarms(Context context) {
	    DeviceAlarmsManager.getInstance().deviceDisconnected(context);
	}

    
    /**
     * updates ddns
     * 
     * @param context
     */
    private void updateDDNS(Context context) {
        DDNSClient client = DDNSManager.getDDNSClient(context.getIdentifier().toString());
        
        // Deletion happens only when the client is set to remove on disconnect; otherwise the DDNS
        // record is left as it is.
        if (client.isRemoveOnDisconnect()) {
            
            // get the ddns last know address
            SessionInfo info = (SessionInfo)context.getSession().getProperty("devmgmtservices.session.info");
            // No SessionInfo means no successful supersede was recorded for this session, so there
            // is nothing to delete.
            if (info == null) {
                return; // nothing to do
            }
            
            // make sure we have hostname
            String hostName = info.getHostName();
            if (hostName == null || "".equals(hostName)) {
                return; // nothing to to
            }
            
            // get known ddns address
            String address = info.getIpAddress();
            if (address == null || address.length() == 0) {
                return; // nothing to delete
            }
            
            // Success or failure is only logged on the session; a failed delete is not retried.
            if (client.delete(hostName, address)) {
                context.getSession().log("DDNS update successful", new InfoLog(this));
            } else {
                context.getSession().log(
                                         "DDNS update failed with error[" 
                                         + client.getResponseCode() + "]: " 
                                         + client.getErrorMessage(), 
                                         new MinorLog(this));
            }
        }
    }
	
	private DeviceManagerImpl getDM() {
		return DeviceManagerImpl.getInstance();
	}
}
