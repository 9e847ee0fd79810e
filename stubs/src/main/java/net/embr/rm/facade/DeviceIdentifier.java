/* Stand-in for the host's device identifier in the relationship manager; toString() is the id. */
package net.embr.rm.facade;

public class DeviceIdentifier {
	private String id;

	public DeviceIdentifier(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
