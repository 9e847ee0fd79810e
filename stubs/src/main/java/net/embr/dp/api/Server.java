/* Stand-in for the host's device protocol server: sessions, connection strategies and AIC. */
package net.embr.dp.api;

import java.util.List;

import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.stub.Host;

public class Server {

	/** The device's open session, or null when it is not connected. */
	public Session getSession(String deviceId) {
		return Host.get().session(deviceId);
	}

	public void setNewConnectionStrategy(Strategy strategy) {
		Host.get().newStrategy = strategy;
	}

	public void setLostConnectionStrategy(Strategy strategy) {
		Host.get().lostStrategy = strategy;
	}

	public void setAIC(boolean enabled) {
		Host.get().aic = enabled;
	}

	/**
	 * Opens the session of each DeviceMember on another thread and calls the success or the
	 * failure callback of attrs.
	 */
	public void connect(List deviceMembers, AICConnectionAttributes attrs) {
		Host.get().aicConnect(deviceMembers, attrs);
	}
}
