package com.pelviza.dms.aic;

/**
 * One state of an application-initiated connection attempt.
 */
public interface ConnectionState {
	/**
	 * Whether this state matches the given one; each implementation defines the match.
	 */
	boolean matches(ConnectionState state);
}
