/*
 * Stand-in for the host's firmware image store: files <firmware dir>/<device type>/<a.b.c.d>.bin
 * under stubs/.
 */
package net.embr.fw.application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.embr.stub.Host;

public class FirmwareFromDatabase {

	/** The image for the target's device type and version. */
	public byte[] getImageFor(FirmwareTarget target) throws ImageUnavailableException {
		File file = new File(new File(Host.get().firmwareDir, target.getDeviceType()),
				VersionHelper.formatVersion(target.getVersion()) + ".bin");
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new ImageUnavailableException("No image " + file);
		}
	}

	/** FirmwareImages (target 0) stored for the device type, lowest version first. */
	public List getImages(String deviceType) {
		TreeMap images = new TreeMap();
		File[] files = new File(Host.get().firmwareDir, deviceType).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			int version = name.endsWith(".bin") ? VersionHelper.parseVersion(name.substring(0, name.length() - 4)) : -1;
			if (version != -1) {
				images.put(new Long(version & 0xffffffffL),
						new FirmwareImage(0, version, files[i].lastModified()));
			}
		}
		return new ArrayList(images.values());
	}
}
