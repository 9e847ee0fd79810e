/* Stand-in for the host's reference to one managed device; toString() is the device id. */
package net.embr.dp.apicomp;

public class DeviceMember {
	private String id;

	public DeviceMember(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
