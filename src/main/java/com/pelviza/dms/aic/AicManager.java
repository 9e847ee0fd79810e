package com.pelviza.dms.aic;

import com.pelviza.dms.main.Startup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.protocol.common.DeviceID;
import net.embr.protocol.server.DeviceConnection;
import net.embr.protocol.server.DeviceConnectionManager;
import net.embr.protocol.server.TrafficReport;
import net.embr.rm.facade.RelationshipManager;
import net.embr.util.PropertiesManager;
import net.embr.util.log.Log;

/**
 * Singleton that tracks the last traffic time per device, wakes a background thread to find idle
 * devices and serialises application-initiated connections per device.
 */
public class AicManager {

    public static final String INACTIVITY_TIMEOUT = "devmgmtservices.aic.inactivity.timeout";
    public static final String AIC_CONNECTION_ATTEMPT_TIMEOUT = "devmgmtservices.aic.connection.attempt.timeout";
    public static final String DEVICE_OPERATION_TRIGGER_ENABLED = "devmgmtservices.aic.device.operation.trigger.enabled";
    
    private static final String DEV_MGMT_SERVCIE_NAME = "management-console";

    public static final long DEFAULT_CONNECTION_ATTEMPT_TIMEOUT = 30000;
    public static final long DEFAULT_INACTIVITY_TIMEOUT = (1000 * 5 * 60); // 5 min
    private static final long MIN_SAMPLE_RATE = 15000L;

    private static AicManager instance;

    private HashMap deviceActivity;
    private long inactiveTimeout;
    private boolean inactivityDetectionDisabled;
    private ArrayList listeners;
    Thread timer;
    boolean run;
    
    private HashMap deviceLock;

    /**
     * AicManager Constructor
     */
    private AicManager() {

        try {
            this.deviceActivity = new HashMap();
            this.inactivityDetectionDisabled = false;

            // A configured value of zero minutes turns inactivity detection off for the life of
            // this instance.
            this.inactiveTimeout = getInactivityTimeoutProperty();
            this.listeners = new ArrayList();
            this.run = false;

            this.deviceLock = new HashMap();
        } catch(Exception e) {
            logMinor("AicManager constructor unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Get an instance of the AicManager
     */
    public static synchronized AicManager getInstance() {
        if (instance == null) {
            instance = new AicManager();
        }
        return instance;
    }

    public void updateDeviceActivity(String lid) {
        // Records the current byte count as the baseline, so only later traffic counts as new
        // activity.
        updateDeviceActivity(lid, System.currentTimeMillis(), getTotalTraffic(lid));
    }

    public void updateDeviceActivity(String lid, long bytes) {
        updateDeviceActivity(lid, System.currentTimeMillis(), bytes);
    }

    /**
     * Log device activity
     */
    public void updateDeviceActivity(String lid, long timeInMillis, long bytes) {
        try {
            // Once detection is disabled, no entries are recorded and the timer never starts.
            if (this.inactivityDetectionDisabled)
                return;

            synchronized (this.deviceActivity) {
                this.deviceActivity.put(lid, new Activity(timeInMillis, bytes));
                // Every update re-checks that the timer thread is alive, so a thread that died is
                // restarted on the next activity.
                startTimerRelentlessly();
            }
         } catch (Exception e) {
             logMinor("AicManager.updateDeviceActivity() unexpected exception: " + e.getMessage());
         }
    }

    /**
     * Clear/Forget device activity
     */
    public void clearDeviceActivity(String lid) {
       try {
           synchronized (this.deviceActivity) {
               this.deviceActivity.remove(lid);
               // The timer runs only while at least one device is tracked; removing the last one
               // stops it.
               if (this.deviceActivity.isEmpty()) {
                   stopTimer();
               }
           }
       } catch(Exception e) {
           logMinor("AicManager.clearDeviceActity() unexpected exception: " + e.getMessage());
       }
    }

    /**
     * Check/Notify to disconnect inactive devices
     *
     */
    public void checkInactivity() {
        try {
            synchronized (this.deviceActivity) {
                long now = System.currentTimeMillis();

                // A copy of the keys: ending an idle device's session clears its entry (through
                // the lost-connection strategy) while this loop runs.
                Iterator iter = new ArrayList(this.deviceActivity.keySet()).iterator();

                while (iter.hasNext()) {
                    String lid = (String) iter.next();
                    // Entries are never removed here, so an idle device is reported again on every
                    // pass until something calls clearDeviceActivity.
                    Activity a = (Activity) this.deviceActivity.get(lid);
                    long totalData = getTotalTraffic(lid);
                    // A higher byte count means traffic arrived since the last sample; the entry
                    // is refreshed instead of being judged idle.
                    if (totalData > a.bytes) {
                        updateDeviceActivity(lid, totalData);
                        continue;
                    }
                    // Example: with the 5 minute default, a device whose last traffic was 300000
                    // ms ago or more is reported.
                    if ((now - a.time) >= this.inactiveTimeout) {
                        notifyInactivity(lid);
                    }
                 }
            }
        } catch(Exception e) {
            logMinor("AicManager.checkInactivity() unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Add an activity listener
     */
    public void addListener(AicInactivityListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Remove an activity listener
     */
    public void removeListener(AicInactivityListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Pass device activity out to application
     */
    public void notifyInactivity(String lid) {
        // Listeners run while the listener lock is held, so a listener that adds or removes
        // listeners from another thread would block until notification finishes.
        synchronized (this.listeners) {
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                AicInactivityListener l = (AicInactivityListener) iter.next();
                l.inactivity(lid);
            }
        }
    }

    /**
    * Get inactivity timeout
    */
    public long getInactivityTimeout() {
        return this.inactiveTimeout;
    }

    /**
     * Get Total Byte Traffic for a LID
     */
    public long getTotalTraffic(String lid) {
        long rv = 0;
        DeviceConnectionManager manager = DeviceConnectionManager.getInstance();
        DeviceConnection dc = manager.getDeviceConnection(new DeviceID(lid));
        if(dc != null){
            TrafficReport report = dc.getTrafficReport();
            // A device with no live connection counts as zero bytes, which never looks like new
            // traffic.
            rv = report.getBytesIn() + report.getBytesOut();
        }
        return rv;
    }

    /**
     * Returns one lock object per LID, created on first use and kept forever, so connect attempts
     * for the same device share a monitor.
     */
    private Object getDeviceLock(String lid){
        synchronized(this.deviceLock){
            Object lock = this.deviceLock.get(lid);
            if(lock == null){
                lock = new Object();
                this.deviceLock.put(lid, lock);
            }
            return lock;
        }
    }
    
    /**
     * Get the inactivy timeout from property file
     */
    private long getInactivityTimeoutProperty() {
        long rv = AicManager.DEFAULT_INACTIVITY_TIMEOUT;
        // Get Inactivity timeout property, if any
        PropertiesManager pm = PropertiesManager.getInstance();

        String timeoutStr = pm.getProperty(AicManager.INACTIVITY_TIMEOUT, null);
        if (timeoutStr != null) {
            try {
                // Property value is in minutes
                rv = Long.parseLong(timeoutStr);
                // The property is in minutes; for example "10" gives 600000 ms. A value that does
                // not parse leaves the 5 minute default.
                rv =  rv * 60 * 1000;

                if (rv == 0) {
                    this.inactivityDetectionDisabled = true;
                }
            } catch (Exception ex) {
            }
        }
        
        return rv;
    }

    /**
     * Whether the device operation trigger is enabled
     */
    public boolean isDeviceOperationTriggerEnabled() {
        // Get property
        PropertiesManager pm = PropertiesManager.getInstance();
        
        return pm.getBooleanProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, false);
    }
    
    /**
     * Get the AIC connection timeout
     */
    public long getAicConnectionTimeoutProperty() {
        long rv = AicManager.DEFAULT_CONNECTION_ATTEMPT_TIMEOUT;
        // Get AIC connection timeout property, if any
        PropertiesManager pm = PropertiesManager.getInstance();

        String timeoutStr = pm.getProperty(AicManager.AIC_CONNECTION_ATTEMPT_TIMEOUT, null);
        if (timeoutStr != null) {
            try {
                // Property value is in seconds
                rv = Long.parseLong(timeoutStr);
                // The property is in seconds; for example "45" gives 45000 ms. A value that does
                // not parse leaves the 30 s default.
                rv =  rv * 1000;
            } catch (Exception ex) {
            }
        }
        
        return rv;
    }

    /**
     * Ensure timer gets started
     */
    private void startTimerRelentlessly() {
        // number of retries plus initial attempt
        final int MAX_QUESTS = 5;

        // Tries up to five times, stopping as soon as the thread is alive; between attempts each
        // step escalates how hard the old thread is discarded.
        for (int i = 0; i < MAX_QUESTS; i++) {
            try {
                startTimer();
                if (timer.isAlive()) {
                    return;
                }
            } catch (Exception e) {
                logMinor("AicManager.startTimerRentlessly() unexpected exception: " + e.getMessage());
                e.printStackTrace();
            }
            try {
                switch (i) {
                    case 0:
                        try { stopTimer(); } catch(Exception e) {  logMinor("AicManager.startTimerRelentlessly retry[1] stopTimer exception: " + e.getMessage()); }
                        logMinor("AicManager.startTimerRelentlessly() retry[1] attempting restart");
                        break;
                    case 1:
                        try { stopTimer(); } catch(Exception e) {  logMinor("AicManager.startTimerRelentlessly retry[2] stopTimer exception: " + e.getMessage()); e.printStackTrace(); }
                        logMajor("AicManager.startTimerRelentlessly() retrt[2] attempting restart");
                        break;
                    case 2:
                        timer = null;
                        stopTimer();
                        logMajor("AicManager.startTimerRelentlessly() retrt[3] attempting restart");
                        break;
                    case 3:
                        if (timer != null) timer.destroy();
                        logMajor("AicManager.startTimerRelentlessly() retrt[4] attempting restart");
                        break;
                    case 4:
                        logMajor("FATAL ERROR: AicManager inactivity monitoring is not functioning");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                logMajor("AicManager inactivity monitoring is not functioning properly");
            }
        }
    }

    /**
    * Start the timer thread
    *
    */
    private void startTimer() throws Exception
    {
        if (this.timer == null)
        {
            // run must be set before start, since the loop exits as soon as it reads false.
            this.run = true;
            this.timer = new Thread() {
                public void run() {
                    // A timer that was stopped and replaced ends, even when run is true again.
                    while (AicManager.this.run && AicManager.this.timer == this) {
                        try {
                            Thread.sleep(smartSampleRate());
                            // Goes through getInstance rather than the enclosing instance; both
                            // refer to the singleton once construction has finished.
                            AicManager.getInstance().checkInactivity();
                        } catch (InterruptedException ie) {
                            //Do nothing
                        } catch (Exception e) {
                            logMinor("AicManager.startTimer().timer unexpected exception: " + e.getMessage());
                        }
                    }
                }
            };
            this.timer.setName("AicInactivityTimer");
        }
        // A thread can be started only once, so it is started only if it is not yet alive.
        if (!this.timer.isAlive()) {
            this.timer.start();
        }
    }

    /**
     * Determine sample rate to check for AIC inactivity 
     */
    private long getSampleRate() throws Exception {   
        // sample once for every 1/5th of inactive @ 3secs extra padding
        long rv = ((inactiveTimeout / 5) + 3000);
        
        // do not sample more often than every "min sample rate" (15s)
        if (rv < MIN_SAMPLE_RATE) {
            // Example: the 5 minute default gives 300000/5 + 3000 = 63000 ms; a 1 minute timeout
            // gives 15000 ms after this floor.
            rv = MIN_SAMPLE_RATE;
        }

        return rv;
    }
    
    /**
     * Determine the "smart" needed sample rate to check for AIC inactivity. 
     */
    final long smartSampleRate() throws Exception {
        
        // Picks the sleep before the next check: the normal rate, 30 s after recent traffic, or
        // sooner if the oldest device expires first, never less than 15 s.
        long rtn = 0;
        
        // smallest device timestamp
        long earliestTimestamp = 0;
        
        // largest device timestamp
        long latestTimestamp = 0;

        // find smallest and largest device timestamp
        synchronized (this.deviceActivity) {

            Iterator iter = this.deviceActivity.keySet().iterator();

            while (iter.hasNext()) {
                String lid = (String) iter.next();
                Activity a = (Activity) this.deviceActivity.get(lid);
                
                // Zero marks "not yet set"; a real timestamp is never zero, so the first entry
                // always seeds the minimum.
                if (earliestTimestamp == 0) { earliestTimestamp = a.time; }
                
                if (a.time < earliestTimestamp) {
                    earliestTimestamp = a.time;
                }
                
                if (a.time > latestTimestamp) {
                    latestTimestamp = a.time;
                }
            }
        }
        
        // number of milliseconds oldest device has left to become inactive
        final long now = System.currentTimeMillis();

        // With an empty map, earliestTimestamp stays 0, so timeleft is very negative and the sleep
        // becomes the 15 s floor.
        final long timeleft = ((earliestTimestamp + inactiveTimeout) - now);
        
        // find the "needed" sample rate
        {
            long needed = getSampleRate();
            
            if (((now - latestTimestamp) < needed)) {
                
                // sample every 30s when a device had recent activity
                
                needed = 30000L;
            }
            
            // Example: needed 63000 and timeleft 20000 gives 20000; timeleft 5000 gives the 15000
            // floor; timeleft 90000 gives 63000.
            rtn = (((timeleft) < needed) ? (timeleft < MIN_SAMPLE_RATE) ? MIN_SAMPLE_RATE : timeleft  : needed );
        }
  
        return rtn;
    }
    
    /**
    * Stop the timer
    *
    */
    private void stopTimer() throws Exception
    {
        this.run = false;
        // The timer itself gets here when it ends the last idle device; interrupting it would
        // break the rest of that disconnect (its DDNS update), and run = false already ends it.
        if (this.timer != null && this.timer != Thread.currentThread())
        {
            this.timer.interrupt();
        }
        // Clearing the reference makes startTimer build a fresh thread, because a stopped thread
        // cannot be restarted.
        this.timer = null;
    }


    /**
     * Class to hold Activity data
     */
    private class Activity
    {
        /**
         * Milliseconds since the epoch.
         */
        public long time; // Time of last activity
        /**
         * Sum of bytes in and out when last sampled, compared against later totals to detect new
         * traffic.
         */
        public long bytes; // total bytes transfered

        public Activity(long time, long bytes)
        {
            this.time = time;
            this.bytes = bytes;
        }
    }

    private void logMajor(String msg) {
        Log.log(this, msg, 8, 2);
    }
    
    final void logMinor(String msg) {
        Log.log(this, msg, 4, 2);
    }

    private void logInfo(String msg) {
        Log.log(this, msg, 2, 2);
    }

    private void logDebug(String msg) {
        Log.log(this, msg, 1, 2);
    }
    

    /**
     * AIC is enabled if the device operation trigger is enabled and the LKA is known
     */
    public static boolean isAicEnabled(String destination) {
        try{
            if (!getInstance().isDeviceOperationTriggerEnabled()) {
                return false;
            }
            else {
                // An exception from either check is logged and treated as disabled.
                return getInstance().isLkaKnown(destination);
            }
        }
        catch(Exception e){
            String msg = "AicManager.isAicEnabled() unexpected exception: " + e.getMessage();
            getInstance().logMinor(msg);
            return false;
        }
    }
    
    private boolean isLkaKnown(String destination) {
        try{
            DeviceManagerImpl impl = DeviceManagerImpl.getInstance();
            String ipAddress = impl.getLastKnownAddress(new DeviceMember(destination));
            // Only an address that resolves counts as known; an empty or unresolvable address
            // means AIC is not used.
            if(ipAddress != null && ipAddress.length() > 0){         
                try{
                    InetAddress address = InetAddress.getByName(ipAddress);
                    if(address != null){
                        return true;
                    }
                }
                catch(UnknownHostException e){
                    return false;
                }         
            }           
            return false;
        }
        catch(Exception e){
            logMinor("AicManager.isLkaKnown() unexpected exception: " + e.getMessage());
            return false;
        }
    }


   /**
    * Attempt AIC connection if AIC is enabled
    * Log failure if applicable
    * 
    * @return whether AIC connection attempt was successful or not (true = success, false = not attempted or failed)
    *         
    */
    public static boolean autoConnect(String lid, Object source) {
        if (!AicManager.isAicEnabled(lid)) {
           return false;
        }
        else {
            List errors = AicManager.connect(lid, source);
            // A null error list means success (or the device was already connected); a failed
            // attempt, including one that threw, gives a non-null list.
            return (errors == null);
        }
    }
    
    /**
     * Attempt and AIC connection to a device
     */
    public static List connect(String lid, Object source) {    	
        // Synchronize using the LID. This ensures that only one thread can request connection to a 
        // given device at a given time.
        synchronized(AicManager.getInstance().getDeviceLock(lid)){
            // Perform the connection
            try {
                
                List l = null;
               
                // Skips the attempt if the device is already connected, so concurrent callers
                // waiting on the same lock do not reconnect.
                if(!DeviceInformationManager.getInstance().isConnected(lid)){
                    ApplicationInitiatedConnectionHelper helper = new ApplicationInitiatedConnectionHelper(AicManager.getServiceUrl(), AicManager.getServer());
                    // clear any previous errors
                    helper.clearErrors();
                    helper.connect(lid);
                    l = helper.getErrors();
                    if(l != null){
                        Log.log(source, "Application initiated connection failed with errors: " + AicManager.formatErrors(l), 
                                2, 2);
                    }
                }
                // Null unless the helper reported failures; a timeout throws, and the catch below
                // returns its message as the error list.
                return l;
            } catch (Exception e) {
                Log.log(source, "Application initiated connection attempt exception: " + e.getMessage(), 
                        4, 2);
                List l = new ArrayList();
                l.add(lid + " " + e.getMessage());
                return l;
            }    
        }
    }


    private static String formatErrors(List errors) {
        StringBuffer rv = new StringBuffer("");
        if (errors != null) {
            Iterator iter = errors.iterator();
            while (iter.hasNext()) {
                // Format the errors for logging
                rv.append(((String) iter.next()) + "\n");
            }
        }
        return rv.toString();
    }

    private static Server getServer(){
        return getSI().getServer(Startup.getName());
    }
    
    private static ServerInfo getSI(){
        return ServerInfo.getInstance();
    }
    
    /**
     * This method queries the RelationshipManager (RM) and gets the url assigned to
     * the "management-console" service name, using its host name or else its IP address.
     * 
     * If neither is available, the method will report the server IP as the host  
     */
    private static String getServiceUrl(){
        RelationshipManager rm = new RelationshipManager();            
        String rv = null;
        
        // Prefers the service host name, then its IP address, then this machine's address; each
        // failed lookup falls through to the next.
        try{
            rv = rm.getService(DEV_MGMT_SERVCIE_NAME).getHostName();          
        }
        catch(Exception e){
        }
       
        if(rv == null){           
            try{
                rv = rm.getService(DEV_MGMT_SERVCIE_NAME).getIpAddress();
            }
            catch(Exception e){
            }
        }
        
        if(rv == null){
            // the service url cannot be determined; report the server IP as the host
            String hostAddr = null;
            try{
                hostAddr = InetAddress.getLocalHost().getHostAddress();
            }
            catch(Exception e){
                hostAddr = "unknown";
            }            
            
            // Always ends with a trailing slash; "unknown" stands in as the host if the local
            // address cannot be found.
            rv = "en://" + hostAddr + "/";
        }       
        return rv;
    }
}
