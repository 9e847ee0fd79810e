package com.pelviza.dms.alarms;

/**
 * Device alarm with trigger mode rssi (sent as the low RSSI trap).
 */
public class RssiAlarm extends DeviceInitiatedAlarm
{
	private String period;
	private String rssi;

	public RssiAlarm(String period, String rssi, int alarmIndex, boolean enabled)
	{
		super(alarmIndex, enabled);
		this.period = period;
		this.rssi = rssi;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return "Low RSSI device alarm";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		// Index line first, then period and threshold, with empty values left out. Index 1 and
		// rssi "-90" alone give "\nDevice Alarm Index: 1\nRSSI Threshold: -90".
		StringBuffer buf = new StringBuffer(super.getDetails());
		appendDetail(buf, "Period", period);
		appendDetail(buf, "RSSI Threshold", rssi);
		return buf.toString();
	}
}
