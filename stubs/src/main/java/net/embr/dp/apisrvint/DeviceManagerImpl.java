/* Stand-in for the host's device manager implementation: host names and last known addresses. */
package net.embr.dp.apisrvint;

import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.stub.DeviceRecord;
import net.embr.stub.Host;

public class DeviceManagerImpl extends DeviceManager {
	private static DeviceManagerImpl instance = new DeviceManagerImpl();

	public static DeviceManagerImpl getInstance() {
		return instance;
	}

	/** Null for an unknown device. */
	public String getHostName(DeviceMember member) {
		DeviceRecord rec = Host.get().device(member.toString());
		return rec == null ? null : rec.hostName;
	}

	/** Null for an unknown device. */
	public String getLastKnownAddress(DeviceMember member) {
		DeviceRecord rec = Host.get().device(member.toString());
		return rec == null ? null : rec.lka;
	}
}
