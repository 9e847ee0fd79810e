/*
 * Stand-in for the host's auto-provisioning of an unknown device that reports in; it goes through
 * RelationshipManager.addNewDevice, which refuses every device licence.
 */
package net.embr.rm.utility;

import net.embr.dp.api.Session;
import net.embr.dp.api.srvint.DeviceLicenseException;
import net.embr.dp.apicomp.log.MinorLog;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.DeviceTypeInfo;
import net.embr.rm.facade.RelationshipManager;

public class AutoProvisionUtility {

	/** A known device is left alone; a refusal is logged on the session. */
	public static void autoProvision(Session session) {
		RelationshipManager rm = new RelationshipManager();
		DeviceIdentifier did = rm.getDID(session.getDeviceIdentifier());
		if (rm.isProvisioned(did)) {
			return;
		}
		try {
			rm.addNewDevice(new DeviceTypeInfo(session.getDeviceType()), did, "DeviceManagement");
		} catch (DeviceLicenseException e) {
			session.log("Auto-provisioning refused: no device licence for " + e.getMessage(), new MinorLog(null));
		} catch (Exception e) {
			session.log("Auto-provisioning failed: " + e, new MinorLog(null));
		}
	}
}
