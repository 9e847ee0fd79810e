/* Stand-in for the host's firmware target of a device (target 0: the main firmware). */
package net.embr.fw.application;

public class FirmwareTarget {
	private String deviceType;
	private byte[] image;
	private int version;
	private boolean needsUpdate;

	public FirmwareTarget(String deviceType) {
		this.deviceType = deviceType;
	}

	/** The stand-in keeps no description. */
	public void setDescription(String description) {
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setNeedsUpdate(boolean needsUpdate) {
		this.needsUpdate = needsUpdate;
	}

	/** 0 when no version was set. */
	public int getVersion() {
		return version;
	}

	public byte[] getImage() {
		return image;
	}

	public boolean needsUpdate() {
		return needsUpdate;
	}
}
