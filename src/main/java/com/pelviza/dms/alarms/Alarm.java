package com.pelviza.dms.alarms;

import java.util.Collection;

/**
 * An alarm configured on a device, with the {@link AlarmAction}s to run when it fires.
 */
public interface Alarm
{
	public void addAction(AlarmAction action);

	/**
	 * @return the {@link AlarmAction}s in the order they were added (empty when there are none)
	 */
	public Collection getActions();

	/**
	 * UndefinedAlarm and UndefinedDeviceAlarm always answer true here.
	 */
	public boolean isEnabled();

	/**
	 * @return short text naming the alarm, used as the default e-mail subject
	 */
	public String getDescription();

	/**
	 * @return the alarm's settings as text lines, each starting with a newline, appended to an
	 *         e-mail body when details are requested
	 */
	public String getDetails();
}
