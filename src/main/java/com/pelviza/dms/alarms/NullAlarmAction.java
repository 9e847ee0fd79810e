package com.pelviza.dms.alarms;

/**
 * The action of type none: it does nothing.
 */
public class NullAlarmAction implements AlarmAction
{
	/**
	 * Lets an alarm of action type none hold an action like any other.
	 */
	public void execute()
	{
		// nothing to do
	}
}
