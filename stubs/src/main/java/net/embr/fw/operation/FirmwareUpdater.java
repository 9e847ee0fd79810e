/*
 * Stand-in for the host's firmware update state: hands the image of the session's target 0 to
 * the device and records the version installed.
 */
package net.embr.fw.operation;

import net.embr.fw.application.FirmwareLoader;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.FirmwareTarget;
import net.embr.stub.Host;

public class FirmwareUpdater {
	private StateMachine machine;

	public FirmwareUpdater(StateMachine machine) {
		this.machine = machine;
	}

	/** Nothing happens unless the target needs an update and holds an image. */
	public void process() {
		FirmwareLoader loader = FirmwareManager.loaderOf(machine.getSession());
		FirmwareTarget target = loader == null ? null : loader.getTarget(0);
		if (target != null && target.needsUpdate() && target.getImage() != null) {
			Host.get().installFirmware(machine.getSession(), target.getImage(), target.getVersion());
			target.setNeedsUpdate(false);
		}
	}
}
