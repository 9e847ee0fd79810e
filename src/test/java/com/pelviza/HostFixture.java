package com.pelviza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import net.embr.stub.HostMain;

/**
 * Boots the host stand-in with the plug-in in this JVM (one host a test class: each class runs in
 * its own JVM), on a free loopback port, with the plug-in's data files in a temporary folder.
 */
public class HostFixture
{
	public static HostMain host;
	public static File dir;

	public static synchronized HostMain boot() throws Exception
	{
		// Every helper goes through boot, so the host starts once per JVM and later calls reuse
		// it. Synchronized keeps two threads from starting two hosts.
		if (host != null)
			return host;
		dir = Files.createTempDirectory("devmgmt").toFile();
		Properties settings = new Properties();
		InputStream in = new FileInputStream("stubs/host.properties");
		settings.load(in);
		in.close();
		// Port 0 lets the system pick a free port; post reads the chosen one back through
		// getHttpPort.
		settings.setProperty("http.port", "0");
		// Absolute paths, so the settings file written to the temporary folder still points at the
		// stub data.
		settings.setProperty("devices.dir", new File("stubs/devices").getAbsolutePath());
		settings.setProperty("firmware.dir", new File("stubs/firmware").getAbsolutePath());
		File hostFile = new File(dir, "host.properties");
		OutputStream out = new FileOutputStream(hostFile);
		settings.store(out, null);
		out.close();
		File provisioning = new File(dir, "provisioning.properties");
		// Tests change the copy in the temporary folder, never stubs/provisioning.properties
		// itself.
		Files.copy(new File("stubs/provisioning.properties").toPath(), provisioning.toPath());
		System.setProperty("devmgmtservices.provisioning.file", provisioning.getPath());
		// A cache folder set from outside is kept; otherwise it goes under the temporary folder.
		if (System.getProperty("devmgmtservices.softdevice.cache.dir") == null)
			System.setProperty("devmgmtservices.softdevice.cache.dir", new File(dir, "softdevices").getPath());
		host = HostMain.boot(hostFile.getPath());
		return host;
	}

	public static String console(String line) throws Exception
	{
		return boot().console(line);
	}

	/** POSTs an RCI document as the given user (null: no credentials); query: "" or "?device=ID". */
	public static String post(String user, String password, String query, String xml) throws Exception
	{
		URL url = new URL("http://127.0.0.1:" + boot().getHttpPort() + "/devmgmtservices" + query);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml");
		if (user != null)
			c.setRequestProperty("Authorization", "Basic "
					+ com.pelviza.config.util.Base64.encode((user + ":" + password).getBytes("UTF-8")));
		OutputStream out = c.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// getInputStream throws on an HTTP error status, so only successful replies are returned.
		InputStream in = c.getInputStream();
		// With the \A delimiter the whole body is one token; an empty body yields an empty string.
		java.util.Scanner sc = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
		String reply = sc.hasNext() ? sc.next() : "";
		in.close();
		return reply;
	}

	/** An RCI 2.0 request to a target as admin. */
	public static String rci2(String target, String body) throws Exception
	{
		return post("admin", "admin", "", "<rci_request version=\"2.0\"><" + target + ">" + body
				+ "</" + target + "></rci_request>");
	}

	/** An RCI 1.1 request for one device. */
	public static String rci11(String device, String body) throws Exception
	{
		return post(null, null, "?device=" + device, "<rci_request version=\"1.1\">" + body + "</rci_request>");
	}
}
