/*
 * Runs the plug-in's firmware update and provisioning calls against a host booted in this JVM,
 * then prints what comes back. The plug-in's provisioning file and soft-device cache are pointed
 * at temporary locations through system properties, which are set before the host boots. The
 * provisioning sequence creates, re-creates, reads and deletes the same id twice, printing the
 * exceptions the repeated calls throw.
 */
import com.pelviza.dms.DeviceAlreadyProvisionedException;
import com.pelviza.dms.DeviceNotConnectedException;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.FirmwareUpdater;
import com.pelviza.dms.PhysicalDeviceAdapterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.VersionHelper;
import net.embr.stub.HostMain;

/**
 * The plug-in's public calls that nothing in it calls: a firmware update from the host's store
 * (FirmwareUpdater) and the provisioning records (PhysicalDeviceAdapterManager), with the host
 * stand-in booted in this JVM. args[0]: the host settings (default stubs/host.properties).
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // The plug-in writes its provisioning file and soft-device cache: use temporary copies.
    File provisioning = File.createTempFile("provisioning", ".properties");
    copy(new File("stubs/provisioning.properties"), provisioning);
    File cache = File.createTempFile("softdevices", "");
    // The temporary file is deleted so only its unique path is kept; that path becomes the cache
    // directory setting.
    cache.delete();
    System.setProperty("devmgmtservices.provisioning.file", provisioning.getPath());
    System.setProperty("devmgmtservices.softdevice.cache.dir", cache.getPath());

    HostMain host = HostMain.boot(args.length > 0 ? args[0] : "stubs/host.properties");
    try {
      // dev1 is connected through the host console before the update runs on it.
      host.console("connect dev1");
      new FirmwareUpdater().updateEOS("dev1", "1.1.0.0");
      // Reads back the firmware version the host recorded for dev1 at target 0, so the update's
      // effect is visible in the output.
      int version = ServerInfo.getInstance().getDeviceManager()
          .getDeviceFirmware(new DeviceMember("dev1"), 0).getVersion();
      System.out.println("dev1 firmware recorded by the host: " + VersionHelper.formatVersion(version));

      PhysicalDeviceAdapterManager pdam = PhysicalDeviceAdapterManager.getInstance();
      pdam.createPhysicalDeviceAdapter("imei-123", "key", "dev4");
      System.out.println("imei-123 provisioned for dev4");
      try {
        // A second create for the same id is expected to throw DeviceAlreadyProvisionedException.
        pdam.createPhysicalDeviceAdapter("imei-123", "key", "dev4");
      } catch (DeviceAlreadyProvisionedException e) {
        System.out.println("create again: " + e);
      }
      try {
        pdam.getPhysicalDeviceAdapter("imei-123");
      } catch (DeviceNotConnectedException e) {
        System.out.println("get: " + e);
      }
      pdam.deletePhysicalDeviceAdapter("imei-123");
      System.out.println("imei-123 deleted");
      try {
        // The id was just deleted, so this second delete should throw
        // DeviceNotProvisionedException.
        pdam.deletePhysicalDeviceAdapter("imei-123");
      } catch (DeviceNotProvisionedException e) {
        System.out.println("delete again: " + e);
      }
    } finally {
      host.stop();
      provisioning.delete();
    }
  }

  private static void copy(File from, File to) throws Exception {
    InputStream in = new FileInputStream(from);
    OutputStream out = new FileOutputStream(to);
    byte[] buf = new byte[1024];
    int read;
    // read returns -1 at end of stream, which ends the loop.
    while ((read = in.read(buf)) > 0) {
      out.write(buf, 0, read);
    }
    in.close();
    out.close();
  }
}
