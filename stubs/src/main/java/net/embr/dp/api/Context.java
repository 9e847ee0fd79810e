/* Stand-in for the host's strategy context: the session of a device event and its device. */
package net.embr.dp.api;

public interface Context {
	public Session getSession();

	/** Its toString() is the device id. */
	public Object getIdentifier();
}
