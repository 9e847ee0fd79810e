package com.pelviza.dms.alarms;

/**
 * Device alarm whose gpio_alarm entry is missing or has an unknown or empty trigger mode; it
 * counts as enabled (a disabled one is not created when only enabled alarms are asked for).
 */
public class UndefinedDeviceAlarm extends DeviceInitiatedAlarm
{
	private String triggerMode;

	public UndefinedDeviceAlarm(String triggerMode, int alarmIndex)
	{
		// Always enabled.
		super(alarmIndex, true);
		this.triggerMode = triggerMode;
	}

	public UndefinedDeviceAlarm(int alarmIndex)
	{
		// With no trigger mode, the details hold only the index line, because appendDetail skips
		// null.
		this(null, alarmIndex);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return "Undefined device alarm";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		StringBuffer buf = new StringBuffer(super.getDetails());
		appendDetail(buf, "Trigger Mode", triggerMode);
		return buf.toString();
	}
}
