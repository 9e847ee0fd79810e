/* Stand-in for the host's record of one device session: times, address, traffic and logs. */
package net.embr.dp.db;

import java.util.ArrayList;
import java.util.List;

public class SessionRecord {
	private long id;
	private String deviceId;
	private long connectTime = System.currentTimeMillis();
	private long disconnectTime;
	private String networkAddress;
	private long bytesIn;
	private long bytesOut;
	private long lastReceiveTime;
	private long lastSendTime;
	private List logs = new ArrayList();

	public SessionRecord(long id, String deviceId, String networkAddress) {
		this.id = id;
		this.deviceId = deviceId;
		this.networkAddress = networkAddress;
	}

	public long getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public long getConnectTime() {
		return connectTime;
	}

	/** 0 while the session is open. */
	public synchronized long getDisconnectTime() {
		return disconnectTime;
	}

	public String getNetworkAddress() {
		return networkAddress;
	}

	public synchronized long getBytesIn() {
		return bytesIn;
	}

	public synchronized long getBytesOut() {
		return bytesOut;
	}

	public synchronized long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public synchronized long getLastSendTime() {
		return lastSendTime;
	}

	/** List of SessionLogRecord, oldest first. */
	public synchronized List getLogs() {
		return new ArrayList(logs);
	}

	/** Host use: bytes received from and sent to the device. */
	public synchronized void addTraffic(long in, long out) {
		long now = System.currentTimeMillis();
		if (in > 0) {
			bytesIn += in;
			lastReceiveTime = now;
		}
		if (out > 0) {
			bytesOut += out;
			lastSendTime = now;
		}
	}

	/** Host use. */
	public synchronized void addLog(String msg, int severity) {
		logs.add(new SessionLogRecord(msg, severity, System.currentTimeMillis()));
	}

	/** Host use: the session ended. */
	public synchronized void close() {
		disconnectTime = System.currentTimeMillis();
	}
}
