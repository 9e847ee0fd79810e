/*
 * Redirects devices to a given server address via DeviceInformationManager, first asking
 * AicManager to connect any device that is not connected. The list form sums the per-device
 * results, and any exception stops the list and is rethrown as DeviceRedirecterException.
 */
package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;

import java.util.Iterator;
import java.util.List;

import net.embr.dp.db.DeviceInformationManager;

public class DeviceRedirecter {
  public DeviceInformationManager dim;
  
  public DeviceRedirecter() {
    dim = DeviceInformationManager.getInstance();
  }
  
  public int redirect(List deviceIds, String serverAddr) throws DeviceRedirecterException {
    int deviceReported = 0;
    
    Iterator iter = deviceIds.iterator();
    while (iter.hasNext()) {
      String deviceId = (String) iter.next();

      deviceReported += redirect(deviceId, serverAddr);
    }
    
    return deviceReported;
  }

  public int redirect(String deviceId, String serverAddr) throws DeviceRedirecterException {
    try {
      int deviceReported = 0;
      
      if (!dim.isConnected(deviceId)) {
        AicManager.autoConnect(deviceId, this);
      }

      // Connection is checked again rather than relying on autoConnect, so a device that still is
      // not connected is skipped and counts as zero.
      if (dim.isConnected(deviceId)) {
        dim.redirect(deviceId, serverAddr);
        deviceReported++;
      }
      
      return deviceReported;
    } catch (Exception e) {
      throw new DeviceRedirecterException(this, e.getMessage());
    }
  }

  public static class DeviceRedirecterException extends Exception {
    private final DeviceRedirecter outer;
    
    /** Constructor; initializes with given informational String */
    public DeviceRedirecterException(DeviceRedirecter outer, String info) {
      super(info);
      this.outer = outer;
    }
  }
}
