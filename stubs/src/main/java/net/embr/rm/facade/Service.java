/* Stand-in for the host's record of a named service address. */
package net.embr.rm.facade;

public class Service {
	private String hostName;
	private String ipAddress;

	public Service(String hostName, String ipAddress) {
		this.hostName = hostName;
		this.ipAddress = ipAddress;
	}

	/** Null when not set. */
	public String getHostName() {
		return hostName;
	}

	/** Null when not set. */
	public String getIpAddress() {
		return ipAddress;
	}
}
