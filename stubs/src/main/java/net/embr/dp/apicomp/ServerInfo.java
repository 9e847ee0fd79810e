/*
 * Stand-in for the host's server information: extensions, servers, mapped HTTP applications,
 * plug-in properties and the device manager.
 */
package net.embr.dp.apicomp;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import net.embr.dp.api.Server;
import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.stub.Host;

public class ServerInfo {
	private static ServerInfo instance = new ServerInfo();

	public static ServerInfo getInstance() {
		return instance;
	}

	/** The host's server, for an application registered as extension under that name. */
	public Server getServer(String name) {
		return getExtension(name) == null ? null : Host.get().server;
	}

	public void registerExtension(String name, Object extension) {
		synchronized (Host.get()) {
			Host.get().extensions.put(name, extension);
		}
	}

	public void unRegisterExtension(String name) {
		synchronized (Host.get()) {
			Host.get().extensions.remove(name);
		}
	}

	public Object getExtension(String name) {
		synchronized (Host.get()) {
			return Host.get().extensions.get(name);
		}
	}

	/** Serves path with the servlet class the host settings name for it. */
	public void addMappedApplication(String path, String name) {
		Host.get().mapApplication(path, name);
	}

	public void removeMappedApplication(String path) {
		Host.get().unmapApplication(path);
	}

	/**
	 * Reads the resource from the classpath into the PropertiesManager and copies each key into
	 * the System properties unless already set there.
	 */
	public void loadProperties(String resource) throws LoadPropertiesException {
		Properties p = new Properties();
		try {
			InputStream in = ServerInfo.class.getClassLoader().getResourceAsStream(resource);
			if (in == null) {
				throw new LoadPropertiesException(resource + " not found");
			}
			p.load(in);
			in.close();
		} catch (java.io.IOException e) {
			throw new LoadPropertiesException(resource + ": " + e.getMessage());
		}
		Iterator iter = p.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Host.get().pluginProperties.setProperty(key, p.getProperty(key));
			if (System.getProperty(key) == null) {
				System.setProperty(key, p.getProperty(key));
			}
		}
	}

	public DeviceManager getDeviceManager() {
		return DeviceManagerImpl.getInstance();
	}

	public static class LoadPropertiesException extends Exception {
		public LoadPropertiesException(String msg) {
			super(msg);
		}
	}
}
