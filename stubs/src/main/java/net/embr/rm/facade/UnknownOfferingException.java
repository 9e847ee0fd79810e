/* Stand-in for the host's unknown service offering. */
package net.embr.rm.facade;

public class UnknownOfferingException extends Exception {
	public UnknownOfferingException(String msg) {
		super(msg);
	}
}
