/* Stand-in for the host's host name bookkeeping over the managed device records. */
package net.embr.rm.utility;

import java.util.Iterator;

import net.embr.stub.DeviceRecord;
import net.embr.stub.Host;

public class HostNameUtils {

	/** True when some device has this (non-empty) host name. */
	public static boolean isDuplicate(String hostName) {
		return owner(hostName) != null;
	}

	/** Clears the host name from the device that has it. */
	public static void removeDeviceHostName(String hostName) {
		DeviceRecord rec = owner(hostName);
		if (rec != null) {
			rec.hostName = "";
		}
	}

	public static void addDeviceHostName(String deviceId, String hostName) {
		DeviceRecord rec = Host.get().device(deviceId);
		if (rec != null) {
			rec.hostName = hostName;
		}
	}

	private static DeviceRecord owner(String hostName) {
		if (hostName == null || "".equals(hostName)) {
			return null;
		}
		Iterator iter = Host.get().deviceIds().iterator();
		while (iter.hasNext()) {
			DeviceRecord rec = Host.get().device((String) iter.next());
			if (rec != null && hostName.equals(rec.hostName)) {
				return rec;
			}
		}
		return null;
	}
}
