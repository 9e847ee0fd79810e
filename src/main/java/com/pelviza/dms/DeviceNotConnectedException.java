package com.pelviza.dms;

/**
 * Thrown when a device cannot be reached: no active adapter or no host session.
 */
public class DeviceNotConnectedException extends Exception {
  public DeviceNotConnectedException(String deviceId) {
    super(deviceId);
  }

  public DeviceNotConnectedException(String deviceId, Exception cause) {
    // This form keeps the underlying failure as the cause.
    super(deviceId, cause);
  }
}
