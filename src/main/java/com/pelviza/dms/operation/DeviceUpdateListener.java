package com.pelviza.dms.operation;

import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDeviceManager;

import net.embr.dp.api.srvint.DeviceListener;

/**
 * <p>
 * Told by the host's device manager when a device was updated (e.g. new
 * firmware); the device's cached data no longer holds and is dropped.
 * 
 */
public class DeviceUpdateListener implements DeviceListener {

	public void deviceUpdated(String deviceId) {
		try {
			// getSoftDevice checks provisioning first. For a provisioned device not yet held, it
			// creates a SoftDevice before its data is dropped.
			SoftDeviceManager.getInstance().getSoftDevice(deviceId).invalidateCachedDeviceData(true);
		} catch (DeviceNotProvisionedException e) {
			// A device the host does not manage has no cached data.
		}
	}
}
