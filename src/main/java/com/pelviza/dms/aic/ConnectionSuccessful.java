/*
 * Success state; isConnected checks it via matches, which accepts any ConnectionSuccessful.
 */
package com.pelviza.dms.aic;

public class ConnectionSuccessful implements ConnectionState {
	public boolean matches(ConnectionState state) {
		return state instanceof ConnectionSuccessful;
	}
	
	public String toString() {	
		return "ConnectionState: successful";
	}
}
