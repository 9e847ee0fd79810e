/* Stand-in for the host's plug-in module interface: told once every plug-in is loaded. */
package net.embr.dp.api;

public interface PluginModule {
	public void pluginsLoaded();
}
