/* Stand-in for the host's attributes of an application-initiated connection request. */
package net.embr.dp.connection;

import net.embr.protocol.common.ConnectionMechanism;

public class AICConnectionAttributes {
	private FailureCallback failure;
	private SuccessCallback success;

	/** The stand-in reaches every device the same way; the destination path is not used. */
	public AICConnectionAttributes(String destinationPath) {
	}

	public void setDestinationPath(String destinationPath) {
	}

	public void setFailureCallback(FailureCallback failure) {
		this.failure = failure;
	}

	public void setSuccessCallback(SuccessCallback success) {
		this.success = success;
	}

	/** The stand-in has one mechanism; the given one is not used. */
	public void setConnectionMechanism(ConnectionMechanism mechanism) {
	}

	public FailureCallback getFailureCallback() {
		return failure;
	}

	public SuccessCallback getSuccessCallback() {
		return success;
	}
}
