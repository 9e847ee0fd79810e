package com.pelviza.dms.main;

import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.aic.AicInactiveSessionStrategy;
import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;
import com.pelviza.dms.operation.DeviceUpdateListener;
import com.pelviza.dms.operation.LostConnectionStrategy;
import com.pelviza.dms.operation.OperationStrategy;

import net.embr.dp.api.Application;
import net.embr.dp.api.PluginModule;
import net.embr.dp.api.Server;
import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.LkaManager;
import net.embr.util.log.Log;

/**
 * This class will be used to launch the application.
 */
public class Startup implements Application, PluginModule {
	private static final String PATH = "devmgmtservices";
	private static final String PROPERTIES_FILE = "devmgmtservices.properties";
	private static final String APP_NAME = "DeviceManagementServices";

	/**
	 * <p>
	 * start this application
	 */
	public void start() {
		// Any failure below is only logged, so steps after the failing one are skipped and start
		// still returns normally.
		try {
			loadProperties();

			ServerInfo si = getServerInfo();
			// The extension must be registered under the same name used for the server lookup
			// below.
			si.registerExtension(getName(), this);

			si.addMappedApplication(PATH, getName());

			Server server = getServer(this.getName());

			// Setup the new connection handler
			server.setNewConnectionStrategy(new OperationStrategy());

			// Setup the lost connection handler
			server.setLostConnectionStrategy(new LostConnectionStrategy());

			// add update handler to the dm
			getDM().addListener(new DeviceUpdateListener());

			// init soft devices
			SoftDeviceManager.initialize();
			
			// init alarms manager
			DeviceAlarmsManager.getInstance().initialize();

			Log.log(this, "Started " + this.getName() + ".", 2, 66);
		} catch (Exception e) {
			Log.log(this, e, 2, 66);
		}
	}

	/**
	 * Runs after all plugins are loaded, since the LKA extension may not exist during start; when
	 * absent, LKA events are simply not handled.
	 */
	public void pluginsLoaded() {
		LkaManager lkaMgr =
				(LkaManager)getServerInfo().getExtension("LkaManager");
		if (lkaMgr != null) {
			lkaMgr.addListener(new OperationStrategy());
		}	
		
		AicManager.getInstance().addListener(new AicInactiveSessionStrategy());
	}
	
	/**
	 * <p>
	 * Stops this application
	 */
	public void shutdown() {
		
		// Alarms are stopped before the extension and mapped path are removed, the reverse of the
		// start order.
		DeviceAlarmsManager.getInstance().terminate();
		
		ServerInfo si = getServerInfo();
		si.unRegisterExtension(getName());
		si.removeMappedApplication(PATH);
	}

	/**
	 * <p>
	 * Loads the properties from the properties file.
	 * 
	 * <p>
	 * Logs a message if the properties file cannot be loaded.
	 */
	private void loadProperties() {

		try {
			getServerInfo().loadProperties(PROPERTIES_FILE);
		} catch (ServerInfo.LoadPropertiesException lpe) {
			// A missing or bad properties file is logged but does not stop startup.
			Log.log(this, "Exception loading " + getName() + " properties: "
					+ lpe.toString(), 4, 64);
		}
	}

	/**
	 * <p>
	 * This is a static method to get the name of this application. This method
	 * is needed so that it is easily referencable.
	 * 
	 * @return name of this application
	 */
	public static String getName() {
		return APP_NAME;
	}

	private Server getServer(String name) {
		return getServerInfo().getServer(name);
	}

	private DeviceManager getDM() {
		return getServerInfo().getDeviceManager();
	}

	private ServerInfo getServerInfo() {
		return ServerInfo.getInstance();
	}
}
