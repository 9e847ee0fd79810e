/* Stand-in for the host's connection failure. */
package net.embr.protocol.common;

public class ConnectionException extends Exception {
	public ConnectionException(String msg) {
		super(msg);
	}
}
