/* Stand-in for the host's unknown device; the message is the device id. */
package net.embr.rm.facade;

public class UnknownDeviceException extends Exception {
	public UnknownDeviceException(String msg) {
		super(msg);
	}
}
