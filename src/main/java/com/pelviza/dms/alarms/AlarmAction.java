package com.pelviza.dms.alarms;

/**
 * One thing to do when an alarm fires (send a mail, send a trap, ...).
 */
public interface AlarmAction
{
	/**
	 * Carries out the action; a failure is logged, not thrown, since actions run in the
	 * {@link AlarmsManager} timer thread.
	 */
	public void execute();
}
