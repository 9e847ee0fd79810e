/* Stand-in for the host's record of one line logged on a session. */
package net.embr.dp.db;

public class SessionLogRecord {
	private String message;
	private int severity;
	private long time;

	public SessionLogRecord(String message, int severity, long time) {
		this.message = message;
		this.severity = severity;
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}

	public long getTime() {
		return time;
	}
}
