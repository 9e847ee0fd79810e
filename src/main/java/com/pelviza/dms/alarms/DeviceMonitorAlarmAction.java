package com.pelviza.dms.alarms;

import com.pelviza.config.core.RciProtocol;

import net.embr.dp.api.Context;
import net.embr.monitor.MonitorAction;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.util.log.Log;

/**
 * The monitor's action for an AlarmState&lt;n&gt; data point: a value that marks the alarm as
 * raised ("1", "on", "true", "raised", ...) fires device alarm n of the device.
 */
public class DeviceMonitorAlarmAction implements MonitorAction
{
	private static final String DATA_POINT_PREFIX = "AlarmState";
	
	public void execute(Context context, DataPoint dp, Object value)
	{
		// A null value, or one that does not mark the alarm as raised, fires nothing.
		if (value == null || !isRaised(value.toString()))
			return;
		
		int alarmIndex;
		try {
			// The text after the prefix is the index, so "AlarmState3" gives 3. "AlarmStateX" is
			// logged and ignored.
			alarmIndex = Integer.parseInt(dp.getName().substring(DATA_POINT_PREFIX.length()));
		} catch (NumberFormatException e) {
			Log.log(this, "Data point " + dp.getName() + " names no device alarm.", 4, 66);
			return;
		}
		DeviceAlarmsManager.getInstance().fireDeviceAlarm(dp.getDeviceId(), alarmIndex);
	}
	
	/**
	 * A value that RciProtocol reads as on ("1", "on", "true", ...) or "raised" marks the alarm
	 * as raised.
	 */
	private static boolean isRaised(String value)
	{
		// Only the "raised" check trims the value; parseOnOff gets it untrimmed.
		return "raised".equalsIgnoreCase(value.trim()) || RciProtocol.parseOnOff(value);
	}
}
