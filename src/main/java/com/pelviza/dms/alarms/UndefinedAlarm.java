package com.pelviza.dms.alarms;

/**
 * Alarm of an unknown type; it keeps the description it is given, has no details and counts as
 * enabled (a disabled one is not created when only enabled alarms are asked for).
 */
public class UndefinedAlarm extends BaseAlarmImpl
{
	private String description;

	public UndefinedAlarm(String description)
	{
		// Always enabled.
		super(true);
		this.description = description;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return description;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		// Empty, so appending the details to a mail body adds nothing.
		return "";
	}
}
