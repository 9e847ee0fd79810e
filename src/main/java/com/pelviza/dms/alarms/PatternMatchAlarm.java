package com.pelviza.dms.alarms;

/**
 * Device alarm with trigger mode pattern_match (sent as the serial data pattern trap).
 */
public class PatternMatchAlarm extends DeviceInitiatedAlarm
{
	private String port;
	private String matchString;

	public PatternMatchAlarm(String port, String matchString, int alarmIndex, boolean enabled)
	{
		super(alarmIndex, enabled);
		this.port = port;
		this.matchString = matchString;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return "Serial data pattern match device alarm";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		// Index line first, then port and match string, with empty values left out. Index 0, port
		// "1" and match "ERR" give "\nDevice Alarm Index: 0\nSerial Port: 1\nMatch String: ERR".
		StringBuffer buf = new StringBuffer(super.getDetails());
		appendDetail(buf, "Serial Port", port);
		appendDetail(buf, "Match String", matchString);
		return buf.toString();
	}
}
