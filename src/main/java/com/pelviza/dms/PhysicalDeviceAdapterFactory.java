package com.pelviza.dms;

import com.pelviza.config.util.SystemLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.embr.util.PropertiesManager;

/**
 * Keeps the provisioning records (IMEI -> IMEI key and device id) in the file that the setting
 * names, one "IMEI=IMEI key,device id" line a device; the file is read again on every call.
 */
public class PhysicalDeviceAdapterFactory {
  private static final String PROVISIONING_FILE = "devmgmtservices.provisioning.file";

  public static synchronized void create(String imei, String imeiKey, String deviceId)
      throws DeviceAlreadyProvisionedException {
    // Each change reads the whole file, edits it and writes it all back. Synchronized keeps two
    // calls in this process from losing each other's change.
    Properties records = load();

    if (records.containsKey(imei)) {
      throw new DeviceAlreadyProvisionedException(imei);
    }

    // For example, IMEI key "k1" and device id "d7" give the value "k1,d7".
    records.setProperty(imei, imeiKey + "," + deviceId);
    store(records);
  }

  public static synchronized void delete(String imei) throws DeviceNotProvisionedException {
    Properties records = load();

    if (records.remove(imei) == null) {
      throw new DeviceNotProvisionedException(imei);
    }

    store(records);
  }

  /**
   * Gives a new, active adapter for the device that the IMEI's record names.
   */
  public static synchronized PhysicalDeviceAdapter activate(String imei)
      throws DeviceNotProvisionedException {
    String record = load().getProperty(imei);

    if (record == null) {
      throw new DeviceNotProvisionedException(imei);
    }

    // The device id follows the last comma, so an IMEI key may hold commas.
    return new PhysicalDeviceAdapter(record.substring(record.lastIndexOf(',') + 1).trim());
  }

  private static File getFile() {
    // The relative default path is resolved against the working directory.
    return new File(PropertiesManager.getInstance().getProperty(PROVISIONING_FILE,
        "stubs/provisioning.properties"));
  }

  /**
   * A missing or unreadable file gives no records.
   */
  private static Properties load() {
    Properties records = new Properties();

    try {
      InputStream in = new FileInputStream(getFile());

      try {
        records.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // A failed read is only logged and gives an empty set; a following store writes back just
      // what that set then holds.
      SystemLog.log("ProvisioningFileNotRead", e);
    }

    return records;
  }

  private static void store(Properties records) {
    try {
      OutputStream out = new FileOutputStream(getFile());

      try {
        records.store(out, "Provisioning records: IMEI=IMEI key,device id");
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // A failed write is only logged; the caller is not told and the in-memory change is dropped.
      SystemLog.log("ProvisioningFileNotWritten", e);
    }
  }
}
