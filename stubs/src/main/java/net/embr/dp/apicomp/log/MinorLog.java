/* Stand-in for the host's minor-problem log level (severity 4). */
package net.embr.dp.apicomp.log;

public class MinorLog {
	public MinorLog(Object source) {
	}
}
