/* Stand-in for the host's device manager: installed firmware and device update listeners. */
package net.embr.dp.api.srvint;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.stub.DeviceRecord;
import net.embr.stub.Host;

public class DeviceManager {

	public void addListener(DeviceListener listener) {
		synchronized (Host.get()) {
			Host.get().deviceListeners.add(listener);
		}
	}

	/** The version the host recorded for the device; null for an unknown device. */
	public DeviceFirmware getDeviceFirmware(DeviceMember member, int target) {
		DeviceRecord rec = Host.get().device(member.toString());
		return rec == null ? null : new DeviceFirmware(rec.firmware);
	}
}
