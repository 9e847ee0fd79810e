/*
 * State set as connect begins; holds no data, so matches any ConnectionRequested.
 */
package com.pelviza.dms.aic;

public class ConnectionRequested implements ConnectionState {
	public boolean matches(ConnectionState state) {
		return state instanceof ConnectionRequested;
	}
	
	public String toString() {	
		return "ConnectionState: requested";
	}	
}
