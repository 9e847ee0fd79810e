/* Stand-in for the host's monitor listener: a device's data points and the values received. */
package net.embr.monitor;

import java.util.List;

import net.embr.dp.api.Context;
import net.embr.monitor.datapoint.DataPoint;

public interface MonitorListener {
	/** dataPoints: List of DataPoint. */
	public void deviceDataPoints(Context context, List dataPoints);

	/** True lets the action registered under the data point's name run. */
	public boolean receivedValue(Context context, DataPoint dp, Object value);
}
