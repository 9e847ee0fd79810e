package com.pelviza.dms;

/**
 * Thrown for a device that has no provisioning record, or that the host does not manage.
 */
public class DeviceNotProvisionedException extends Exception {
  public DeviceNotProvisionedException(String deviceId) {
    // The id or IMEI passed in becomes the message.
    super(deviceId);
  }
}
