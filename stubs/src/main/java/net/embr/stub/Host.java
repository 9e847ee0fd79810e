/*
 * Stand-in for the device server host: its one shared in-memory state (devices, sessions,
 * extensions, administrators, services, session records) and the device events on it.
 */
package net.embr.stub;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.api.srvint.DeviceListener;
import net.embr.dp.apicomp.log.InfoLog;
import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.LkaManager;
import net.embr.dp.apisrvint.LkaUpdateListener;
import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.dp.db.SessionRecord;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.VersionHelper;
import net.embr.monitor.Monitor;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.protocol.common.DeviceIdentifier;
import net.embr.rm.facade.Service;
import net.embr.util.log.Log;

public class Host {
	private static Host instance;

	public Properties settings = new Properties();
	public File firmwareDir = new File("stubs/firmware");
	public Properties pluginProperties = new Properties();
	public TreeMap devices = new TreeMap();
	private HashMap sessions = new HashMap();
	/** Device id -> List of SessionRecord, oldest first. */
	public HashMap sessionRecords = new HashMap();
	public HashMap extensions = new HashMap();
	public List admins = new ArrayList();
	public HashMap services = new HashMap();
	public TreeSet deviceTypes = new TreeSet();
	public List dataPoints = new ArrayList();
	public List monitors = new ArrayList();
	public List deviceListeners = new ArrayList();
	public Server server = new Server();
	public volatile Strategy newStrategy;
	public volatile Strategy lostStrategy;
	public volatile boolean aic;
	/** The HTTP front, when there is one. */
	public HostMain main;
	private long nextRecordId = 1;

	public Host() {
		extensions.put("GroupManager", new GroupManager());
		extensions.put("FirmwareManager", new FirmwareManager());
		extensions.put("LkaManager", new LkaManager());
	}

	/** The current host (an empty one until a settings file is loaded). */
	public static synchronized Host get() {
		if (instance == null) {
			instance = new Host();
		}
		return instance;
	}

	/** Loads the settings file and the seeds it names; the new host becomes the current one. */
	public static Host load(String settingsPath) throws Exception {
		Host h = new Host();
		FileInputStream in = new FileInputStream(settingsPath);
		h.settings.load(in);
		in.close();
		File base = new File(settingsPath).getAbsoluteFile().getParentFile();
		h.firmwareDir = dir(base, h.settings.getProperty("firmware.dir", "firmware"));
		File deviceDir = dir(base, h.settings.getProperty("devices.dir", "devices"));
		h.dataPoints.addAll(Arrays.asList(h.settings.getProperty("datapoints", "").split("\\s*,\\s*")));
		Iterator iter = new TreeMap(h.settings).entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry) iter.next();
			String key = (String) e.getKey();
			String name = key.substring(key.indexOf('.') + 1);
			String[] f = ((String) e.getValue()).split(",", -1);
			if (key.startsWith("device.")) {
				DeviceRecord rec = new DeviceRecord();
				rec.id = name;
				rec.type = f[0].trim();
				rec.hostName = f[1].trim();
				rec.lka = f[2].trim();
				rec.restricted = "1".equals(f[3].trim());
				rec.firmware = VersionHelper.parseVersion(f[4]);
				rec.silent = f.length > 5 && "silent".equals(f[5].trim());
				rec.sim = new SimDevice(new File(deviceDir, name + ".xml"), rec.type, f[4].trim());
				h.devices.put(name, rec);
				h.deviceTypes.add(rec.type);
			} else if (key.startsWith("admin.")) {
				h.admins.add(new Administrator(name, f[0], f.length > 1 ? f[1] : ""));
			} else if (key.startsWith("service.")) {
				h.services.put(name, new Service(blank(f[0]), f.length > 1 ? blank(f[1]) : null));
			}
		}
		synchronized (Host.class) {
			instance = h;
		}
		return h;
	}

	private static File dir(File base, String path) {
		return new File(path).isAbsolute() ? new File(path) : new File(base, path);
	}

	private static String blank(String s) {
		return s.trim().length() == 0 ? null : s.trim();
	}

	/** One line on standard output. */
	public static void print(String line) {
		System.out.println(line);
		System.out.flush();
	}

	public synchronized DeviceRecord device(String id) {
		return (DeviceRecord) devices.get(id);
	}

	/** Ids of the managed devices, sorted. */
	public synchronized List deviceIds() {
		return new ArrayList(devices.keySet());
	}

	/** The open session of the device, or null. */
	public synchronized Session session(String id) {
		return (Session) sessions.get(id);
	}

	/** The device opens a session; the new-connection strategy runs. Returns the line printed. */
	public String connect(String id, String how) {
		DeviceRecord rec;
		Session session;
		synchronized (this) {
			rec = device(id);
			if (rec == null) {
				return say("error: unknown device " + id);
			}
			if (sessions.containsKey(id)) {
				return say("error: " + id + " already connected");
			}
			SessionRecord record = new SessionRecord(nextRecordId++, id, "".equals(rec.lka) ? "127.0.0.1" : rec.lka);
			List records = (List) sessionRecords.get(id);
			if (records == null) {
				records = new ArrayList();
				sessionRecords.put(id, records);
			}
			records.add(record);
			session = new Session(id, rec.type, record);
			sessions.put(id, session);
		}
		run(newStrategy, session);
		return say("connected " + id + how);
	}

	/** Ends the session of the device as a disconnect does. */
	public String disconnect(String id) {
		Session session = session(id);
		return session == null ? say("error: " + id + " not connected") : endSession(session, null);
	}

	/**
	 * Ends the session: it takes no more RCI requests, the lost-connection strategy runs (the
	 * session still the device's while it runs, so no new connection can slip in), then the
	 * session goes and its record is closed.
	 */
	public String endSession(Session session, String why) {
		String id = session.getDeviceIdentifier();
		synchronized (this) {
			if (sessions.get(id) != session || session.isEnded()) {
				return say("error: " + id + " not connected");
			}
			session.end();
		}
		run(lostStrategy, session);
		synchronized (this) {
			sessions.remove(id);
		}
		session.getRecord().close();
		return say("disconnected " + id + (why == null ? "" : " (" + why + ")"));
	}

	/** Bytes received from the device on its connection. */
	public String traffic(String id, long bytes) {
		Session session = session(id);
		if (session == null) {
			return say("error: " + id + " not connected");
		}
		SessionRecord rec = session.getRecord();
		rec.addTraffic(bytes, 0);
		return say("traffic " + id + " in=" + rec.getBytesIn() + " out=" + rec.getBytesOut());
	}

	/** The device reports its address: it is recorded, then the LKA listeners run. */
	public String lka(String id, String address) {
		DeviceRecord rec = device(id);
		if (rec != null) {
			rec.lka = address;
		}
		Session session = session(id);
		if (session == null) {
			session = new Session(id, rec == null ? "" : rec.type, null);
		}
		Iterator iter = ((LkaManager) extensions.get("LkaManager")).getListeners().iterator();
		while (iter.hasNext()) {
			LkaUpdateListener l = (LkaUpdateListener) iter.next();
			try {
				l.lkaConnection(session);
				l.lkaUpdate(session, address);
			} catch (RuntimeException e) {
				fault(e);
			}
		}
		return say("lka " + id + " " + address + (rec == null ? " (unknown device)" : ""));
	}

	/** A monitored value from the device: each monitor's listener, then its action. */
	public String dataPoint(String id, String name, String value) {
		Session session = session(id);
		if (session == null) {
			return say("error: " + id + " not connected");
		}
		if (!dataPoints.contains(name)) {
			return say("error: unknown data point " + name);
		}
		List list;
		synchronized (this) {
			list = new ArrayList(monitors);
		}
		StringBuffer out = new StringBuffer("datapoint " + id + " " + name + "=" + value);
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			try {
				out.append("; ").append(((Monitor) iter.next()).received(new HostContext(session), new DataPoint(id, name), value));
			} catch (RuntimeException e) {
				fault(e);
			}
		}
		return say(out.toString());
	}

	/** Application-initiated connections, on another thread; a silent device never answers. */
	public void aicConnect(final List members, final AICConnectionAttributes attrs) {
		new Thread("aic-connect") {
			public void run() {
				Iterator iter = members.iterator();
				while (iter.hasNext()) {
					String id = iter.next().toString();
					DeviceRecord rec = device(id);
					DeviceIdentifier did = new DeviceIdentifier(id);
					if (!aic) {
						fail(attrs, did, 3, "Application initiated connections are disabled");
					} else if (rec == null) {
						fail(attrs, did, 1, "Unknown device");
					} else if (rec.silent) {
						say("aic " + id + ": no answer (silent device)");
					} else if (!connect(id, " (aic)").startsWith("connected")) {
						fail(attrs, did, 2, "Device already connected");
					} else if (attrs.getSuccessCallback() != null) {
						attrs.getSuccessCallback().onSuccess(did);
					}
				}
			}
		}.start();
	}

	private void fail(AICConnectionAttributes attrs, DeviceIdentifier did, int code, String msg) {
		say("aic " + did + ": failed [" + code + "] " + msg);
		if (attrs.getFailureCallback() != null) {
			attrs.getFailureCallback().onFailure(did, code, msg);
		}
	}

	/** The device installs the image; the host records its version and tells its listeners. */
	public void installFirmware(Session session, byte[] image, int version) {
		String id = session.getDeviceIdentifier();
		DeviceRecord rec = device(id);
		if (rec == null) {
			return;
		}
		rec.firmware = rec.sim.installFirmware(image, version);
		session.log("Firmware " + VersionHelper.formatVersion(rec.firmware) + " installed", new InfoLog());
		say("firmware " + id + " " + VersionHelper.formatVersion(rec.firmware));
		List list;
		synchronized (this) {
			list = new ArrayList(deviceListeners);
		}
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			try {
				((DeviceListener) iter.next()).deviceUpdated(id);
			} catch (RuntimeException e) {
				fault(e);
			}
		}
	}

	public void mapApplication(String path, String name) {
		if (main != null) {
			main.addServlet(path, name, settings.getProperty("app." + path));
		}
	}

	public void unmapApplication(String path) {
		if (main != null) {
			main.removeServlet(path);
		}
	}

	private void run(Strategy strategy, Session session) {
		if (strategy != null) {
			try {
				strategy.execute(new HostContext(session));
			} catch (RuntimeException e) {
				fault(e);
			}
		}
	}

	private void fault(RuntimeException e) {
		Log.log(this, e, 8, 0);
		e.printStackTrace();
	}

	private static String say(String line) {
		print(line);
		return line;
	}
}
