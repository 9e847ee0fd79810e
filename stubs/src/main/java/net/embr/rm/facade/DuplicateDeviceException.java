/* Stand-in for the host's adding a device that exists; the message is the device id. */
package net.embr.rm.facade;

public class DuplicateDeviceException extends Exception {
	public DuplicateDeviceException(String msg) {
		super(msg);
	}
}
