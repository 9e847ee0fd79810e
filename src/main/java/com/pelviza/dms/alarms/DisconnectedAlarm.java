/*
 * Holds a disconnected-device alarm's timeout in minutes and whether reconnection should be
 * notified, and renders that timeout as a details line; the enabled flag is handed to the base
 * class.
 */
package com.pelviza.dms.alarms;

public class DisconnectedAlarm extends BaseAlarmImpl
{
	private int timeout = 0;	// in minutes
	private boolean notifyReconnect;
	
	public DisconnectedAlarm(int timeout, boolean notifyReconnect, boolean enabled)
	{
		super(enabled);
		this.timeout = timeout;
		this.notifyReconnect = notifyReconnect;
	}

	public DisconnectedAlarm(String timeout, boolean notifyReconnect, boolean enabled)
	{
		super(enabled);
		// t starts from the field default of 0, so a null, empty or non-numeric timeout string
		// leaves the timeout at 0.
		int t = this.timeout;
		try {
			t = Integer.parseInt(timeout);
		} catch (Exception e) {
			// keep the default value
		}
		this.timeout = t;
		this.notifyReconnect = notifyReconnect;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDescription()
	 */
	public String getDescription()
	{
		return "Disconnected device alarm";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.dms.alarms.Alarm#getDetails()
	 */
	public String getDetails()
	{
		// A timeout of 15 yields "\nDisconnect Time: 15 minutes".
		StringBuffer buf = new StringBuffer();
		buf.append("\nDisconnect Time: ");
		buf.append(timeout);
		buf.append(" minutes");
		return buf.toString();
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public boolean isNotifyReconnect()
	{
		return notifyReconnect;
	}
}
