/*
 * Connects a list of devices through AicManager, counting successes and keeping the error list
 * returned for each device that failed. Each call to the public connect clears the previous run's
 * errors and count, so getDevicesConnected, getDeviceErrors and getAllErrors describe only the
 * most recent run. Any exception from AicManager aborts the run and is rethrown as
 * DeviceConnecterException.
 */
package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeviceConnecter {
  private int devicesConnected;
  private HashMap deviceErrors;
  
  public DeviceConnecter() {}
  
  public int connect(List deviceIds) throws DeviceConnecterException {
    reset();
    
    for (Iterator iter = deviceIds.iterator(); iter.hasNext();) {
      // The field is updated after each device, so if a later device throws, getDevicesConnected
      // still reports the devices connected before it.
      devicesConnected += connect((String) iter.next());
    }

    return devicesConnected;
  }

  private int connect(String deviceId) throws DeviceConnecterException {
    try {
      int devicesConnected = 0;
      List errors = AicManager.connect(deviceId, this);
        
      // A null result counts as connected; any non-null list, even an empty one, is stored as that
      // device's errors and the device is not counted.
      if (errors == null) {
        devicesConnected++;
      } else {
        saveDeviceErrors(deviceId, errors);
      }
      
      return devicesConnected;
    } catch (Exception e) {
      throw new DeviceConnecterException(this, e.getMessage());
    }
  }

  public int getDevicesConnected() {
    return devicesConnected;
  }
  
  public List getDeviceErrors(String deviceId) {
    List errors = null;
    
    if (deviceErrors != null) {
      errors = (List) deviceErrors.get(deviceId);
    }
    
    // Devices with no stored errors get a new empty list rather than null.
    return errors == null ? new ArrayList() : errors;
  }
  
  public String getAllErrors() {
    StringBuffer buf = new StringBuffer("");
    
    if (deviceErrors != null) {
      for (Iterator deviceIdIter = deviceErrors.keySet().iterator(); deviceIdIter.hasNext();) {
        List errors = (List) deviceErrors.get(deviceIdIter.next());
    
        for (Iterator errorIter = errors.iterator(); errorIter.hasNext();) {
          buf.append((String) errorIter.next() + "\n");
        }
      }
    }
    
    return buf.toString();
  }
  
  private void saveDeviceErrors(String deviceId, List errors) {
    if (deviceErrors == null) {
      deviceErrors = new HashMap();
    }
    
    deviceErrors.put(deviceId, errors);
  }

  private void reset() {
    if (deviceErrors != null) {
      deviceErrors.clear();
    }
    
    devicesConnected = 0;
  }

  public static class DeviceConnecterException extends Exception {
    private final DeviceConnecter outer;
    
    /** Constructor; initializes with given informational String */
    public DeviceConnecterException(DeviceConnecter outer, String info) {
      super(info);
      this.outer = outer;
    }
  }
}
