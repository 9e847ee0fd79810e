package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.FirmwareFromDatabase;
import net.embr.fw.application.FirmwareImage;
import net.embr.fw.application.VersionHelper;
import net.embr.rm.facade.PersistenceException;
import net.embr.rm.facade.RelationshipManager;

/**
 * The RCIv2DeviceTypeMgrServer is an extension of RCIv2ServerStrategy which implements the RCI 2 device type
 * manager commands over the host's device types and the firmware images it holds for them.
 *
 * Device types belong to the whole host: a user with a namespace sees only his devices in the counts, and may
 * not create or delete device types.  Times are ISO-8601 in UTC (see RCIv2ReportMgrServer).
 */
public final class RCIv2DeviceTypeMgrServer
    extends RCIv2ServerStrategy
{
    /**
     * Creates the server strategy for the given user namespace.
     */
    public RCIv2DeviceTypeMgrServer( String userNamespace )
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
        // Each direct child is handled in order and sets its own result. Unknown names do not stop
        // the rest.
        ArrayList tagKids = new ArrayList();
        command.getParameters().getChildren( tagKids );

        Iterator itr = tagKids.iterator();
        while( itr.hasNext() )
        {
            KvpNode node = ((KvpNode)itr.next());
            String name = node.getName();

            if ( name.equals( "get_device_types" ) )
            {
                // The command must be an RciCommandImpl.
                doGetDeviceTypes( node, (RciCommandImpl)command );
            }
            else
            if ( name.equals( "create_device_types" ) || name.equals( "delete_device_types" ) )
            {
                doChangeDeviceTypes( node, (RciCommandImpl)command );
            }
            else
                doGenericUnrecognized( node, (RciCommandImpl)command );
        }
    }


    /**
     * Implementation of the 'get_device_types' command: a device_type node for each device type of the host,
     * with its device count and a fw_pack node for each firmware image held for it.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doGetDeviceTypes( KvpNode node, RciCommandImpl command )
    {
        RelationshipManager rm = new RelationshipManager();
        FirmwareFromDatabase fwdb = new FirmwareFromDatabase();
        DeviceManager dm = ServerInfo.getInstance().getDeviceManager();
        // Computed once. When isAllDevices holds, the user is unrestricted and no filtering is
        // done.
        List visibleIds = RCIv2DeviceMgrServer.assembleDeviceIDList( null, false, userNamespace, null );

        KvpNode resultKids = new KvpNode( node.getName() );

        Iterator itr = rm.getDeviceTypes().iterator();
        while( itr.hasNext() )
        {
            String tmpType = (String)itr.next();
            // A copy, so retainAll cannot change the relationship manager's list.
            List deviceIds = new ArrayList( rm.getDevicesOfType( tmpType ) );
            if ( !RCIv2DeviceMgrServer.isAllDevices( visibleIds ) )
            {
                deviceIds.retainAll( visibleIds );
            }

            KvpNode typeNode = new KvpNode( "device_type" );
            typeNode.setAttribute( "name", tmpType );
            // Counts the visible devices of the type, whatever firmware they run.
            RCIv2ReportMgrServer.addValue( typeNode, "total_devices", String.valueOf( deviceIds.size() ) );

            KvpNode fwInfoNode = new KvpNode( "firmware_info" );
            Iterator imageItr = fwdb.getImages( tmpType ).iterator();
            while( imageItr.hasNext() )
            {
                FirmwareImage tmpImage = (FirmwareImage)imageItr.next();

                // Count the devices that run this image.
                int deviceCount = 0;
                Iterator idItr = deviceIds.iterator();
                while( idItr.hasNext() )
                {
                    // A device counts when its firmware version on the image's target equals the
                    // image version. With 3 visible devices, 2 of them on that version, devices is
                    // 2.
                    if ( dm.getDeviceFirmware( new DeviceMember( (String)idItr.next() ), tmpImage.getTarget() ).getVersion() == tmpImage.getVersion() )
                    {
                        deviceCount++;
                    }
                }

                KvpNode packNode = new KvpNode( "fw_pack" );
                packNode.setAttribute( "target", String.valueOf( tmpImage.getTarget() ) );
                packNode.setAttribute( "version", VersionHelper.formatVersion( tmpImage.getVersion() ) );
                RCIv2ReportMgrServer.addValue( packNode, "date_installed", RCIv2ReportMgrServer.formatTime( tmpImage.getDateInstalled() ) );
                RCIv2ReportMgrServer.addValue( packNode, "devices", String.valueOf( deviceCount ) );
                fwInfoNode.addChild( packNode );
            }
            // Added even for a type without images, as an empty firmware_info.
            typeNode.addChild( fwInfoNode );
            resultKids.addChild( typeNode );
        }

        setResult( command, resultKids );
    }


    /**
     * Implementation of the 'create_device_types' and 'delete_device_types' commands: each device_type node
     * underneath names a type to create or delete; the result holds a device_type node for each, with an
     * rci_error node in it where that failed.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doChangeDeviceTypes( KvpNode node, RciCommandImpl command )
    {
        RelationshipManager rm = new RelationshipManager();
        KvpNode resultKids = new KvpNode( node.getName() );

        ArrayList children = new ArrayList();
        node.getChildren( "device_type", children );

        Iterator itr = children.iterator();
        while( itr.hasNext() )
        {
            String tmpType = ((KvpNode)itr.next()).getAttribute( "name" );

            KvpNode typeNode = new KvpNode( "device_type" );
            // A missing name is echoed as "", so every request still gets a device_type node in
            // the result.
            typeNode.setAttribute( "name", ( null == tmpType ) ? "" : tmpType );

            String tmpDesc = null;
            // Checked first: a namespaced user gets this error even for a missing name, and
            // nothing is changed.
            if ( !"".equals( userNamespace ) )
            {
                tmpDesc = "UserSpaceException: device types may not be changed by a user with a user space.";
            }
            else
            if ( ( null == tmpType ) || "".equals( tmpType ) )
            {
                tmpDesc = "DeviceTypeNameNotSpecifiedException.";
            }
            else
            {
                try
                {
                    // Only create_device_types and delete_device_types reach this method.
                    if ( node.getName().equals( "create_device_types" ) )
                    {
                        rm.addDeviceType( tmpType );
                    }
                    else
                    {
                        rm.deleteDeviceType( tmpType );
                    }
                }
                catch ( PersistenceException ex )
                {
                    // Failure is per type; the remaining types are still tried.
                    tmpDesc = new StringBuffer( "PersistenceException: " ).append( ex.getMessage() ).toString();
                }
            }

            if ( null != tmpDesc )
            {
                typeNode.addError( new RciCommandError( "", 1, 1, tmpDesc ) );
            }
            resultKids.addChild( typeNode );
        }

        setResult( command, resultKids );
    }
}
