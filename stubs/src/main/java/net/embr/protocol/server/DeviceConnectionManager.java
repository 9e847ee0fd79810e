/* Stand-in for the host's table of live device connections. */
package net.embr.protocol.server;

import net.embr.dp.db.DeviceInformationManager;
import net.embr.dp.db.SessionRecord;
import net.embr.protocol.common.DeviceID;

public class DeviceConnectionManager {
	private static DeviceConnectionManager instance = new DeviceConnectionManager();

	public static DeviceConnectionManager getInstance() {
		return instance;
	}

	/** Null when the device is not connected. */
	public DeviceConnection getDeviceConnection(DeviceID id) {
		SessionRecord rec = DeviceInformationManager.getInstance().getCurrentSession(id.toString());
		return rec == null ? null : new DeviceConnection(rec);
	}
}
