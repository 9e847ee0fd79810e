/* Stand-in for the host's live connection of a device (its current session record). */
package net.embr.protocol.server;

import net.embr.dp.db.SessionRecord;

public class DeviceConnection {
	private SessionRecord record;

	public DeviceConnection(SessionRecord record) {
		this.record = record;
	}

	public TrafficReport getTrafficReport() {
		return new TrafficReport(record.getBytesIn(), record.getBytesOut());
	}
}
