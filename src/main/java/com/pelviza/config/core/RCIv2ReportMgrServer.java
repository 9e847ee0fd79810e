package com.pelviza.config.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.embr.dp.db.DeviceInformationManager;
import net.embr.dp.db.SessionLogRecord;
import net.embr.dp.db.SessionRecord;
import net.embr.rm.db.ManagedDeviceOffering;

/**
 * The RCIv2ReportMgrServer is an extension of RCIv2ServerStrategy which implements the RCI 2 report manager
 * commands over the host's session records.
 *
 * Times are ISO-8601 in UTC ("2024-01-31T12:00:00Z"), durations are whole seconds.  upload_bytes are the bytes
 * the server received from the device, download_bytes the bytes it sent to it.  A session still open has no
 * datetime_disconnect and no duration, and counts for no duration in get_summary.
 */
public final class RCIv2ReportMgrServer
    extends RCIv2ServerStrategy
{
    /**
     * Creates the server strategy for the given user namespace.
     */
    public RCIv2ReportMgrServer( String userNamespace )
    {
        super( userNamespace );
    }


    /**
     * Implementation of RCIv2ServerStrategy.  Each node directly under the command parameters is dispatched to
     * its handler.
     *
     * @param command - the RCI 2 server command to be satisfied
     */
    public synchronized void execute( RciCommand command )
    {
        // getChildren fills the list given, so it starts empty and receives every node under the
        // parameters, in order.
        ArrayList tagKids = new ArrayList();
        command.getParameters().getChildren( tagKids );

        Iterator itr = tagKids.iterator();
        while( itr.hasNext() )
        {
            KvpNode node = ((KvpNode)itr.next());
            String name = node.getName();

            try
            {
                // The three reports share one handler because they share the device selection and
                // differ only in what each device node holds.
                if ( name.equals( "get_connection" ) || name.equals( "get_sessions" ) || name.equals( "get_summary" ) )
                {
                    doDeviceReport( node, (RciCommandImpl)command );
                }
                else
                if ( name.equals( "get_session_logs" ) )
                {
                    doGetSessionLogs( node, (RciCommandImpl)command );
                }
                else
                    doGenericUnrecognized( node, (RciCommandImpl)command );
            }
            catch ( NumberFormatException ex )
            {
                // An offset or count that is not a number.
                KvpNode errorKids = new KvpNode( name );
                // Raised by getInt before the handler reaches its own setResult, so this error
                // node becomes the result for this command node.
                errorKids.addError( new RciCommandError( "", 1, 1,
                    new StringBuffer( "NumberFormatException: " ).append( ex.getMessage() ).toString() ) );
                setResult( (RciCommandImpl)command, errorKids );
            }
        }
    }


    /**
     * Implementation of the 'get_connection', 'get_sessions' and 'get_summary' commands: a device node for each
     * device of the 'devices' node (all the user's devices when there is none).
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doDeviceReport( KvpNode node, RciCommandImpl command )
    {
        KvpNode resultKids = new KvpNode( node.getName() );
        KvpNode errorKids = new KvpNode();
        DeviceInformationManager dim = DeviceInformationManager.getInstance();

        Iterator itr = getDeviceIds( node.getChild( "devices" ), errorKids ).iterator();
        while( itr.hasNext() )
        {
            String tmpId = (String)itr.next();
            List sessions = dim.getSessions( tmpId );
            // The final entry in getSessions order, or null for a device with no sessions;
            // get_connection and get_summary both fall back on it.
            SessionRecord last = sessions.isEmpty() ? null : (SessionRecord)sessions.get( sessions.size() - 1 );

            KvpNode deviceNode = new KvpNode( "device" );
            deviceNode.setAttribute( "id", tmpId );

            if ( node.getName().equals( "get_connection" ) )
            {
                // The current session, else the last one.
                SessionRecord current = dim.getCurrentSession( tmpId );
                // Reflects only the current session, read before the fallback to the last one
                // replaces it.
                addValue( deviceNode, "connected", String.valueOf( null != current ) );
                if ( null == current )
                {
                    current = last;
                }
                if ( null != current )
                {
                    addValue( deviceNode, "session_id", String.valueOf( current.getId() ) );
                    addValue( deviceNode, "last_rx_time", formatTime( current.getLastReceiveTime() ) );
                    addValue( deviceNode, "last_tx_time", formatTime( current.getLastSendTime() ) );
                }
            }
            else
            if ( node.getName().equals( "get_sessions" ) )
            {
                // all_sessions="true" returns every session, else the page of offset and count.
                Iterator sessionItr = ( getFlag( node, "all_sessions" ) ? sessions : getPage( node, sessions ) ).iterator();
                while( sessionItr.hasNext() )
                {
                    deviceNode.addChild( makeSessionNode( (SessionRecord)sessionItr.next(), getFlag( node, "ids_only" ) ) );
                }
            }
            else
            {
                // Sums are kept in long so that many large byte counts do not wrap.
                long duration = 0;
                long upload = 0;
                long download = 0;
                Iterator sessionItr = sessions.iterator();
                while( sessionItr.hasNext() )
                {
                    SessionRecord tmpSession = (SessionRecord)sessionItr.next();
                    // An open session adds 0 here, but it still counts in number_sessions.
                    duration += getDuration( tmpSession );
                    upload += tmpSession.getBytesIn();
                    download += tmpSession.getBytesOut();
                }

                addValue( deviceNode, "number_sessions", String.valueOf( sessions.size() ) );
                addValue( deviceNode, "sessions_duration", String.valueOf( duration ) );
                if ( null != last )
                {
                    addValue( deviceNode, "last_connection", formatTime( last.getConnectTime() ) );
                }
                KvpNode usageNode = new KvpNode( "usage_summary" );
                addValue( usageNode, "upload", String.valueOf( upload ) );
                addValue( usageNode, "download", String.valueOf( download ) );
                deviceNode.addChild( usageNode );
            }
            resultKids.addChild( deviceNode );
        }
        // The error node follows the device nodes and is added even when it holds no errors.
        resultKids.addChild( errorKids );

        setResult( command, resultKids );
    }


    /**
     * Implementation of the 'get_session_logs' command: the session_log records of each device_session node
     * given (its 'id' attribute), paged by the 'offset' and 'count' nodes.  Without device_session nodes, a
     * device node for each device of the 'devices' node (all the user's devices when there is none) holds a
     * device_session node with the records of each of its sessions.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doGetSessionLogs( KvpNode node, RciCommandImpl command )
    {
        KvpNode resultKids = new KvpNode( node.getName() );
        DeviceInformationManager dim = DeviceInformationManager.getInstance();
        // Fetched once with no devices node, so every device_session id is checked against all the
        // devices the user may see.
        List visibleIds = RCIv2DeviceMgrServer.assembleDeviceIDList( null, false, userNamespace, null );

        ArrayList children = new ArrayList();
        node.getChildren( "device_session", children );

        // Device listing runs only without device_session nodes; the list then stays empty, so the
        // loop below adds nothing and one setResult covers both paths.
        if ( children.isEmpty() )
        {
            KvpNode errorKids = new KvpNode();
            Iterator deviceItr = getDeviceIds( node.getChild( "devices" ), errorKids ).iterator();
            while( deviceItr.hasNext() )
            {
                String tmpDeviceId = (String)deviceItr.next();
                KvpNode deviceNode = new KvpNode( "device" );
                deviceNode.setAttribute( "id", tmpDeviceId );

                Iterator sessionItr = dim.getSessions( tmpDeviceId ).iterator();
                while( sessionItr.hasNext() )
                {
                    SessionRecord tmpSession = (SessionRecord)sessionItr.next();
                    KvpNode sessionNode = new KvpNode( "device_session" );
                    sessionNode.setAttribute( "id", String.valueOf( tmpSession.getId() ) );
                    addLogNodes( node, tmpSession, sessionNode );
                    deviceNode.addChild( sessionNode );
                }
                resultKids.addChild( deviceNode );
            }
            resultKids.addChild( errorKids );
        }

        Iterator itr = children.iterator();
        while( itr.hasNext() )
        {
            String tmpId = ((KvpNode)itr.next()).getAttribute( "id" );

            KvpNode sessionNode = new KvpNode( "device_session" );
            // A missing id is echoed as an empty attribute, while the error text below reads
            // "null".
            sessionNode.setAttribute( "id", ( null == tmpId ) ? "" : tmpId );

            SessionRecord session = null;
            try
            {
                // A missing id makes Long.parseLong throw NumberFormatException too, so it ends up
                // as an unknown session.
                session = dim.getSession( Long.parseLong( tmpId ) );
            }
            catch ( NumberFormatException ex )
            {
                // Reported as an unknown session.
            }

            // A session on a device the user cannot see gets the same error as a missing one, so
            // the reply does not tell the two apart.
            if ( ( null == session ) || !isVisible( visibleIds, session.getDeviceId() ) )
            {
                sessionNode.addError( new RciCommandError( "", 1, 1,
                    new StringBuffer( "UnknownSessionException: " ).append( tmpId ).toString() ) );
            }
            else
            {
                addLogNodes( node, session, sessionNode );
            }
            resultKids.addChild( sessionNode );
        }

        setResult( command, resultKids );
    }


    /**
     * Adds a session_log node to the session node for each log record of the session in the page of the
     * command node.
     */
    private static void addLogNodes( KvpNode node, SessionRecord session, KvpNode sessionNode )
    {
        // Paging applies to each session's log list on its own.
        Iterator logItr = getPage( node, session.getLogs() ).iterator();
        while( logItr.hasNext() )
        {
            SessionLogRecord tmpLog = (SessionLogRecord)logItr.next();

            KvpNode logNode = new KvpNode( "session_log" );
            addValue( logNode, "message", tmpLog.getMessage() );
            addValue( logNode, "severity", String.valueOf( tmpLog.getSeverity() ) );
            addValue( logNode, "datetime", formatTime( tmpLog.getTime() ) );
            sessionNode.addChild( logNode );
        }
    }


    /**
     * @return List - the ids of the devices of the 'devices' node (all when null) that the user can see.
     */
    private List getDeviceIds( KvpNode devicesNode, KvpNode resultErrors )
    {
        // assembleDeviceIDList keeps only the devices of the user namespace.
        List offerings = RCIv2DeviceMgrServer.getManagedDeviceOfferings(
            RCIv2DeviceMgrServer.assembleDeviceIDList( devicesNode, true, userNamespace, resultErrors ) );

        // Ids come out in the order of the offerings.
        List result = new ArrayList();
        Iterator itr = offerings.iterator();
        while( itr.hasNext() )
        {
            result.add( ((ManagedDeviceOffering)itr.next()).getDeviceID() );
        }
        return( result );
    }


    /**
     * @return boolean - true when the device is one of visibleIds (the user's devices, or "*" for all).
     */
    private static boolean isVisible( List visibleIds, String deviceId )
    {
        return( RCIv2DeviceMgrServer.isAllDevices( visibleIds ) || visibleIds.contains( deviceId ) );
    }


    /**
     * @return List - the records of the page that the 'offset' node (default 0) and the 'count' node (default
     *  all) of the command node select; empty for an offset past the end.
     */
    private static List getPage( KvpNode node, List records )
    {
        // The offset is clamped to 0..size: with 10 records, -3 gives 0 and 15 gives 10, an empty
        // page.
        int offset = Math.min( records.size(), Math.max( 0, getInt( node, "offset", 0 ) ) );
        int count = getInt( node, "count", -1 );
        // The count is compared with the remaining records instead of being added to the offset,
        // so a huge count cannot overflow. With 10 records, offset 8 and count 5 give records 8
        // and 9; a missing or negative count runs to the end, and a count of 0 gives nothing.
        return( records.subList( offset, ( ( 0 > count ) || ( records.size() - offset < count ) ) ? records.size() : offset + count ) );
    }


    /**
     * @return KvpNode - the device_session node of a session record, with only its id when idsOnly is set.
     */
    private static KvpNode makeSessionNode( SessionRecord session, boolean idsOnly )
    {
        KvpNode sessionNode = new KvpNode( "device_session" );
        sessionNode.setAttribute( "id", String.valueOf( session.getId() ) );
        if ( !idsOnly )
        {
            addValue( sessionNode, "datetime_connect", formatTime( session.getConnectTime() ) );
            // A disconnect time of 0 marks an open session, which gets neither datetime_disconnect
            // nor duration.
            if ( 0 != session.getDisconnectTime() )
            {
                addValue( sessionNode, "datetime_disconnect", formatTime( session.getDisconnectTime() ) );
                addValue( sessionNode, "duration", String.valueOf( getDuration( session ) ) );
            }
            // addValue drops a null address, so net_addr may be absent.
            addValue( sessionNode, "net_addr", session.getNetworkAddress() );
            addValue( sessionNode, "upload_bytes", String.valueOf( session.getBytesIn() ) );
            addValue( sessionNode, "download_bytes", String.valueOf( session.getBytesOut() ) );
        }
        return( sessionNode );
    }


    /**
     * @return long - the seconds an ended session lasted; 0 while it is open.
     */
    private static long getDuration( SessionRecord session )
    {
        // Integer division truncates: a session that lasted 61500 ms reports 61 seconds.
        return( ( 0 == session.getDisconnectTime() ) ? 0 : ( session.getDisconnectTime() - session.getConnectTime() ) / 1000 );
    }


    /**
     * @return int - the integer value of the named child node, or def when there is none.
     */
    private static int getInt( KvpNode node, String name, int def )
    {
        KvpNode child = node.getChild( name );
        // A blank value counts as absent; any other non-number throws NumberFormatException, which
        // execute turns into the command's error.
        return( ( ( null == child ) || ( 0 == child.getStringValue().trim().length() ) ) ? def : Integer.parseInt( child.getStringValue().trim() ) );
    }


    /**
     * @return boolean - true when the named child node holds an 'on' value ("true", "yes", ...).
     */
    private static boolean getFlag( KvpNode node, String name )
    {
        KvpNode child = node.getChild( name );
        return( ( null != child ) && RciProtocol.parseOnOff( child.getStringValue().trim() ) );
    }


    /**
     * Adds a child node with the given string value; nothing when the value is null.
     */
    static void addValue( KvpNode parent, String name, String value )
    {
        // Callers depend on this so that a formatTime of 0 or a null field leaves the node out.
        if ( null != value )
        {
            KvpNode valueNode = new KvpNode( name );
            valueNode.setStringValue( value );
            parent.addChild( valueNode );
        }
    }


    /**
     * @return String - the time (milliseconds since 1970) as ISO-8601 in UTC, or null for 0 (no time).
     */
    static String formatTime( long time )
    {
        // 0 means no time, and returning null makes addValue leave the node out.
        if ( 0 == time )
        {
            return( null );
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Example:
        // 86400000 gives "1970-01-02T00:00:00Z".
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return( format.format( new Date( time ) ) );
    }
}
