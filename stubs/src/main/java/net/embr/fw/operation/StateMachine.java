/* Stand-in for the host's firmware operation state machine of one session. */
package net.embr.fw.operation;

import net.embr.dp.api.Session;

public class StateMachine {
	private Session session;
	private FirmwareUpdater state;

	public StateMachine(Session session, Displayer displayer) {
		this.session = session;
	}

	public void setState(FirmwareUpdater state) {
		this.state = state;
	}

	/** Runs the current state. */
	public void process() {
		if (state != null) {
			state.process();
		}
	}

	public Session getSession() {
		return session;
	}
}
