/* Stand-in for the host's refusal of a device licence; the message is the device id. */
package net.embr.dp.api.srvint;

public class DeviceLicenseException extends Exception {
	public DeviceLicenseException(String deviceId) {
		super(deviceId);
	}
}
