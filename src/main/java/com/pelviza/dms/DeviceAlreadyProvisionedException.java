package com.pelviza.dms;

/**
 * Thrown when a provisioning record for the IMEI exists already.
 */
public class DeviceAlreadyProvisionedException extends Exception {
  public DeviceAlreadyProvisionedException(String imei) {
    // The IMEI becomes the exception's message.
    super(imei);
  }
}
