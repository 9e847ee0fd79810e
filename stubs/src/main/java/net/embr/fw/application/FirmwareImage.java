/* Stand-in for the host's record of one stored firmware image. */
package net.embr.fw.application;

public class FirmwareImage {
	private int target;
	private int version;
	private long dateInstalled;

	public FirmwareImage(int target, int version, long dateInstalled) {
		this.target = target;
		this.version = version;
		this.dateInstalled = dateInstalled;
	}

	public int getTarget() {
		return target;
	}

	public int getVersion() {
		return version;
	}

	public long getDateInstalled() {
		return dateInstalled;
	}
}
