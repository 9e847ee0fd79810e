package com.pelviza.dms;

import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Session;

/**
 * Ends the host sessions of a batch of devices.
 */
public class DeviceDisconnecter {
  /**
   * Counts the devices whose session was ended; a device without a session is skipped, and the
   * first exception stops the remaining devices.
   */
  public int disconnect(List deviceIds) throws DeviceDisconnecterException {
    int devicesDisconnected = 0;

    for (Iterator iter = deviceIds.iterator(); iter.hasNext();) {
      try {
        // A device id that is not a String makes the cast fail, which also stops the loop.
        Session session = PhysicalDeviceAdapter.getSession((String) iter.next());

        if (session != null) {
          session.done();
          devicesDisconnected++;
        }
      } catch (Exception e) {
        // Only the message is carried over and the cause is dropped; sessions already ended before
        // the failure stay ended.
        throw new DeviceDisconnecterException(e.getMessage());
      }
    }

    return devicesDisconnected;
  }

  public static class DeviceDisconnecterException extends Exception {
    public DeviceDisconnecterException(String info) {
      super(info);
    }
  }
}
