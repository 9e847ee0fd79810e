package com.pelviza.dms.aic;

import com.pelviza.dms.main.Startup;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apicomp.log.InfoLog;

/*
 * This class will disconnect sessions that have
 * been inactive for the specified timeout period.
 */
public class AicInactiveSessionStrategy implements AicInactivityListener {
    
    /**
     * Called by AicManager for each listener once a device has been idle past the timeout, while
     * AicManager holds its listener and activity locks.
     */
    public void inactivity(String lid) {
        disconnectSession(lid);
    }
    
    /**
     * Disconnect from Device with LID
     */
    private void disconnectSession(String lid) {
        String serverName = Startup.getName();

        Server server = ServerInfo.getInstance().getServer(serverName);
        if (server == null) {
            return;
        }
        
        // A device that has already disconnected has no session, so there is nothing to end.
        Session session = server.getSession(lid);
        if (session == null) {
            return;
        }
        
        session.log("Session terminated because of inactivity." + lid, new InfoLog());
        session.done();
    }
}
