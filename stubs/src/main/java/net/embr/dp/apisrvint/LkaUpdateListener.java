/* Stand-in for the host's listener of last-known-address reports from devices. */
package net.embr.dp.apisrvint;

import net.embr.dp.api.Session;

public interface LkaUpdateListener {
	public void lkaConnection(Session session);

	public void lkaUpdate(Session session, String networkAddr);
}
