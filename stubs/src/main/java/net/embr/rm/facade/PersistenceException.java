/* Stand-in for the host's failure to store a device change. */
package net.embr.rm.facade;

public class PersistenceException extends Exception {
	public PersistenceException(String msg) {
		super(msg);
	}
}
