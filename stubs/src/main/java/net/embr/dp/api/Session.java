/*
 * Stand-in for the host's session of one connected device: properties, logging, the DDI
 * connector and the RCI channel to the device.
 */
package net.embr.dp.api;

import java.io.IOException;
import java.util.HashMap;

import net.embr.dp.apicomp.log.MinorLog;
import net.embr.dp.db.SessionRecord;
import net.embr.dp.ddi.DDI;
import net.embr.stub.DeviceRecord;
import net.embr.stub.Host;

public class Session implements Logging {
	private String id;
	private String type;
	private SessionRecord record;
	private HashMap properties = new HashMap();
	private boolean ended;

	/** record: null for a detached session (device not connected). */
	public Session(String id, String type, SessionRecord record) {
		this.id = id;
		this.type = type;
		this.record = record;
		this.ended = record == null;
	}

	public String getDeviceIdentifier() {
		return id;
	}

	public String getDeviceType() {
		return type;
	}

	public synchronized Object getProperty(String key) {
		return properties.get(key);
	}

	public synchronized void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Logging getLogging() {
		return this;
	}

	/** Prints the line and keeps it in the session record. */
	public void log(String msg, Object level) {
		int severity = level instanceof MinorLog ? 4 : 2;
		Host.print((severity == 4 ? "MINOR" : "INFO") + " session " + id + ": " + msg);
		if (record != null) {
			record.addLog(msg, severity);
		}
	}

	/** Ends the session exactly as the console's disconnect does. */
	public void done() {
		Host.get().endSession(this, "done");
	}

	/** "connector_ddi" gives the DDI; other names null. */
	public Object getConnector(String name) {
		return "connector_ddi".equals(name) ? new DDI(this) : null;
	}

	/** Sends an RCI 1.1 request to the device and returns its reply. */
	public String sendRciRequest(String requestXml) throws IOException {
		DeviceRecord device = Host.get().device(id);
		if (isEnded() || device == null) {
			throw new IOException("Session of " + id + " has ended");
		}
		record.addTraffic(0, requestXml.length());
		String reply;
		try {
			reply = device.sim.handle(requestXml);
		} catch (Exception e) {
			throw new IOException("Bad RCI request: " + e.getMessage());
		}
		record.addTraffic(reply.length(), 0);
		return reply;
	}

	/** Host use: the record of this session (null when detached). */
	public SessionRecord getRecord() {
		return record;
	}

	/** Host use: marks the session ended. */
	public synchronized void end() {
		ended = true;
	}

	public synchronized boolean isEnded() {
		return ended;
	}
}
