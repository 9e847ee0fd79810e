/* Stand-in for the host's informational log level (severity 2). */
package net.embr.dp.apicomp.log;

public class InfoLog {
	public InfoLog() {
	}

	public InfoLog(Object source) {
	}
}
