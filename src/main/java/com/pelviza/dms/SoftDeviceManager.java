package com.pelviza.dms;

import com.pelviza.config.core.RCIv2DeviceMgrServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.RelationshipManager;
import net.embr.util.PropertiesManager;

/**
 * Holds one SoftDevice a device that the host manages, with its data stored in the folder that the
 * setting names (one file a device), and reads the devices' server properties from the host.
 */
public class SoftDeviceManager {
  /**
   * Setting key for the device data folder. When it is unset the folder is run/softdevices,
   * relative to the working directory.
   */
  private static final String CACHE_DIR = "devmgmtservices.softdevice.cache.dir";

  private static SoftDeviceManager instance = null;
  private File cacheDir;
  /** Maps device id to its SoftDevice. */
  private HashMap softDevices = new HashMap();

  private SoftDeviceManager() {
    cacheDir = new File(PropertiesManager.getInstance().getProperty(CACHE_DIR, "run/softdevices"));
  }

  /**
   * Creates the manager and loads the soft devices whose data was stored.
   */
  public static void initialize() {
    SoftDeviceManager manager = getInstance();
    // listFiles returns null when the folder is missing or unreadable. The loop condition then
    // loads nothing.
    File[] files = manager.cacheDir.listFiles();

    for (int i = 0; files != null && i < files.length; i++) {
      String name = files[i].getName();

      if (name.endsWith(".xml")) {
        // The device id is the file name minus ".xml", so "abc.xml" gives "abc". These ids are not
        // checked against the host here.
        manager.getOrCreate(name.substring(0, name.length() - ".xml".length()));
      }
    }
  }

  /**
   * Synchronized so that concurrent first calls still make only one instance.
   */
  public static synchronized SoftDeviceManager getInstance() {
    if (instance == null) {
      instance = new SoftDeviceManager();
    }

    return instance;
  }

  /**
   * @throws DeviceNotProvisionedException when the host does not manage the device
   */
  public SoftDevice getSoftDevice(String id) throws DeviceNotProvisionedException {
    // The check runs on every call, so a cached device is refused once the host no longer manages
    // it.
    if (!new RelationshipManager().isProvisioned(new DeviceIdentifier(id))) {
      throw new DeviceNotProvisionedException(id);
    }

    return getOrCreate(id);
  }

  /**
   * Synchronized so that two callers for the same id share one SoftDevice.
   */
  private synchronized SoftDevice getOrCreate(String id) {
    SoftDevice softDevice = (SoftDevice) softDevices.get(id);

    if (softDevice == null) {
      softDevice = new SoftDevice(id, new File(cacheDir, id + ".xml"));
      softDevices.put(id, softDevice);
    }

    return softDevice;
  }

  /**
   * The properties of every device that the host manages.
   */
  public HashMap getProperties() {
    List all = new ArrayList();
    // The single "*" entry asks for the offerings of every managed device.
    all.add("*");
    List ids = new ArrayList();

    Iterator iter = RCIv2DeviceMgrServer.getManagedDeviceOfferings(all).iterator();
    while (iter.hasNext()) {
      ids.add(((ManagedDeviceOffering) iter.next()).getDeviceID());
    }

    return getProperties(ids);
  }

  /**
   * Maps device id to SoftDeviceProperties: the server properties deviceTypeName, hostName,
   * lastKnownAddress and restriction ("1" restricted, "0" not) as the host holds them. A device
   * the host does not know is left out.
   */
  public HashMap getProperties(List ids) {
    HashMap properties = new HashMap();
    // One RelationshipManager serves all the ids.
    RelationshipManager rm = new RelationshipManager();

    for (Iterator iter = ids.iterator(); iter.hasNext();) {
      String id = (String) iter.next();

      // A failure for one id drops only that id and the loop goes on. The put comes last, so a
      // half-filled entry is never added.
      try {
        DeviceIdentifier did = new DeviceIdentifier(id);
        SoftDeviceProperties deviceProps = new SoftDeviceProperties();
        deviceProps.setProperty("deviceTypeName", rm.getDeviceType(did));
        deviceProps.setProperty("hostName", rm.getHostName(did));
        deviceProps.setProperty("lastKnownAddress", rm.getLastKnownAddress(did));
        deviceProps.setProperty("restriction", rm.isRestricted(did) ? "1" : "0");
        properties.put(id, deviceProps);
      } catch (Exception e) {
        // Unknown to the host: no properties.
      }
    }

    return properties;
  }
}
