/*
 * Keeps a process-wide cache of active physical device adapters keyed by IMEI and ties it to
 * device connect and disconnect events. An adapter enters the cache only in
 * handleDeviceConnection, which also reconciles cached device data with the firmware version and
 * starts pending operations; handleDeviceDisconnection and deletePhysicalDeviceAdapter deactivate
 * and drop it. getPhysicalDeviceAdapter serves callers from the cache, falling back to AicManager
 * to connect the device and validating the adapter before returning it.
 */
package com.pelviza.dms;

import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.aic.AicManager;

import java.util.HashMap;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.VersionHelper;

public class PhysicalDeviceAdapterManager {
  // Singleton
  private static PhysicalDeviceAdapterManager instance = null;
  private HashMap activePdaCache;

  private PhysicalDeviceAdapterManager() {
    activePdaCache = new HashMap();
  }

  /**
   * Lazily created.
   */
  public static synchronized PhysicalDeviceAdapterManager getInstance() {
    if (instance == null) {
      instance = new PhysicalDeviceAdapterManager();
    }
    
    return instance;
  }

  public void createPhysicalDeviceAdapter(String imei, String imeiKey, String deviceId)
      throws DeviceAlreadyProvisionedException {
    // Provisioning through the factory does not touch the cache; the adapter is cached when the
    // device connects.
    PhysicalDeviceAdapterFactory.create(imei, imeiKey, deviceId);
  }

  public void deletePhysicalDeviceAdapter(String imei) throws DeviceNotProvisionedException {
    PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache.get(imei);
    
    if (pda != null) {
      pda.deactivate();
      activePdaCache.remove(imei);
    }
    
    // The factory delete runs even when no adapter is cached, so a device that is not connected
    // can still be deleted.
    PhysicalDeviceAdapterFactory.delete(imei);
  }

  public PhysicalDeviceAdapter getPhysicalDeviceAdapter(String imei)
      throws DeviceNotConnectedException {
    PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache.get(imei);

    if (pda == null) {
      // Device is not currently connected. Ask the AicManager
      // to connect it.
      if (AicManager.autoConnect(imei, this)) {
        // The cache is read again after a successful autoConnect; if the adapter is still absent
        // the device is reported as not connected.
        pda = (PhysicalDeviceAdapter) activePdaCache.get(imei);
      }
      
      if (pda == null) {
        throw new DeviceNotConnectedException(imei);
      }
    }
    
    // Verify we're connected.
    try {
      pda.validate();
    } catch (DeviceNotConnectedException e) {
      // A not-connected failure passes through unchanged; any other validation failure is logged
      // and wrapped with the IMEI.
      throw e;
    } catch (Exception e) {
      SystemLog.log(e);
      throw new DeviceNotConnectedException(imei, e);
    }

    return pda;
  }

  public void handleDeviceConnection(String imei) {
    // If the adapter is already cached, reactivate it
    PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache.get(imei);
    if (pda != null) {
      pda.reactivate();
    } else {
      try {
        pda = PhysicalDeviceAdapterFactory.activate(imei);
        activePdaCache.put(imei, pda);
      } catch (DeviceNotProvisionedException e) {
        // Log unauthorized device (not provisioned), and ignore it.
        SystemLog.log("UnauthorizedDeviceConnection", e);
        // Returning here skips the firmware check and pending operations for a device that is not
        // provisioned.
        return;
      }
    }

    try {
      SoftDevice softDevice = SoftDeviceManager.getInstance().getSoftDevice(imei);
      
      // If the PDA firmware version is different from the Intercept's firmware version,
      // invalidate the cached device data.
      ServerInfo serverInfo = ServerInfo.getInstance();
      DeviceMember deviceMember = new DeviceMember(imei);
      int interceptDevicefirmwareVersion = serverInfo.getDeviceManager().getDeviceFirmware(deviceMember, 0)
          .getVersion();
      String pdaFirmwareVersion = softDevice.getDeviceFirmwareVersion();
      // A null firmware version skips the check; otherwise the parsed version is compared with the
      // number the device manager returns, and any difference invalidates the cached data.
      if ((pdaFirmwareVersion != null) && (VersionHelper.parseVersion(pdaFirmwareVersion) != interceptDevicefirmwareVersion)) {
        softDevice.invalidateCachedDeviceData(true);
      }
      
      // Execute any pending operations
      softDevice.doPendingOperationsAysynchronously();
    } catch (Exception e) {
      SystemLog.log("DeviceConnectionFailure-doPendingOperations", e);
    }
  }

  public void handleDeviceDisconnection(String imei) {
    // If the adapter is cached, deactivate it and drop it from the cache
    PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache.get(imei);
    
    if (pda != null) {
      pda.deactivate();
      activePdaCache.remove(imei);
    }
  }
}
