/* Stand-in for the host's a device add hook refused the device. */
package net.embr.rm.facade;

public class AddDeviceHookException extends Exception {
	public AddDeviceHookException(String msg) {
		super(msg);
	}
}
