/* Stand-in for the host's traffic counts of a device connection. */
package net.embr.protocol.server;

public class TrafficReport {
	private long bytesIn;
	private long bytesOut;

	public TrafficReport(long bytesIn, long bytesOut) {
		this.bytesIn = bytesIn;
		this.bytesOut = bytesOut;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}
}
