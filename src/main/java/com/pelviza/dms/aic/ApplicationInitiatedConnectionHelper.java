package com.pelviza.dms.aic;

import java.util.ArrayList;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.dp.connection.FailureCallback;
import net.embr.dp.connection.SuccessCallback;
import net.embr.protocol.common.ConnectionException;
import net.embr.protocol.common.ConnectionMechanism;
import net.embr.protocol.common.DeviceIdentifier;

/**
 * ApplicationInitiatedConnectionHelper wraps the steps necessary to establish
 * an application-initiated connection to a device, waits for the result and
 * contains convenience methods to provide a more simplified API.
 *
 */
public class ApplicationInitiatedConnectionHelper implements FailureCallback, SuccessCallback {
	private long timeout;
	private String path;
	private Server server;
	private ConnectionState state;
	private ConnectionStateListener listener;
	private ArrayList errors;

	/**
	 * Construct a new ApplicationInitiatedConnectionHelper
	 */
	public ApplicationInitiatedConnectionHelper(String path, Server server) {
		this.path = path;
		this.server = server;
		// Setting AIC on the shared server affects every user of that server, not only this
		// helper.
		enableAIC();
		setConnectionStateListener(null);
		// Starts from the configured timeout; setTimeout can override it with a positive value.
		this.timeout = AicManager.getInstance().getAicConnectionTimeoutProperty();
	}

	/**
	 * Enable application-initiated connection for the server
	 */
	public void enableAIC() {
		this.server.setAIC(true);
	}

	/**
	 * Set the listener for connection requests
	 */
	public void setConnectionStateListener(ConnectionStateListener listener) {
		this.listener = listener;
		if (this.listener == null) {
			this.listener = new ConnectionStateListener() {
				public void connectionStateChanged(ConnectionFailed c) {
				}
				public void connectionStateChanged(ConnectionSuccessful c) {
				}
			};
		}
	}

	public void connect(List deviceIds, ConnectionMechanism mech) throws ConnectionException {
		//create a connection attribute object
		this.state = new ConnectionRequested();		
		AICConnectionAttributes attributes = new AICConnectionAttributes("");
		attributes.setDestinationPath(this.path);
		attributes.setFailureCallback(this);
		attributes.setSuccessCallback(this);
		attributes.setConnectionMechanism(mech);
		
		// The waiter registers itself as listener (handing the events on to any listener set
		// earlier) before the attempt starts, so that a callback arriving at once still ends the
		// wait below.
		ConnectionWaiter waiter = new ConnectionWaiter();
		this.server.connect(deviceIds, attributes);

		// wait for FailureCallback and/or SuccessCallback
		waiter.waitForConnection();
	}

	public boolean isConnected() {
		// False before any connect, while state is null.
		return state != null && state.matches(new ConnectionSuccessful());
	}
	
	public void connect(List deviceIds) throws ConnectionException {
		connect(deviceIds, null);
	}
	
	public void connect(String lid) throws ConnectionException {
		List lids = new ArrayList();
		lids.add(new DeviceMember(lid));
		
		connect(lids, null);
	}
	
	public void connect(String lid, ConnectionMechanism mech) throws ConnectionException {
		List lids = new ArrayList();
		lids.add(new DeviceMember(lid));
		
		connect(lids, mech);
	}
	
	private void setState(ConnectionState state) {
		System.out.println("AIC ConnectionState changing from "
				+ this.state + " to " + state);
		this.state = state;
	}
	
	/**
	 * @see net.embr.dp.connection.SuccessCallback#onSuccess
	 */
	public void onSuccess(DeviceIdentifier deviceID) {
		// Starts inactivity tracking as soon as the connection succeeds, so the device can be
		// disconnected later if it stays idle.
		AicManager.getInstance().updateDeviceActivity(deviceID.toString());
		ConnectionSuccessful state = new ConnectionSuccessful();
		setState(state);
		this.listener.connectionStateChanged(state);
	}
	
	/**
	 * @see net.embr.dp.connection.FailureCallback#onFailure
	 */
	public void onFailure(DeviceIdentifier deviceID, int errorCode, String errorMessage) {
		String message = deviceID + " Error[" + errorCode + "]:" +	" "
				+ errorMessage;
		
		// The list is created only on the first failure, so getErrors returns null while no
		// attempt has failed.
		if (this.errors == null) {
		    this.errors = new ArrayList();
		}
		
		this.errors.add(message);
		
		ConnectionFailed state = new ConnectionFailed(message);
		setState(state);
		this.listener.connectionStateChanged(state);
	}

	/**
	 * Get any errors resulting from previous connection attempt.
	 *
	 */
    public List getErrors() {
        return this.errors;
        }
    
    public void clearErrors() {
        this.errors = null;
        }
    
    public void setTimeout(long timeout) {
    	if (timeout > 0) {
    		this.timeout = timeout;
    	}
    }
    
	/**
	 * Blocks the connecting thread until a callback arrives or the timeout passes, polling every
	 * 200 ms.
	 */
	class ConnectionWaiter implements ConnectionStateListener {
		/**
		 * Written from the callback thread and read by the polling loop.
		 */
		private volatile boolean done = false;

		/**
		 * The listener set before this waiter; it still gets the events.
		 */
		private ConnectionStateListener previous = ApplicationInitiatedConnectionHelper.this.listener;

		public ConnectionWaiter() {
			ApplicationInitiatedConnectionHelper.this
					.setConnectionStateListener(this);
		}

		public void waitForConnection() throws ConnectionException {
			final long end = System.currentTimeMillis()
					+ ApplicationInitiatedConnectionHelper.this.timeout;
			while (!this.done) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new ConnectionException("Request interrupted");
				}
				
				// Timing out marks the state as failed but adds nothing to errors; the caller
				// learns of it only through the exception.
				if (System.currentTimeMillis() > end) {
					final String message = "Request timed out";
					ApplicationInitiatedConnectionHelper.this
							.setState(new ConnectionFailed(message));
					throw new ConnectionException(message);
				}
			}
		}

		public void connectionStateChanged(ConnectionFailed failed) {
			this.done = true;
			this.previous.connectionStateChanged(failed);
		}

		public void connectionStateChanged(ConnectionSuccessful success) {
			this.done = true;
			this.previous.connectionStateChanged(success);
		}
	}
}
