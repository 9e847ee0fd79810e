/* Stand-in for the host's strategy context of one session. */
package net.embr.stub;

import net.embr.dp.api.Context;
import net.embr.dp.api.Session;
import net.embr.protocol.common.DeviceID;

public class HostContext implements Context {
	private Session session;

	public HostContext(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public Object getIdentifier() {
		return new DeviceID(session.getDeviceIdentifier());
	}
}
