package com.pelviza.dms;

import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Session;

/**
 * Ends the host sessions of a batch of devices.
 */
public class DeviceDisconnecter {
  public DeviceDisconnecter() {}

  /**
   * Counts the devices whose session was ended; a device without a session is skipped, and the
   * first exception stops the remaining devices.
   */
  public int disconnect(List deviceIds) throws DeviceDisconnecterException {
    int devicesDisconnected = 0;

    for (Iterator iter = deviceIds.iterator(); iter.hasNext();) {
      try {
        Session session = PhysicalDeviceAdapter.getSession((String) iter.next());

        if (session != null) {
          session.done();
          devicesDisconnected++;
        }
      } catch (Exception e) {
        throw new DeviceDisconnecterException(this, e.getMessage());
      }
    }

    return devicesDisconnected;
  }

  public static class DeviceDisconnecterException extends Exception {
    private final DeviceDisconnecter outer;

    /** Constructor; initializes with given informational String */
    public DeviceDisconnecterException(DeviceDisconnecter ma, String info) {
      super(info);
      outer = ma;
    }
  }
}
