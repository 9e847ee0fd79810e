/* Stand-in for the host's device type of a new device. */
package net.embr.rm.facade;

public class DeviceTypeInfo {
	private String name;

	public DeviceTypeInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
