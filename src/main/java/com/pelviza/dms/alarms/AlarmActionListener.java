package com.pelviza.dms.alarms;

/**
 * Told when an {@link AlarmAction} (a {@link ReconnectAction}) has been executed.
 */
public interface AlarmActionListener
{
	/**
	 * Receives the action that has just been executed.
	 */
	public void actionCompleted(AlarmAction action);
}
