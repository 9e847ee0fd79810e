/* Stand-in for the host's device id of a connection. */
package net.embr.protocol.common;

public class DeviceID extends DeviceIdentifier {
	public DeviceID(String id) {
		super(id);
	}
}
