/* Stand-in for the host's plug-in application interface: started and shut down by the host. */
package net.embr.dp.api;

public interface Application {
	public void start();

	public void shutdown();
}
