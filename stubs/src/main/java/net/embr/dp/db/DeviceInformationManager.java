/* Stand-in for the host's device information: connection state, redirects, session records. */
package net.embr.dp.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Session;
import net.embr.stub.Host;

public class DeviceInformationManager {
	private static DeviceInformationManager instance = new DeviceInformationManager();

	public static DeviceInformationManager getInstance() {
		return instance;
	}

	public boolean isConnected(String deviceId) {
		return Host.get().session(deviceId) != null;
	}

	/** Tells the device to go to the server at url; this ends its session. */
	public void redirect(String deviceId, String url) {
		Session session = Host.get().session(deviceId);
		if (session != null) {
			session.log("Redirected to " + url, null);
			Host.get().endSession(session, "redirected to " + url);
		}
	}

	/** SessionRecords of the device, oldest first. */
	public List getSessions(String deviceId) {
		synchronized (Host.get()) {
			List list = (List) Host.get().sessionRecords.get(deviceId);
			return list == null ? new ArrayList() : new ArrayList(list);
		}
	}

	public SessionRecord getSession(long id) {
		synchronized (Host.get()) {
			Iterator lists = Host.get().sessionRecords.values().iterator();
			while (lists.hasNext()) {
				Iterator iter = ((List) lists.next()).iterator();
				while (iter.hasNext()) {
					SessionRecord rec = (SessionRecord) iter.next();
					if (rec.getId() == id) {
						return rec;
					}
				}
			}
			return null;
		}
	}

	/** The open record of the device, or null. */
	public SessionRecord getCurrentSession(String deviceId) {
		Session session = Host.get().session(deviceId);
		return session == null ? null : session.getRecord();
	}
}
