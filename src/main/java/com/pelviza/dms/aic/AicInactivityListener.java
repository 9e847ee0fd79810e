package com.pelviza.dms.aic;

/**
 * Told by AicManager when a device has been idle past the inactivity timeout.
 */
public interface AicInactivityListener {
	/**
	 * Receives lid as AicManager gives it, for the device that went idle.
	 */
	void inactivity(String lid);
}
