/* Stand-in for the host's firmware manager extension ("FirmwareManager"). */
package net.embr.fw.application;

import net.embr.dp.api.Session;

public class FirmwareManager {
	private static final String KEY = "net.embr.fw.loader";

	/** A fresh loader for the session; it stays the session's loader until the next call. */
	public FirmwareLoader getLoader(Session session) {
		FirmwareLoader loader = new FirmwareLoader(session.getDeviceType());
		session.setProperty(KEY, loader);
		return loader;
	}

	/** Host use: the session's loader, or null. */
	public static FirmwareLoader loaderOf(Session session) {
		return (FirmwareLoader) session.getProperty(KEY);
	}
}
