/* Stand-in for the host's device monitor: data points of devices and actions on their values. */
package net.embr.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Context;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.stub.Host;

public class Monitor {
	private String name;
	private MonitorListener listener;
	private HashMap actions = new HashMap();

	public Monitor(String name) {
		this.name = name;
		synchronized (Host.get()) {
			Host.get().monitors.add(this);
		}
	}

	public void setListener(MonitorListener listener) {
		this.listener = listener;
	}

	/** Gives the listener the data points the host knows for the context's device. */
	public void execute(Context context) {
		if (listener == null) {
			return;
		}
		List points = new ArrayList();
		Iterator iter = Host.get().dataPoints.iterator();
		while (iter.hasNext()) {
			points.add(new DataPoint(context.getIdentifier().toString(), (String) iter.next()));
		}
		listener.deviceDataPoints(context, points);
	}

	/** Registers action under the data point name (replacing one there); flags are not used. */
	public synchronized void addAction(String name, MonitorAction action, int flags) {
		actions.put(name, action);
	}

	/** Host use: a value arrived; returns what happened. */
	public String received(Context context, DataPoint dp, Object value) {
		MonitorAction action;
		synchronized (this) {
			action = (MonitorAction) actions.get(dp.getName());
		}
		if (listener == null || !listener.receivedValue(context, dp, value)) {
			return name + ": value refused";
		}
		if (action == null) {
			return name + ": no action";
		}
		action.execute(context, dp, value);
		return name + ": action ran";
	}
}
