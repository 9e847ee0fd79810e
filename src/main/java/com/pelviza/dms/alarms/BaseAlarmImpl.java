package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds the enabled state and the actions of an alarm; subclasses give the description and the
 * details.
 */
public abstract class BaseAlarmImpl implements Alarm
{
	private boolean enabled;
	/**
	 * Kept in the order added; duplicates are kept.
	 */
	private ArrayList actions = new ArrayList();

	public BaseAlarmImpl(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void addAction(AlarmAction action)
	{
		actions.add(action);
	}

	public Collection getActions()
	{
		// Returns the live list, not a copy, so changes by a caller change the alarm's actions.
		return actions;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
