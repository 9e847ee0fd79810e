/*
 * Stand-in for the host's properties manager: the plug-in properties read by
 * ServerInfo.loadProperties; a System property of the same key wins.
 */
package net.embr.util;

import net.embr.stub.Host;

public class PropertiesManager {
	private static PropertiesManager instance = new PropertiesManager();

	public static PropertiesManager getInstance() {
		return instance;
	}

	public String getProperty(String key, String def) {
		String value = System.getProperty(key);
		if (value == null) {
			value = Host.get().pluginProperties.getProperty(key, def);
		}
		return value;
	}

	public boolean getBooleanProperty(String key, boolean def) {
		String value = getProperty(key, null);
		return value == null ? def : "true".equalsIgnoreCase(value.trim());
	}

	public int getIntProperty(String key, int def) {
		try {
			return Integer.parseInt(getProperty(key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
