/* Stand-in for the host's protocol-level device identifier; toString() is the device id. */
package net.embr.protocol.common;

public class DeviceIdentifier {
	private String id;

	public DeviceIdentifier(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
