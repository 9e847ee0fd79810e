/* Stand-in for the host's device listener: told when a device was updated (new firmware). */
package net.embr.dp.api.srvint;

public interface DeviceListener {
	public void deviceUpdated(String deviceId);
}
