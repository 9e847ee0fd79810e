package com.pelviza.dms.aic;

/**
 * Told when a connection attempt fails or succeeds.
 */
public interface ConnectionStateListener {
	/**
	 * Overloaded by outcome: one method for failure, one for success.
	 */
	void connectionStateChanged(ConnectionFailed state);

	void connectionStateChanged(ConnectionSuccessful state);
}
