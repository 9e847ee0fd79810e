/*
 * Stand-in for the device server host's main program: loads the host settings and seeds, loads
 * the plug-in, serves its mapped applications over HTTP (Jetty, loopback) and reads the device
 * events from console lines.
 */
package net.embr.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;

import net.embr.dp.api.Application;
import net.embr.dp.api.PluginModule;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

public class HostMain {
	private Host host;
	private org.eclipse.jetty.server.Server web;
	private ServletContextHandler context;
	private Object plugin;
	private boolean stopped;

	/** args[0]: the host settings file (default stubs/host.properties). */
	public static void main(String[] args) throws Exception {
		HostMain main = boot(args.length > 0 ? args[0] : "stubs/host.properties");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if ("quit".equals(main.console(line))) {
				System.exit(0);
			}
		}
		// No more console: serve until killed.
		main.web.join();
	}

	/** Loads settings and seeds, starts the plug-in, then serves HTTP. */
	public static HostMain boot(String settingsPath) {
		try {
			return start(settingsPath);
		} catch (Exception e) {
			throw new IllegalStateException("Host boot failed: " + e, e);
		}
	}

	private static HostMain start(String settingsPath) throws Exception {
		HostMain main = new HostMain();
		main.host = Host.load(settingsPath);
		main.host.main = main;
		main.web = new org.eclipse.jetty.server.Server(new InetSocketAddress(
				main.host.settings.getProperty("http.host", "127.0.0.1"),
				Integer.parseInt(main.host.settings.getProperty("http.port", "18080"))));
		main.context = new ServletContextHandler();
		main.context.setContextPath("/");
		main.web.setHandler(main.context);
		main.plugin = Class.forName(main.host.settings.getProperty("plugin.class")).newInstance();
		((Application) main.plugin).start();
		((PluginModule) main.plugin).pluginsLoaded();
		main.web.start();
		Host.print("host ready on http://127.0.0.1:" + main.getHttpPort() + "/");
		return main;
	}

	public int getHttpPort() {
		return ((ServerConnector) web.getConnectors()[0]).getLocalPort();
	}

	/** Runs one console line and returns what it printed. */
	public String console(String line) {
		String[] w = line.trim().split("\\s+", 4);
		String cmd = w[0];
		try {
			if ("".equals(cmd)) {
				return "";
			} else if ("connect".equals(cmd) && w.length == 2) {
				return host.connect(w[1], "");
			} else if ("disconnect".equals(cmd) && w.length == 2) {
				return host.disconnect(w[1]);
			} else if ("traffic".equals(cmd) && w.length == 3) {
				return host.traffic(w[1], Long.parseLong(w[2]));
			} else if ("lka".equals(cmd) && w.length == 3) {
				return host.lka(w[1], w[2]);
			} else if ("datapoint".equals(cmd) && w.length == 4) {
				return host.dataPoint(w[1], w[2], w[3]);
			} else if ("quit".equals(cmd) && w.length == 1) {
				stop();
				Host.print("quit");
				return "quit";
			}
		} catch (NumberFormatException e) {
			// falls through to the usage line
		}
		String out = "error: unknown command: " + line.trim()
				+ " (connect ID | disconnect ID | traffic ID BYTES | lka ID ADDRESS | datapoint ID NAME VALUE | quit)";
		Host.print(out);
		return out;
	}

	/** The plug-in's shutdown(), then HTTP stops. */
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		((Application) plugin).shutdown();
		try {
			web.stop();
		} catch (Exception e) {
			Host.print("error: stopping HTTP: " + e);
		}
	}

	/** Serves /path with an instance of servletClass (from the host settings). */
	void addServlet(String path, String name, String servletClass) {
		if (servletClass == null) {
			Host.print("error: no servlet class for mapped application " + path);
			return;
		}
		try {
			ServletHolder holder = new ServletHolder(name, (Servlet) Class.forName(servletClass).newInstance());
			context.addServlet(holder, "/" + path + "/*");
			Host.print("mapped /" + path + " -> " + servletClass);
		} catch (Exception e) {
			Host.print("error: mapping " + path + ": " + e);
		}
	}

	/** Drops the servlet that serves /path. */
	void removeServlet(String path) {
		ServletHandler handler = context.getServletHandler();
		List mappings = new ArrayList();
		List names = new ArrayList();
		ServletMapping[] all = handler.getServletMappings();
		for (int i = 0; all != null && i < all.length; i++) {
			if (Arrays.asList(all[i].getPathSpecs()).contains("/" + path + "/*")) {
				names.add(all[i].getServletName());
			} else {
				mappings.add(all[i]);
			}
		}
		List holders = new ArrayList(Arrays.asList(handler.getServlets()));
		for (int i = holders.size() - 1; i >= 0; i--) {
			if (names.contains(((ServletHolder) holders.get(i)).getName())) {
				holders.remove(i);
			}
		}
		handler.setServletMappings((ServletMapping[]) mappings.toArray(new ServletMapping[0]));
		handler.setServlets((ServletHolder[]) holders.toArray(new ServletHolder[0]));
		Host.print("unmapped /" + path);
	}
}
