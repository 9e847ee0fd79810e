package com.pelviza.dms.alarms;

/**
 * Device alarm with trigger mode cell_data (sent as the excessive cellular data trap).
 */
public class CellDataAlarm extends DeviceInitiatedAlarm
{
	private String period;
	private String cellDataType;
	private String threshold;

	public CellDataAlarm(String period, String cellDataType, String threshold, int alarmIndex, 
			boolean enabled)
	{
		super(alarmIndex, enabled);
		this.period = period;
		this.cellDataType = cellDataType;
		this.threshold = threshold;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return "Excessive cellular data device alarm";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		// Details start with the base index line, then period, type and threshold. A null or empty
		// value is left out, so period "10" alone gives "\nDevice Alarm Index: 2\nPeriod: 10" for
		// index 2.
		StringBuffer buf = new StringBuffer(super.getDetails());
		appendDetail(buf, "Period", period);
		appendDetail(buf, "Cellular Data Type", cellDataType);
		appendDetail(buf, "Cellular Data Threshold", threshold);
		return buf.toString();
	}
}
