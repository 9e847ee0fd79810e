/* Stand-in for the host's database table access, here the managed devices in host memory. */
package net.embr.util.db;

import net.embr.dp.db.ConfigDB;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.stub.Host;

public class Table2 {

	public Table2(ConfigDB db, ManagedDeviceOfferingDB table) {
	}

	/** The ManagedDeviceOffering of the device, or null. */
	public Object get(String deviceId) {
		return Host.get().device(deviceId) == null ? null : new ManagedDeviceOffering(deviceId);
	}
}
