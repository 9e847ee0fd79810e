/* Stand-in for the host's callback of a failed application-initiated connection. */
package net.embr.dp.connection;

import net.embr.protocol.common.DeviceIdentifier;

public interface FailureCallback {
	public void onFailure(DeviceIdentifier deviceID, int errorCode, String errorMessage);
}
