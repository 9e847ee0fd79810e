/* Stand-in for the host's LKA extension ("LkaManager"): the listeners of address reports. */
package net.embr.dp.apisrvint;

import java.util.ArrayList;
import java.util.List;

public class LkaManager {
	private List listeners = new ArrayList();

	public synchronized void addListener(LkaUpdateListener listener) {
		listeners.add(listener);
	}

	/** Host use: a copy of the listeners. */
	public synchronized List getListeners() {
		return new ArrayList(listeners);
	}
}
