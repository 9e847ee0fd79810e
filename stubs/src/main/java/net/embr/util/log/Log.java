/* Stand-in for the host's log: one line on standard output (severity, source, message). */
package net.embr.util.log;

import net.embr.stub.Host;

public class Log {

	public static void log(Object src, String msg, int severity, int category) {
		String name = src == null ? "-" : src.getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		String sev = severity <= 1 ? "DEBUG" : severity == 2 ? "INFO" : severity <= 4 ? "MINOR" : "MAJOR";
		Host.print(sev + " " + name + ": " + msg);
	}

	public static void log(Object src, Exception e, int severity, int category) {
		log(src, e.toString(), severity, category);
	}

	public static void log(Object src, Exception e) {
		log(src, e.toString(), 4, 0);
	}
}
