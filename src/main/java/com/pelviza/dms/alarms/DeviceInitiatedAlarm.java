package com.pelviza.dms.alarms;

/**
 * An alarm that the device raises itself: one of its gpio_alarm entries, identified by the alarm
 * index (0 is the first), which the AlarmState&lt;n&gt; data point of the device reports.
 */
public abstract class DeviceInitiatedAlarm extends BaseAlarmImpl
{
	private int alarmIndex;

	public DeviceInitiatedAlarm(int alarmIndex, boolean enabled)
	{
		super(enabled);
		this.alarmIndex = alarmIndex;
	}

	public int getAlarmIndex()
	{
		return alarmIndex;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		StringBuffer buf = new StringBuffer();
		// Each line starts with a newline, as Alarm.getDetails requires. Subclasses append their
		// lines after this one.
		buf.append("\nDevice Alarm Index: ");
		buf.append(alarmIndex);
		return buf.toString();
	}

	/**
	 * Appends "\nlabel: value" to buf; a missing or empty value adds nothing.
	 */
	protected static void appendDetail(StringBuffer buf, String label, String value)
	{
		// For example, label "Period" with value "10" adds "\nPeriod: 10".
		if (value == null || value.length() == 0)
			return;
		buf.append("\n");
		buf.append(label);
		buf.append(": ");
		buf.append(value);
	}
}
