package com.pelviza.dms.alarms;

/**
 * Told when all the actions of an {@link AlarmTask} have run.
 */
public interface AlarmTaskListener
{
	/**
	 * Receives the task once all its actions have run.
	 */
	public void taskCompleted(AlarmTask task);
}
