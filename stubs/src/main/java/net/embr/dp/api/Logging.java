/* Stand-in for the host's logging channel of a session. */
package net.embr.dp.api;

public interface Logging {
	/** level: an InfoLog or MinorLog instance. */
	public void log(String msg, Object level);
}
