/* Stand-in for the host's monitor action, run with a value received for a data point. */
package net.embr.monitor;

import net.embr.dp.api.Context;
import net.embr.monitor.datapoint.DataPoint;

public interface MonitorAction {
	public void execute(Context context, DataPoint dp, Object value);
}
