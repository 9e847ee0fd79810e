/* Stand-in for the host's firmware loader of one session: its firmware targets. */
package net.embr.fw.application;

public class FirmwareLoader {
	private FirmwareTarget target;

	public FirmwareLoader(String deviceType) {
		target = new FirmwareTarget(deviceType);
	}

	/** Only target 0 exists; others give null. */
	public FirmwareTarget getTarget(int index) {
		return index == 0 ? target : null;
	}
}
