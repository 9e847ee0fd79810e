/* Stand-in for the host's row of one managed device. */
package net.embr.rm.db;

public class ManagedDeviceOffering {
	private String deviceID;

	public ManagedDeviceOffering(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}
}
