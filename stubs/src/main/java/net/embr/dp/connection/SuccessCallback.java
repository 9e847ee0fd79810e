/* Stand-in for the host's callback of a successful application-initiated connection. */
package net.embr.dp.connection;

import net.embr.protocol.common.DeviceIdentifier;

public interface SuccessCallback {
	public void onSuccess(DeviceIdentifier deviceID);
}
