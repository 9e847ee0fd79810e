/* Stand-in for the host's progress displayer of a firmware state machine. */
package net.embr.fw.operation;

public class Displayer {
	public Displayer(Object deviceDI) {
	}
}
