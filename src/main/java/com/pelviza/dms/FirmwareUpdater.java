/*
 * Pushes EOS firmware to connected devices through the firmware manager extension. The public
 * updateEOS overloads accept a version string, a version number, a byte image or an image stream,
 * validate their input, and funnel into the private per-list and per-device methods; a caller's
 * image is used directly, otherwise the image for the requested version is fetched from the
 * database. A list request first requires every device to have a session and the same device type,
 * then updates each device, logging and skipping failures, and returns how many succeeded.
 * Sessions come from the server named by Startup, with AicManager asked to connect devices that
 * have none.
 */
package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.main.Startup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.ddi.DDI;
import net.embr.fw.application.FirmwareFromDatabase;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.FirmwareTarget;
import net.embr.fw.application.ImageUnavailableException;
import net.embr.fw.application.VersionHelper;
import net.embr.fw.operation.Displayer;
import net.embr.fw.operation.StateMachine;
import net.embr.util.log.Log;

public class FirmwareUpdater {
  public FirmwareManager fm = null;
  /**
   * Index of the target requested from the firmware loader for every update.
   */
  public static final int EOS_TARGET = 0;
  
  public FirmwareUpdater() {
    fm = getFirmwareManager();
  }

  public void updateEOS(String deviceId, String version) throws FirmwareUpdateException {
    assertVersion(version);
    // The string is only checked for null or blank here; the parsed number is then checked to be
    // positive by the int overload.
    updateEOS(deviceId, VersionHelper.parseVersion(version));
  }

  public void updateEOS(String deviceId, int version) throws FirmwareUpdateException {
    assertVersion(version);
    assertFirmwareManager(fm);
    // A single device is updated directly, so its failures propagate to the caller instead of
    // being logged and counted.
    updateEOS(deviceId, version, null);
  }

  public int updateEOS(List deviceList, String version) throws FirmwareUpdateException {
    assertVersion(version);
    return updateEOS(deviceList, VersionHelper.parseVersion(version), null);
  }

  public int updateEOS(List deviceList, byte[] image) throws FirmwareUpdateException {
    assertImage(image);
    // The -1 version goes unread: with a non-null image the per-device method skips the database
    // lookup.
    return updateEOS(deviceList, -1, image);
  }

  public int updateEOS(List deviceList, InputStream imageStream) throws FirmwareUpdateException {
    assertStream(imageStream);
    
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] imageChunk = new byte[1024];
      int read;
      
      do {
        // Chunks of up to 1024 bytes are copied until read reports end of stream, building the
        // whole image in memory before any device is touched.
        read = imageStream.read(imageChunk);
        if (read > 0) {
          byteArrayOutputStream.write(imageChunk, 0, read);
        }
      } while (read > 0);
      
      return updateEOS(deviceList, -1, byteArrayOutputStream.toByteArray());
    } catch (IOException e) {
      throw new FirmwareUpdateException(e.getMessage());
    }
  }

  private int updateEOS(List deviceList, int version, byte[] image) throws FirmwareUpdateException {
    int updateCount = 0;
    
    assertDeviceList(deviceList);
    assertFirmwareManager(fm);
    // Runs before any device is updated, so one unconnected device or a mixed device type rejects
    // the whole request with nothing updated.
    assertSessionState(deviceList);
    
    Iterator iter = deviceList.iterator();
    while (iter.hasNext()) {
      try {
        updateEOS((String) iter.next(), version, image);
        // Counted only when the per-device update returns without throwing; a failed device is
        // logged and the loop moves on to the next one.
        updateCount++;
      } catch (FirmwareUpdateException e) {
        Log.log(this, "Update firmware failure: " +  e.getMessage() + ".",
            4, 512);
        
        // An unavailable image applies to the remaining devices as well,
        // since all devices in the request share the same device type.
        if (e.isErrorCode(100)) {
          break;
        }
      }
    }
    
    return updateCount;
  }

  private void updateEOS(String deviceId, int version, byte[] image) throws FirmwareUpdateException {
    if (deviceId == null || "".equals(deviceId)) {
      throw new FirmwareUpdateException("Invalid device ID");
    }
    
    // May trigger an automatic connection; null means the server or the session could not be
    // found.
    Session session = getSession(deviceId);
    
    if (session == null) {
      throw new FirmwareUpdateException("Device not connected");
    }

    FirmwareTarget eosTarget = fm.getLoader(session).getTarget(EOS_TARGET);

    eosTarget.setDescription("On demand EOS firmware update");

    // A caller-supplied image takes precedence; otherwise the target's version is set before the
    // lookup, since the database image is chosen from the target.
    if (image != null) {
      eosTarget.setImage(image);
    } else {
      FirmwareFromDatabase fwdb = new FirmwareFromDatabase();
      eosTarget.setVersion(version);
      try {
        eosTarget.setImage(fwdb.getImageFor(eosTarget));
      } catch (ImageUnavailableException iue) {
        FirmwareUpdateException fwe = new FirmwareUpdateException("Firmware version " + 
            VersionHelper.formatVersion(version) + " unavailable for " + "device type " + eosTarget.getDeviceType());
        // The list loop checks for this code and stops on it.
        fwe.setErrorCode(100);
        throw fwe;
      }
    }

    eosTarget.setNeedsUpdate(true);
    StateMachine machine = new StateMachine(session,
        createDisplayer(session));
    // The update state must be set before process runs the machine; the session's DDI connector
    // supplies the displayer.
    machine.setState(new net.embr.fw.operation.FirmwareUpdater(machine));
    machine.process();
  }

  
  private Session getSession(String deviceId) {
    // The server is looked up by the name Startup reports; without it no session is available and
    // the caller reports the device as not connected.
    Server server = getServerInfo().getServer(Startup.getName());
    
    if (server == null) {
      return null;
    } else {
      Session session = server.getSession(deviceId);
      
      if (session == null) {
        // Device is not currently connected. Ask the AicManager
        // to connect it.
        if (AicManager.autoConnect(deviceId, this)) {
          session = server.getSession(deviceId);
        }
      }
      
      return session;
    }
  }

  private ServerInfo getServerInfo() {
    return ServerInfo.getInstance();
  }
  
  private FirmwareManager getFirmwareManager() {
    // The update paths guard against a null result with assertFirmwareManager.
    return (FirmwareManager) getServerInfo().getExtension("FirmwareManager");
  }

  private Displayer createDisplayer(Session session) {
    DDI ddi = (DDI) session.getConnector("connector_ddi");
    return new Displayer(ddi.getDeviceDI());
  }

  private void assertDeviceList(List deviceList) throws FirmwareUpdateException {
    if (deviceList == null) {
      throw new FirmwareUpdateException("Null device list");
    } else {
      if (deviceList.isEmpty()) {
        throw new FirmwareUpdateException("Empty devie list");
      }
    }
  }
  
  private void assertFirmwareManager(FirmwareManager firmwareManager) throws FirmwareUpdateException {
    if (firmwareManager == null) {
      throw new FirmwareUpdateException("Firmware manager extension is not available");
    }
  }

  // All of the devices in a given firmware update request must be connected
  // and share the same device type.
  private void assertSessionState(List deviceIds) throws FirmwareUpdateException {
    // Each type is compared with the first device's; for example types A, A, B fail on the third
    // device, and getDeviceType throws first for any device without a session.
    String prevDeviceType = null;
    
    Iterator iter = deviceIds.iterator();
    while (iter.hasNext()) {
      String deviceId = (String) iter.next();
      
      if (prevDeviceType == null) {
        prevDeviceType = getDeviceType(deviceId);
      } else {
        if (!prevDeviceType.equals(getDeviceType(deviceId))) {
          throw new FirmwareUpdateException("Request specifies dissimilar device types");
        }
      }
    }
  }

  private String getDeviceType(String deviceId) throws FirmwareUpdateException {
    Session session = getSession(deviceId);
    
    if (session == null) {
      throw new FirmwareUpdateException("Device " + deviceId + " not connected");
    }
    
    return session.getDeviceType();
  }

  private void assertVersion(int version) throws FirmwareUpdateException {
    if (version <= 0) {
      throw new FirmwareUpdateException("Version " + version + " invalid");
    }
  }

  private void assertVersion(String version) throws FirmwareUpdateException {
    if (version == null || "".equals(version)) {
      throw new FirmwareUpdateException("Null or blank version");
    }
  }
  
  private void assertImage(byte[] image) throws FirmwareUpdateException {
    if (image == null) {
      throw new FirmwareUpdateException("Null firmware image");
    } else {
      if (image.length <= 0) {
        throw new FirmwareUpdateException("Firmware image size of " + image.length + " invalid");
      }
    }
  }

  private void assertStream(InputStream imageStream) throws FirmwareUpdateException {
    if (imageStream == null) {
      throw new FirmwareUpdateException("Null firmware image stream");
    } else {
      try {
        // A stream reporting no available bytes is rejected, even if more data would arrive on a
        // later read.
        if (imageStream.available() <= 0) {
          throw new FirmwareUpdateException("Firmware stream size of " + imageStream.available() + " invalid");
        }
      } catch (IOException e) {
        throw new FirmwareUpdateException(e.getMessage());
      }
    }
  }
}
