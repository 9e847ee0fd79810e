/* Stand-in for the host's device data interface connector of a session ("connector_ddi"). */
package net.embr.dp.ddi;

import net.embr.dp.api.Session;

public class DDI {
	private Session session;

	public DDI(Session session) {
		this.session = session;
	}

	/** The device's data interface; in the stand-in, the session itself. */
	public Object getDeviceDI() {
		return session;
	}
}
