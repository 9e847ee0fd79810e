/* Stand-in for the host's monitored data point of a device. */
package net.embr.monitor.datapoint;

public class DataPoint {
	private String deviceId;
	private String name;

	public DataPoint(String deviceId, String name) {
		this.deviceId = deviceId;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
