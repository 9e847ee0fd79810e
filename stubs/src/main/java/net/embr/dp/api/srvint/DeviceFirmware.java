/* Stand-in for the host's record of the firmware installed on one device target. */
package net.embr.dp.api.srvint;

public class DeviceFirmware {
	private int version;

	public DeviceFirmware(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
}
