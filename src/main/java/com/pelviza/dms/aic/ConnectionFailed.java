/*
 * A failed connection state whose message shows only in toString; matches ignores the message, so
 * any two failures match.
 */
package com.pelviza.dms.aic;

public class ConnectionFailed implements ConnectionState {
	private String message = "";

	public ConnectionFailed() {		
		this("");
	}
	
	public ConnectionFailed(String message) {
		this.message = message;
	}
	
	public boolean matches(ConnectionState state) {
		return state instanceof ConnectionFailed;
	}
	
	public String toString() {	
		return "ConnectionState: failed: " + this.message;
	}	
}
