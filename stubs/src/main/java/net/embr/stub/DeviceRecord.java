/* Stand-in for the host's record of one managed device (and its device stand-in). */
package net.embr.stub;

public class DeviceRecord {
	public String id;
	public String type;
	public String hostName;
	public String lka;
	public boolean restricted;
	/** Firmware version the host recorded for target 0. */
	public int firmware;
	/** A silent device never answers an application-initiated connection. */
	public boolean silent;
	public SimDevice sim;
}
