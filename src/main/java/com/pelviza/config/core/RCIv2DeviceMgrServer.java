/*
 * Serves the RCI 2 device-manager commands: execute picks each top-level parameter node by name
 * and sends it to a handler that writes a KvpNode result tree onto the command. Create, modify and
 * delete share doGenericDeviceMutation, which runs a DoGenericDeviceMutation callback on each
 * device node with one RelationshipManager. get_devices, get_properties and do_commands first
 * resolve their target IDs with assembleDeviceIDList, which expands '*', groups and the user
 * namespace, and then look the devices up through getManagedDeviceOfferings or SoftDeviceManager.
 * do_commands sends each sub-command through processCommand, which either runs an RCI 1 command on
 * each soft device and merges the answers, or calls a bulk connect, disconnect, redirect or
 * firmware helper; processCommandError shapes every failure report. The inherited userNamespace
 * limits which devices reads, modifies and deletes can reach, and execute is synchronized, so each
 * server instance runs one command at a time.
 */
package com.pelviza.config.core;

import com.pelviza.config.util.Base64;
import com.pelviza.dms.DeviceConnecter;
import com.pelviza.dms.DeviceDisconnecter;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.DeviceRedirecter;
import com.pelviza.dms.FirmwareUpdateException;
import com.pelviza.dms.FirmwareUpdater;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.SoftDeviceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import net.embr.dp.api.srvint.DeviceLicenseException;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.dp.db.ConfigDB;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.rm.facade.AddDeviceHookException;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.DeviceTypeInfo;
import net.embr.rm.facade.DuplicateDeviceException;
import net.embr.rm.facade.PersistenceException;
import net.embr.rm.facade.RelationshipManager;
import net.embr.rm.facade.UnknownDeviceException;
import net.embr.rm.facade.UnknownOfferingException;
import net.embr.rm.utility.HostNameUtils;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;

/**
 * The RCIv2DeviceMgrServer is an extension of RCIv2ServerStrategy which implements the RCI 2 device manager
 * commands.
 */
public final class RCIv2DeviceMgrServer
    extends RCIv2ServerStrategy
{
    /**
     * Creates the server strategy for the given user namespace.
     */
    public RCIv2DeviceMgrServer(String userNamespace)
    {
        // The superclass keeps the namespace as userNamespace. An empty string means the caller is
        // not limited to a group; assembleDeviceIDList and assertInUserNamespace both test for
        // that case.
        super(userNamespace);
    }


    /**
     * Implementation of RCIv2ServerStrategy.  Each node directly under the command parameters is dispatched to
     * its handler.
     *
     * @param command - the RCI 2 server command to be satisfied
     */
    public synchronized void execute( RciCommand command )
    {
        // A HashSet has no defined order, so when one request holds several command nodes they are
        // handled in whatever order the set yields.
        HashSet tagKids = new HashSet();

        // Get the list of nodes directly underneath the root parameters node.
        command.getParameters().getChildren( tagKids );

        // Enumerate over the device modifications.
        Iterator itr = tagKids.iterator();
        // A name that matches none of the six commands below is passed to doGenericUnrecognized
        // instead.
        while( itr.hasNext() )
        {
            KvpNode node = ((KvpNode)itr.next());

            // Names are compared exactly and are case-sensitive, so "Create_Devices" falls through
            // to the unrecognized branch.
            if ( node.getName().equals( "create_devices" ) )
            {
                // Every handler needs RciCommandImpl for createResult and setResultData, so a
                // command of any other RciCommand type makes this cast throw ClassCastException.
                doCreateDevices( node, (RciCommandImpl)command );
            }
            else
            if ( node.getName().equals( "modify_devices" ) )
            {
                doModifyDevices( node, (RciCommandImpl)command );
            }
            else
            if ( node.getName().equals( "delete_devices" ) )
            {
                doDeleteDevices( node, (RciCommandImpl)command );
            }
            else
            if ( node.getName().equals( "get_devices" ) )
            {
                doGetDevices( node, (RciCommandImpl)command );
            }
            else
            if ( node.getName().equals( "get_properties" ) )
            {
                doGetProperties( node, (RciCommandImpl)command );
            }
            else
            if ( node.getName().equals( "do_commands" ) )
            {
                doDoCommands( node, (RciCommandImpl)command );
            }
            else
                doGenericUnrecognized( node, (RciCommandImpl)command );
        }
    }


    /**
     * This method implements the "create_devices" command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doCreateDevices( KvpNode node, RciCommandImpl command )
    {
        // Passing true makes DoUpdateDevice register a new device. That path requires a
        // deviceTypeName property and does not run the namespace check that modify runs.
        doGenericDeviceMutation( node, command, new DoUpdateDevice( true ) );
    }

    /**
     * This method implements the "modify_devices" command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doModifyDevices( KvpNode node, RciCommandImpl command )
    {
        // Passing false makes DoUpdateDevice work on an existing device. It first checks that the
        // device lies in the caller's namespace, then changes only the properties that were
        // supplied.
        doGenericDeviceMutation( node, command, new DoUpdateDevice( false ) );
    }


    /**
     * This method implements the "delete_devices" command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doDeleteDevices( KvpNode node, RciCommandImpl command )
    {
        // DoRemoveDevice checks the namespace, drops the device's host-name registration and then
        // deletes the device.
        doGenericDeviceMutation( node, command, new DoRemoveDevice() );
    }


    /**
     * This is a common function that facilitates iteration through multiple device requests.  For each device node
     * underneath the command, the action given by the caller (DoUpdateDevice or DoRemoveDevice) is performed.
     *
     * @param node - the node representing the command (i.e. create_devices, modify_devices, delete_devices)
     * @param command - the command being executed
     * @param actionObj - the mutation applied to each device node
     */
    private void doGenericDeviceMutation( KvpNode node, RciCommandImpl command, DoGenericDeviceMutation actionObj )
    {
        // One RelationshipManager is created per request and passed into every execute call, so
        // all device nodes in the request share it.
        RelationshipManager rm = new RelationshipManager();
        // The result node copies the command's name, so the response mirrors the request. For
        // example, a create_devices request with two device children returns a create_devices node
        // holding two result children.
        KvpNode resultErrrors = new KvpNode();
        resultErrrors.setName( node.getName() );

        // Get the list of device nodes directly underneath the command node.
        ArrayList children = new ArrayList();
        // Only children named "device" are processed and any others are ignored. If there are
        // none, the response still holds the empty command-named node.
        node.getChildren( "device", children );

        // Enumerate over the device modifications.
        Iterator itr = children.iterator();
        while( itr.hasNext() )
        {
            KvpNode tmpDeviceMod = ((KvpNode)itr.next());

            // Perform the mutation on the device
            KvpNode tmpResult = actionObj.execute( rm, tmpDeviceMod );
            resultErrrors.addChild( tmpResult );
        }

        // Each handler wraps its named node in an unnamed root node before storing it as the
        // result data.
        KvpNode result = new KvpNode();
        result.addChild( resultErrrors );

        // All handlers call createResult before setResultData, and no handler changes the result
        // after setting it.
        command.createResult();
        command.setResultData( result );
    }


    /**
     * Implementation of the 'get_devices' command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doGetDevices( KvpNode node, RciCommandImpl command )
    {
        List offerings;
        KvpNode resultKids = new KvpNode();
        resultKids.setName( "get_devices" );

        KvpNode errorKids = new KvpNode();

        // With a null devices node, assembleDeviceIDList treats the request as all devices. An
        // empty namespace yields the single entry "*"; otherwise it yields the provisioned members
        // of the namespace's group. No error node is built on that path, so errorKids stays empty.
        List deviceIds = assembleDeviceIDList( null, true, userNamespace, errorKids );

        // Get all the devices available to this user namespace
        offerings = getManagedDeviceOfferings( deviceIds );

        Iterator itr = offerings.iterator();
        while( itr.hasNext() )
        {
            KvpNode tmpKvpNode = new KvpNode();
            tmpKvpNode.setName( "device" );
            // Only the device ID is reported. Callers use get_properties for anything more.
            tmpKvpNode.setAttribute( "id", ((ManagedDeviceOffering)itr.next()).getDeviceID() );
            resultKids.addChild( tmpKvpNode );
        }

        KvpNode result = new KvpNode();
        result.addChild( resultKids );
        command.createResult();
        command.setResultData( result );
    }


    /**
     * Implementation of the 'get_properties' command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doGetProperties( KvpNode node, RciCommandImpl command )
    {
        // The devices child may be absent. getChild then gives null, and assembleDeviceIDList
        // reads that as all devices.
        KvpNode devicesNode = node.getChild( "devices" );

        KvpNode errorKids = new KvpNode();
        List deviceIds = assembleDeviceIDList( devicesNode, true, userNamespace, errorKids );

        // Get all the device properties
        KvpNode getPropsData = new KvpNode();
        getPropsData.setName( "get_properties" );

        SoftDeviceManager sdm = SoftDeviceManager.getInstance();
        HashMap devPropsMap;
        // A list holding only "*" reads properties for every soft device; any other list, such as
        // ["a","b"], reads only those IDs.
        if ( isAllDevices( deviceIds ) )
        {
            devPropsMap = sdm.getProperties();
        }
        else
        {
            devPropsMap = sdm.getProperties( deviceIds );
        }

        // The map's keys are device IDs and its values are SoftDeviceProperties. Because it is a
        // HashMap, the order of device nodes in the response is not defined.
        Set entries = devPropsMap.keySet();
        // One formatter serves every property of every device, since it keeps no state.
        PropertyNodeFormatter formatter = new PropertyNodeFormatter();
        ArrayList propNames = new ArrayList();

        // For each device ID.
        Iterator devItr = entries.iterator();
        while( devItr.hasNext() )
        {
            String tmpDevId = (String)devItr.next();

            KvpNode deviceNode = new KvpNode();
            deviceNode.setName( "device" );
            deviceNode.setAttribute( "id", tmpDevId );

            SoftDeviceProperties deviceProps = (SoftDeviceProperties)devPropsMap.get( tmpDevId );

            // For each property name.
            propNames.clear();
            // propNames is shared by all passes of the device loop and is cleared just before each
            // fill.
            deviceProps.getPropertyNames( propNames );
            Iterator propItr = propNames.iterator();
            while( propItr.hasNext() )
            {
                String tmpPropName = (String)propItr.next();
                String tmpPropValue = deviceProps.getProperty( tmpPropName );
                // Every value is sent as a string child, whatever its type on the device.
                KvpNode tmpNode = formatter.makeNode( tmpPropName, tmpPropValue );
                deviceNode.addChild( tmpNode );
            }
            getPropsData.addChild( deviceNode );
        }

        KvpNode result = new KvpNode();
        result.addChild( getPropsData );

        command.createResult();
        command.setResultData( result );
    }


    /**
     * Builds response nodes for get_properties and holds no state, so one instance can be reused
     * for any number of calls.
     */
    private class PropertyNodeFormatter
    {
        public PropertyNodeFormatter()
        {
            ;
        }
        public KvpNode makeNode( String key, String value )
        {
            // For example, makeNode("hostName", "dev1") gives a property node named hostName
            // holding a string child with "dev1". Unlike the property echoes DoUpdateDevice
            // builds, this node has no class attribute.
            KvpNode propertyNode = new KvpNode( "property" );
            propertyNode.setAttribute( "name", key );

            KvpNode stringNode = new KvpNode( "string" );
            stringNode.setStringValue( value );
            propertyNode.addChild( stringNode );
            return( propertyNode );
        }
    }


    /**
     * Implementation of the 'do_commands' command.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doDoCommands( KvpNode node, RciCommandImpl command )
    {
        KvpNode errorKids = new KvpNode();
        KvpNode devicesNode = node.getChild( "devices" );
        // The target IDs come from the request's devices child, or cover all devices in the
        // namespace when that child is missing.
        List deviceIds = assembleDeviceIDList( devicesNode, true, userNamespace, errorKids );

        // Convert the device-ids to an array of ManagedDeviceOfferings
        List managedDevices = getManagedDeviceOfferings( deviceIds );

        // The request must carry a commands child, because getChildren is called on it directly.
        // Each child of commands is one sub-command, identified by its node name.
        KvpNode commandsNode = node.getChild( "commands" );
        ArrayList commandChildren = new ArrayList();
        commandsNode.getChildren( commandChildren );

        KvpNode doCommandsData = new KvpNode();
        doCommandsData.setName( "do_commands" );

        // Run all the non-aggregated commands first.
        ArrayList nonAggregatedCmds = new ArrayList();
        ArrayList aggregatedCmds = new ArrayList();
        Iterator itr = commandChildren.iterator();
        while( itr.hasNext() )
        {
            KvpNode tmpCmdNode = (KvpNode)itr.next();
            String tmpAttr = tmpCmdNode.getAttribute( "aggregate" );
            // A command counts as aggregated only when its aggregate attribute is exactly "true".
            // "TRUE", "yes" or a missing attribute all put it on the per-device path.
            if ( ( null != tmpAttr ) && ( "true".equals( tmpAttr ) ) )
            {
                aggregatedCmds.add( tmpCmdNode );
            }
            else
            {
                nonAggregatedCmds.add( tmpCmdNode );
            }
        }

        // On the per-device path the outer loop runs over devices and the inner loop over
        // commands. For example, 2 devices and 3 commands make 6 processCommand calls: all three
        // commands on the first device, then all three on the second.
        if ( 0 < nonAggregatedCmds.size() )
        {
            // For each device.
            itr = managedDevices.iterator();
            while( itr.hasNext() )
            {
                ManagedDeviceOffering tmpDevice = (ManagedDeviceOffering)itr.next();

                // Run the array of commands through this device.
                Iterator cmdItr = nonAggregatedCmds.iterator();
                while( cmdItr.hasNext() )
                {
                    KvpNode tmpCmdNode = (KvpNode)cmdItr.next();
                    KvpNode tmpCmd = tmpCmdNode.copy( false );
                    // The aggregate flag is removed from the output node so the response does not
                    // echo it. processCommand still reads the untouched tmpCmdNode to decide which
                    // command to run.
                    tmpCmd.removeAttribute( "aggregate" );

                    KvpNode tmpErrorData = new KvpNode();

                    // Run the non-aggregated command.
                    ArrayList singleDeviceList = new ArrayList( 1 );
                    singleDeviceList.add( tmpDevice );
                    // A one-element list makes processCommand report errors under this device's ID
                    // and keeps the success data for this device alone, with no intersection
                    // across devices.
                    processCommand( singleDeviceList, tmpCmdNode, tmpCmd, tmpErrorData );

                    // tmpCmd counts as changed only when processCommand wrote into it. For
                    // example, load_firmware with no image child writes nothing, so this device
                    // gets no entry for that command.
                    if ( tmpCmd.hasChanged() )
                    {
                        KvpNode deviceNode = new KvpNode();
                        deviceNode.setName( "device" );
                        deviceNode.setAttribute( "id", tmpDevice.getDeviceID() );
                        deviceNode.addChild( tmpCmd );

                        KvpNode wrapperNode = new KvpNode();
                        wrapperNode.addChild( deviceNode );

                        // The unnamed wrapper holds one device node. It is added with
                        // addChildrenOnAttribute keyed on "id", the same call and key that the
                        // error and verbose paths use below.
                        doCommandsData.addChildrenOnAttribute( wrapperNode, "id" );
                    }

                    if ( tmpErrorData.hasChanged() )
                    {
                        doCommandsData.addChildrenOnAttribute( tmpErrorData, "id" );
                    }
                }
            }
        }

        if ( 0 < aggregatedCmds.size() )
        {
            KvpNode devicesNode2 = new KvpNode();
            devicesNode2.setName( "devices" );
            // The changed flag is cleared after naming. hasChanged at the end of this block then
            // reflects only the command results added in the loop, so a run that yields only
            // errors adds no devices node.
            devicesNode2.resetChanged();

            itr = aggregatedCmds.iterator();
            while( itr.hasNext() )
            {
                KvpNode tmpCmdNode = (KvpNode)itr.next();
                KvpNode tmpCmd = tmpCmdNode.copy( false );
                tmpCmd.removeAttribute( "aggregate" );

                KvpNode tmpErrorData = new KvpNode();

                // Aggregated commands run once over the whole device list. RCI 1 commands then
                // merge their successful answers into one node, and the bulk helpers receive every
                // ID in one call.
                processCommand( managedDevices, tmpCmdNode, tmpCmd, tmpErrorData );

                if ( tmpCmd.hasChanged() )
                {
                    // Aggregated results are placed under a single devices node rather than per
                    // device, since they describe the set as a whole.
                    devicesNode2.addChild( tmpCmd );
                }
                if ( tmpErrorData.hasChanged() )
                {
                    doCommandsData.addChildrenOnAttribute( tmpErrorData, "id" );
                }
            }

            if ( devicesNode2.hasChanged() )
            {
                doCommandsData.addChild( devicesNode2 );
            }
        }

        // Return node for every device in verbose mode.
        String tmpAttr = commandsNode.getAttribute( "verbose" );
        // The verbose flag is read from the commands node, not from each command, and must be
        // exactly "true". It adds a bare device entry for every resolved device, including devices
        // that produced no output, through the same keyed add as above.
        if ( ( null != tmpAttr ) && ( "true".equals( tmpAttr ) ) )
        {
            itr = managedDevices.iterator();
            while( itr.hasNext() )
            {
                KvpNode deviceNode = new KvpNode( "device" );
                deviceNode.setAttribute( "id", ((ManagedDeviceOffering)itr.next()).getDeviceID() );

                KvpNode wrapperNode = new KvpNode();
                wrapperNode.addChild( deviceNode );

                doCommandsData.addChildrenOnAttribute( wrapperNode, "id" );
            }
        }

        KvpNode resultNode = new KvpNode();
        resultNode.addChild( doCommandsData );

        command.createResult();
        command.setResultData( resultNode );
    }


    /**
     * Runs one sub-command against the given devices. Successes go into outCmdNode and failures
     * into outErrorData through processCommandError, and each output node is marked changed when
     * written so the caller knows to emit it.
     */
    private void processCommand( List managedDevices, KvpNode commandNode, KvpNode outCmdNode, KvpNode outErrorData )
    {
        RciCommand subCommand = null;
        String commandName = commandNode.getName();

        // The RCI 1 command classes take the request node when they need its content. reboot,
        // rci_backup and rci_restore are built without it.
        if ( commandName.equals( "query_setting" ) )
        {
            subCommand = new RCIv1QuerySetting( commandNode );
        }
        else
        if ( commandName.equals( "set_setting" ) )
        {
            subCommand = new RCIv1SetSetting( commandNode );
        }
        else
        if ( commandName.equals( "query_state" ) )
        {
            subCommand = new RCIv1QueryState( commandNode );
        }
        else
        if ( commandName.equals( "set_state" ) )
        {
            subCommand = new RCIv1SetState( commandNode );
        }
        else
        if ( commandName.equals( "reboot" ) )
        {
            subCommand = new RCIv1Reboot();
        }
        else
        if ( commandName.equals( "set_factory_default" ) )
        {
            subCommand = new RCIv1SetFactoryDefault( commandNode );
        }
        else
        if ( commandName.equals( "rci_backup" ) )
        {
            subCommand = new RCIv1Backup();
        }
        else
        if ( commandName.equals( "rci_restore" ) )
        {
            subCommand = new RCIv1Restore();
        }

        // subCommand stays null for any name outside the RCI 1 set, and the code then takes the
        // bulk branch further down. A single subCommand instance is used for every device in the
        // list.
        if ( null != subCommand )
        {
            // processSuccesses counts the devices that finished without errors. It decides whether
            // the next success is merged in as a starting point or intersected with what is
            // already there.
            int processSuccesses = 0;
            KvpNode mergeNode = new KvpNode();

            Iterator itr = managedDevices.iterator();
            while( itr.hasNext() )
            {
                ManagedDeviceOffering tmpDevice = (ManagedDeviceOffering)itr.next();

                try
                {
                    // The device is looked up by ID in SoftDeviceManager and the command runs on
                    // it. A DeviceNotProvisionedException becomes an RciCommandError with the
                    // fixed values shown and the text "Device not provisioned".
                    SoftDeviceManager.getInstance().getSoftDevice( tmpDevice.getDeviceID() ).doCommand( subCommand );
                }
                catch ( DeviceNotProvisionedException ex )
                {
                    // Report the device as not provisioned.
                    subCommand.addError( new RciCommandError( "",
                        302,
                        1,
                        "Device not provisioned" ) );
                }
                catch ( Exception ex )
                {
                    // Any other exception, including a runtime failure of the lookup, is recorded
                    // on the sub-command with addProcessingError, so the loop goes on to the next
                    // device.
                    subCommand.addProcessingError( ex );
                }

                RciCommandResultImpl subCommandResult = (RciCommandResultImpl)subCommand.getResult();
                // A device with errors is reported under its own ID, with both the error data and
                // whatever result data it produced.
                if ( subCommandResult.hasErrors() )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        subCommandResult.getErrorData(),
                        subCommandResult.getResultData(),
                        tmpDevice.getDeviceID() );
                }
                else
                {
                    // Trace with devices A, B and C where only B fails: A makes the count 1 and
                    // merges A's data into the empty node; B goes to the error report; C makes the
                    // count 2 and intersects, leaving only what A and C share.
                    processSuccesses += 1;
                    if ( 1 < processSuccesses )
                    {
                        mergeNode.intersect( subCommandResult.getResultData() );
                    }
                    else
                    {
                        mergeNode.merge( subCommandResult.getResultData(), true );
                    }
                }
            }

            // outCmdNode is marked changed even when every device failed and mergeNode stayed
            // empty. In that case the caller emits both an empty command node and the error
            // reports.
            outCmdNode.mergeChildrenFrom( mergeNode, true );
            outCmdNode.setChanged();
        }
        else
        {
            // The bulk helpers take plain device ID strings, so the offerings are reduced to their
            // IDs in list order.
            List deviceIds = new ArrayList( managedDevices.size() );

            // Get list of device-IDs to apply the command to.
            Iterator itr = managedDevices.iterator();
            while( itr.hasNext() )
            {
                deviceIds.add( ((ManagedDeviceOffering)itr.next()).getDeviceID() );
            }

            if ( commandName.equals( "disconnect" ) )
            {
                try
                {
                    // disconnect returns the number of devices that succeeded, and failures is the
                    // remainder. For example, 5 IDs with a result of 3 give successes="3" and
                    // failures="2".
                    int result = new DeviceDisconnecter().disconnect( deviceIds );

                    // Report the success and failure counts.
                    outCmdNode.setAttribute( "successes", String.valueOf( result ) );
                    outCmdNode.setAttribute( "failures", String.valueOf( deviceIds.size() - result ) );
                    outCmdNode.setChanged();
                }
                catch ( DeviceDisconnecter.DeviceDisconnecterException ex )
                {
                    // The specific and generic catches build the same report. The device ID is
                    // null, so the error goes under a devices node rather than a single device.
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
                catch ( Exception ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
            }
            else
            if ( commandName.equals( "redirect" ) )
            {
                try
                {
                    // Without a dest_url attribute nothing is written and no error is raised.
                    // outCmdNode stays unchanged, so the command produces no output.
                    String tmpStr = commandNode.getAttribute( "dest_url" );
                    if ( null != tmpStr )
                    {
                        int result = new DeviceRedirecter().redirect( deviceIds, tmpStr );

                        // Report the success and failure counts.
                        outCmdNode.setAttribute( "successes", String.valueOf( result ) );
                        outCmdNode.setAttribute( "failures", String.valueOf( deviceIds.size() - result ) );
                        outCmdNode.setChanged();
                    }
                }
                catch ( DeviceRedirecter.DeviceRedirecterException ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
                catch ( Exception ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
            }
            else
            if ( commandName.equals( "connect" ) )
            {
                try
                {
                    DeviceConnecter dc = new DeviceConnecter();
                    // The connecter is kept in dc so the errors it collected can be read after
                    // connect returns.
                    int result = dc.connect( deviceIds );

                    // Report the success and failure counts.
                    outCmdNode.setAttribute( "successes", String.valueOf( result ) );
                    outCmdNode.setAttribute( "failures", String.valueOf( deviceIds.size() - result ) );
                    // On partial failure the collected connection errors are attached to
                    // outCmdNode itself, not to outErrorData. They appear inside the command's
                    // normal output next to the success and failure counts.
                    if ( result != deviceIds.size() )
                    {
                        // Attach the collected connection errors.
                        RciCommandError error = new RciCommandError(
                            "",
                            300,
                            1,
                            dc.getAllErrors() );
                        outCmdNode.addChild( error.toNode() );
                    }
                    outCmdNode.setChanged();
                }
                catch ( DeviceConnecter.DeviceConnecterException ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
                catch ( Exception ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
            }
            else
            if ( commandName.equals( "load_firmware" ) )
            {
                try
                {
                    // Update required.
                    KvpNode tmpImageNode = commandNode.getChild( "image" );
                    if ( null != tmpImageNode )
                    {
                        String imageSizeStr = tmpImageNode.getAttribute( "size" );
                        String imageCRCStr = tmpImageNode.getAttribute( "checksum" );
                        // The image arrives as Base64 text in the node's string value and is
                        // decoded to raw bytes before any check.
                        byte[] image = Base64.decode( tmpImageNode.getStringValue() );

                        // Check size.
                        int imageSize = image.length;

                        // Check CRC.
                        CRC32 crc = new CRC32();
                        crc.reset();
                        crc.update( image );
                        // CRC32 yields an unsigned 32-bit value held in a long. It is compared
                        // with the checksum attribute parsed as decimal, so a value such as
                        // 305419896 must be sent as that decimal text, not in hex.
                        long imageCRC = crc.getValue();

                        // Parse the expected size and checksum.
                        int tmpImageSize = Integer.parseInt( imageSizeStr );
                        // A missing or non-numeric size or checksum makes the parse throw
                        // NumberFormatException. The generic catch below reports it like any other
                        // failure.
                        long tmpImageCRC = Long.parseLong( imageCRCStr );

                        // Ensure that the image size and CRC information are as expected.
                        if ( ( imageSize != tmpImageSize ) || ( imageCRC != tmpImageCRC ) || ( 0 >= image.length ) )
                        {
                            throw new Exception( "Image is invalid, corrupted, or missing" );
                        }
                        else
                        {
                            // updateEOS receives every device ID and the same image bytes, and
                            // returns how many devices it updated.
                            int result = (new FirmwareUpdater()).updateEOS( deviceIds, image );

                            // Report the success and failure counts.
                            outCmdNode.setAttribute( "successes", String.valueOf( result ) );
                            outCmdNode.setAttribute( "failures", String.valueOf( deviceIds.size() - result ) );
                            outCmdNode.setChanged();
                        }
                    }
                }
                catch ( FirmwareUpdateException ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
                catch ( Exception ex )
                {
                    processCommandError( outErrorData,
                        commandNode,
                        new RciCommandResultImpl( null, ex ).getErrorData(),
                        null,
                        null );
                }
            }
            else
            {
                // Command not recognized.

                // Create exception report.
                KvpNode errorDataNode = new KvpNode( "rci_error" );
                // An unknown command name is reported as an rci_error with id "1" and a fixed
                // description. No device ID is passed, so it appears under a devices node.
                errorDataNode.setAttribute( "id", "1" );
                KvpNode tmpDescNode = new KvpNode( "desc" );
                tmpDescNode.setStringValue( "CommandNotRecognizedException." );
                errorDataNode.addChild( tmpDescNode );

                // Set error node with exception information.
                processCommandError( outErrorData,
                    commandNode,
                    errorDataNode,
                    null,
                    null );
            }
        }
    }


    /**
     * Builds one error entry echoing the failing command and adds it to outErrorData, either under
     * a device node keyed by ID or under a devices node when no device ID is given.
     */
    private void processCommandError( KvpNode outErrorData, KvpNode commandNode,
        KvpNode errorData, KvpNode resultData, String deviceId )
    {
        // Remove attributes that should not be returned.
        KvpNode newCmdNode = commandNode.copy( false );
        // The echo is built from the request node with copy(false), and its aggregate attribute is
        // removed so the response does not carry that flag.
        newCmdNode.removeAttribute( "aggregate" );

        // Error data and result data are attached only when they are non-null and have children.
        // The bulk callers pass null result data, so their entries hold only the error.
        if ( ( null != errorData ) && ( 0 < errorData.getChildCount() ) )
        {
            // Add error node.
            newCmdNode.addChild( errorData );
        }

        if ( ( null != resultData ) && ( 0 < resultData.getChildCount() ) )
        {
            newCmdNode.addChild( resultData );
        }

        KvpNode tmpData = new KvpNode();
        // A non-null device ID produces a device node with that ID. A null one produces a devices
        // node for failures that cover the whole set.
        if ( null != deviceId )
        {
            tmpData.setName( "device" );
            tmpData.setAttribute( "id", deviceId );
        }
        else
        {
            // The command really didn't operate on a specific device, so use the devices node.
            tmpData.setName( "devices" );
        }
        tmpData.addChild( newCmdNode );

        KvpNode wrapperNode = new KvpNode();
        wrapperNode.addChild( tmpData );

        // Device entries go through an unnamed wrapper and are added keyed on "id", matching
        // doDoCommands. The devices entry is added directly with addChildrenOnName.
        if ( null != deviceId )
        {
            outErrorData.addChildrenOnAttribute( wrapperNode, "id" );
        }
        else
        {
            outErrorData.addChildrenOnName( tmpData );
        }

        // Marking outErrorData changed is what makes the callers' hasChanged checks copy these
        // errors into the response.
        outErrorData.setChanged();
    }


    /**
     *   This function assembles a list of device ids from the 'devices' section of the XML document.
     * The RCI spec defines this section to be the following:
     *
     * <devices>
     *   <device id="device1">
     *   <device id="device2">
     *   <group name="all devices" />
     * </devices>
     *
     * If the device id was '*' (or no devices node was given) and the user namespace is empty, then
     * it returns a List with only one element in it: a String with "*".
     *
     * A device node without an id attribute yields a DeviceIdNotSpecifiedException error node.
     *
     * @param devicesNode - The 'devices' node of the request, or null for all devices.
     * @param includeGroups - flag to determine if the method should attempt to retrieve groups
     * @param userNamespace - The namespace of the user/manager to which this request belongs.
     * @param resultErrors - A return result that contains the errors that occurred during the assembly of IDs.
     *
     * @return java.util.List - A list of device IDs that are to be affected by the request.
     */
    public static List assembleDeviceIDList( KvpNode devicesNode, boolean includeGroups, String userNamespace, KvpNode resultErrors )
    {
        boolean configAllDevices = false;
        ArrayList resultList = new ArrayList();
        // The GroupManager comes from the server's "GroupManager" extension. It is used both to
        // expand group entries and to read the members of the namespace's group.
        GroupManager gm = (GroupManager)ServerInfo.getInstance().getExtension( "GroupManager" );

        if ( null != devicesNode )
        {
            ArrayList children = new ArrayList();
            // Only device children are read in this loop. Group children are read later, and only
            // when no '*' was found.
            devicesNode.getChildren( "device", children );

            String tmpId;

            // Enumerate over the devices.
            Iterator itr = children.iterator();
            KvpNode deviceNode;
            while( itr.hasNext() )
            {
                deviceNode = (KvpNode)itr.next();

                tmpId = deviceNode.getAttribute( "id" );
                // A device node with no id is skipped. An error node is added only when the caller
                // supplied resultErrors; the recursive namespace calls pass null, so they never
                // build errors.
                if ( null == tmpId )
                {
                    if ( null != resultErrors )
                    {
                        // Create error node.
                        KvpNode deviceErrorNode = new KvpNode( "device" );
                        KvpNode tmpNode = new KvpNode( "rci_error" );
                        tmpNode.setAttribute( "id", "1" );
                        KvpNode tmpNode2 = new KvpNode( "desc" );
                        tmpNode2.setStringValue( "DeviceIdNotSpecifiedException." );
                        tmpNode.addChild( tmpNode2 );
                        deviceErrorNode.addChild( tmpNode );
                        resultErrors.addChild( deviceErrorNode );
                    }
                }
                else
                if ( tmpId.equals( "*" ) )
                {
                    // Scanning stops at the first "*", and any device entries after it are not
                    // read.
                    configAllDevices = true;
                    break;
                }
                else
                {
                    resultList.add( tmpId );
                }
            }
        }
        else
        {
            // An unspecified devices node is interpreted as '*' (All Devices).
            configAllDevices = true;
        }

        // On this path devicesNode is never null, because a null node set configAllDevices above.
        if ( !configAllDevices )
        {
            ArrayList groupChildren;
            String tmpName2;

            // Every call in this class that supplies a devices node passes true. The recursive
            // calls that pass false have a null node and so take the all-devices branch instead.
            if ( includeGroups )
            {
                groupChildren = new ArrayList();
                devicesNode.getChildren( "group", groupChildren );
                Iterator tmpItr = groupChildren.iterator();
                while( tmpItr.hasNext() )
                {
                    KvpNode tmpNode = (KvpNode)tmpItr.next();
                    tmpName2 = tmpNode.getAttribute( "name" );
                    try
                    {
                        // Group name must be defined.
                        if ( null == tmpName2 )
                        {
                            // A group with no name is thrown into the catch below, so it is
                            // reported in the same way as a failure from the group manager.
                            throw new GroupManagerException( "group name not specified." );
                        }

                        // A group the manager does not return as found is skipped with no error.
                        KvpGroup group = (KvpGroup)gm.getGroup( tmpName2 );
                        if ( null != group )
                        {
                            ArrayList groupMembers = (ArrayList)group.getMembers();
                            RelationshipManager rm = new RelationshipManager();
                            Iterator tmpItr2 = groupMembers.iterator();
                            while( tmpItr2.hasNext() )
                            {
                                String tmpDeviceId = (String)tmpItr2.next();
                                // Only provisioned members are added. For example, a group holding
                                // a, b and c where b is not provisioned contributes a and c.
                                if ( rm.isProvisioned( new DeviceIdentifier( tmpDeviceId ) ) )
                                {
                                    resultList.add( tmpDeviceId );
                                }
                            }
                        }
                    }
                    catch ( GroupManagerException ex )
                    {
                        if ( null != resultErrors )
                        {
                            // Set node with exception information.
                            KvpNode groupErrorNode = new KvpNode( "group" );
                            groupErrorNode.setAttribute( "name", tmpName2 );
                            KvpNode tmpNode2 = new KvpNode( "rci_error" );
                            tmpNode2.setAttribute( "id", "1" );
                            KvpNode tmpNode3 = new KvpNode( "desc" );
                            // The description joins the fixed prefix with the exception's
                            // toString. For a missing name, that text contains "group name not
                            // specified.".
                            String tmpDesc = new StringBuffer("GroupManagerException: ").append( ex.toString() ).toString();
                            tmpNode3.setStringValue( tmpDesc );
                            tmpNode2.addChild( tmpNode3 );
                            groupErrorNode.addChild( tmpNode2 );
                            resultErrors.addChild( groupErrorNode );
                        }
                    }
                }
            }
        }
        else
        {
            // An empty namespace means all devices; otherwise use the members of the namespace's group.
            if ( "".equals( userNamespace ) )
            {
                // The single entry "*" is the form that isAllDevices and getManagedDeviceOfferings
                // recognise as every device.
                resultList.add( "*" );
            }
            else
            {
                // Get list of devices under a given group.
                KvpGroup groupObj = null;
                try
                {
                    // A failed lookup is ignored and groupObj stays null. A caller whose namespace
                    // has no group then gets an empty list, and so sees and reaches no devices.
                    groupObj = (KvpGroup)gm.getGroup( userNamespace );
                }
                catch ( GroupManagerException ex )
                {
                    // A missing group is not an error.
                }

                if ( null != groupObj )
                {
                    ArrayList groupMembers = (ArrayList)groupObj.getMembers();

                    RelationshipManager rm = new RelationshipManager();
                    Iterator tmpItr = groupMembers.iterator();
                    while( tmpItr.hasNext() )
                    {
                        String tmpId = (String)tmpItr.next();
                        // As with explicit groups, only provisioned members of the namespace group
                        // are returned.
                        if ( rm.isProvisioned( new DeviceIdentifier( tmpId ) ) )
                        {
                            resultList.add( tmpId );
                        }
                    }
                }
            }
        }

        // A user with a namespace may name only the devices of the namespace's group.
        if ( !configAllDevices && !"".equals( userNamespace ) )
        {
            // An explicit list is narrowed to the namespace's devices. The inner call has a null
            // devices node, so it takes the all-devices branch and recursion stops after one
            // level. For example, namespace "ns" with group members {b, c} and requested IDs a and
            // b leaves just b.
            resultList.retainAll( assembleDeviceIDList( null, false, userNamespace, null ) );
        }

        return( resultList );
    }


    /**
     * This helper method checks to see if a list contains nothing but "*".
     *
     * @return boolean - True if the device configuration request applies to all objects in the database, false
     *  otherwise.
     */
    public static boolean isAllDevices( List deviceIds )
    {
        // A null list would throw here. An empty list gives false.
        boolean result = false;
        if ( 1 == deviceIds.size() )
        {
            // Only a one-element list holding exactly "*" counts. For example, ["*"] gives true,
            // while ["*","a"] and [] give false.
            result = ((String)deviceIds.get(0)).equals("*");
        }
        return( result );
    }


    public static List getManagedDeviceOfferings( List deviceIds )
    {
        List result = null;
        Table2 table = null;
        // A new ConfigDB and Table2 are built on every call; nothing is cached between calls.
        ConfigDB db = new ConfigDB();

        table = new Table2( db, new ManagedDeviceOfferingDB() );

        if ( isAllDevices( deviceIds ) )
        {
            // Get all the devices in the database
            ManagedDeviceOfferingSQLObj mdoObj = new ManagedDeviceOfferingSQLObj();
            DisplayListManager dlp = new DisplayListManager( table, mdoObj );
            // The page size is set before getItems so that the fetch uses it. getItemsArray then
            // supplies the loaded offerings.
            dlp.setPageSize( -1 );
            dlp.getItems();
            result = dlp.getItemsArray();
        }
        else
        {
            // Look up each requested device ID.
            result = new ArrayList();

            Iterator itr = deviceIds.iterator();
            while( itr.hasNext() )
            {
                // table.get is called with each requested ID in order. IDs with no row come back
                // null and are skipped, so the result can be shorter than the request.
                ManagedDeviceOffering tmpMDO = (ManagedDeviceOffering)table.get( (String)itr.next() );
                if ( null != tmpMDO )
                {
                    result.add( tmpMDO );
                }
            }
        }

        return( result );
    }


    /**
     * Sets server-class properties on one device node, either registering a new device or changing
     * an existing one. It returns a device node that echoes the values applied, followed by at
     * most one rci_error.
     */
    private final class DoUpdateDevice implements DoGenericDeviceMutation
    {
        /**
         * Set once by the constructor. It selects creation (type required, host name always
         * checked for duplicates) or modification (namespace checked, type changed only when it
         * differs).
         */
        boolean doAddDevice = false;
        public DoUpdateDevice( boolean addDevice )
        {
            doAddDevice = addDevice;
        }

        /**
         * The lock is on this mutation object, which is created per command; the outer execute
         * already serializes commands on the server.
         */
        public synchronized KvpNode execute( RelationshipManager rm, KvpNode deviceNode )
        {
            KvpNode deviceErrorNode = null;

            ArrayList propNodes = new ArrayList();
            deviceNode.getChildren( "property", propNodes );

            // Set up the local "state" variables used to determine the state of the properties.
            String deviceType = "";
            // All four values start as "" to mean not supplied. Later steps skip a store when the
            // value is "", but the response still echoes "".
            String lastKnownAddress = "";
            String restriction = "";
            String hostName = "";

            // Enumerate through all the property nodes and initialize the appropriate state
            // variable.
            Iterator itr = propNodes.iterator();
            while( itr.hasNext() )
            {
                KvpNode tmpPropNode = (KvpNode)itr.next();
                String tmpClassAttr = tmpPropNode.getAttribute( "class" );
                // Every property needs both class and name. The first problem found breaks out of
                // the loop, so later properties are not read and the response carries only that
                // one error.
                String tmpNameAttr = tmpPropNode.getAttribute( "name" );

                // Check for a required property class attribute that is missing.
                if ( null == tmpClassAttr )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue( "PropertyClassNotSpecifiedException." );
                    deviceErrorNode.addChild( tmpNode );

                    break;
                }
                else
                // Check for a required property name attribute that is missing.
                if ( null == tmpNameAttr )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                        new StringBuffer( "PropertyNameNotSpecifiedException: class: " ).append( tmpClassAttr ).toString() );
                    deviceErrorNode.addChild( tmpNode );

                    break;
                }

                // The value child depends on the property: string for deviceTypeName,
                // lastKnownAddress and hostName, and integer for restriction. A value in the wrong
                // child type is reported as missing.
                KvpNode stringNode = tmpPropNode.getChild( "string" );
                KvpNode integerNode = tmpPropNode.getChild( "integer" );

                // Only the server property class is supported.
                if ( !tmpClassAttr.equals( "server" ) )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    // Only the "server" class is accepted; any other class stops parsing with a
                    // not-supported error that names the class.
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                        new StringBuffer( "PropertyClassNotSupportedException: class: " ).append( tmpClassAttr ).toString() );
                    deviceErrorNode.addChild( tmpNode );

                    break;
                }
                else
                if ( tmpNameAttr.equals( "deviceTypeName" ) )
                {
                    if ( null != stringNode )
                    {
                        // A property given twice is overwritten, so the last occurrence in the
                        // request wins.
                        deviceType = stringNode.getStringValue();
                    }
                    else
                    {
                        // Create error node.
                        deviceErrorNode = new KvpNode( "rci_error" );
                        deviceErrorNode.setAttribute( "id", "1" );
                        KvpNode tmpNode = new KvpNode( "desc" );
                        tmpNode.setStringValue(
                                new StringBuffer( "PropertyStringValueMissingException: class: " ).append( tmpClassAttr ).append( ", name: " ).append( tmpNameAttr ).toString() );
                        deviceErrorNode.addChild( tmpNode );

                        break;
                    }
                }
                else
                if ( tmpNameAttr.equals( "lastKnownAddress" ) )
                {
                    if ( null != stringNode )
                    {
                        lastKnownAddress = stringNode.getStringValue();
                    }
                    else
                    {
                        // Create error node.
                        deviceErrorNode = new KvpNode( "rci_error" );
                        deviceErrorNode.setAttribute( "id", "1" );
                        KvpNode tmpNode = new KvpNode( "desc" );
                        tmpNode.setStringValue(
                                new StringBuffer( "PropertyStringValueMissingException: class: " ).append( tmpClassAttr ).append( ", name: " ).append( tmpNameAttr ).toString() );
                        deviceErrorNode.addChild( tmpNode );

                        break;
                    }
                }
                else
                if ( tmpNameAttr.equals( "restriction" ) )
                {
                    if ( null != integerNode )
                    {
                        // restriction is kept as text and never parsed. Later code only compares
                        // it with "0".
                        restriction = integerNode.getStringValue();
                    }
                    else
                    {
                        // Create error node.
                        deviceErrorNode = new KvpNode( "rci_error" );
                        deviceErrorNode.setAttribute( "id", "1" );
                        KvpNode tmpNode = new KvpNode( "desc" );
                        tmpNode.setStringValue(
                                new StringBuffer( "PropertyIntegerValueMissingException: class: " ).append( tmpClassAttr ).append( ", name: " ).append( tmpNameAttr ).toString() );
                        deviceErrorNode.addChild( tmpNode );

                        break;
                    }
                }
                else
                if ( tmpNameAttr.equals( "hostName" ) )
                {
                    if ( null != stringNode )
                    {
                        hostName = stringNode.getStringValue();
                    }
                    else
                    {
                        // Create error node.
                        deviceErrorNode = new KvpNode( "rci_error" );
                        deviceErrorNode.setAttribute( "id", "1" );
                        KvpNode tmpNode = new KvpNode( "desc" );
                        tmpNode.setStringValue(
                                new StringBuffer( "PropertyStringValueMissingException: class: " ).append( tmpClassAttr ).append( ", name: " ).append( tmpNameAttr ).toString() );
                        deviceErrorNode.addChild( tmpNode );

                        break;
                    }
                }
                else
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                        new StringBuffer( "PropertyNameNotRecognizedException: class: " ).append( tmpClassAttr ).append( ", name: " ).append( tmpNameAttr ).toString() );
                    deviceErrorNode.addChild( tmpNode );

                    break;
                }
            }

            // Check for a required attribute that is missing.
            String deviceId = deviceNode.getAttribute( "id" );
            // The id check runs after the properties and replaces any property error. A node
            // missing both id and a property class reports only the id error.
            if ( null == deviceId )
            {
                // "" is used so the result node still gets an id attribute.
                deviceId = "";

                // Create error node.
                deviceErrorNode = new KvpNode( "rci_error" );
                deviceErrorNode.setAttribute( "id", "1" );
                KvpNode tmpNode = new KvpNode( "desc" );
                tmpNode.setStringValue( "DeviceIdNotSpecifiedException." );
                deviceErrorNode.addChild( tmpNode );
            }

            // Build result node.
            KvpNode resultNode = new KvpNode();
            resultNode.setName( "device" );
            resultNode.setAttribute( "id", deviceId );

            // If there was an error parsing the above property nodes, then do not attempt
            // to set the device attributes.
            if ( null == deviceErrorNode )
            {
                // The DeviceIdentifier is built once here and used for every lookup and store that
                // follows.
                DeviceIdentifier did = rm.getDID( deviceId );

                try
                {
                    if ( doAddDevice )
                    {
                        // A new device needs a device type. DeviceTypeNotSpecifiedException is
                        // caught by the catch-all below and reported with the "Exception: "
                        // prefix.
                        if ( "".equals( deviceType ) )
                        {
                            // A new device requires a device type.
                            throw new DeviceTypeNotSpecifiedException( RCIv2DeviceMgrServer.this, "Device type not specified for new device." );
                        }
                    }

                    String origHostName = "";
                    boolean doesHostNameExist = false;

                    // On creation the host name is always checked. On modification it is checked
                    // only when a new, non-empty name differs from the stored one. For example,
                    // stored "printer1" with request "printer1" skips the check, so keeping one's
                    // own name is not treated as a duplicate.
                    if ( doAddDevice )
                    {
                        doesHostNameExist = HostNameUtils.isDuplicate( hostName );
                    }
                    else
                    {
                        // The namespace check runs before anything is stored. A device outside the
                        // namespace raises UnknownDeviceException, which is reported by its own
                        // catch below.
                        assertInUserNamespace( deviceId );
                        origHostName = rm.getHostName( did );

                        // make sure host name is not empty
                        // make sure new host name is not already in use
                        if ( !"".equals( hostName ) && !origHostName.equals( hostName ) )
                        {
                            doesHostNameExist = HostNameUtils.isDuplicate( hostName );
                        }
                    }

                    if ( doesHostNameExist )
                    {
                        throw new DuplicateHostNameException( RCIv2DeviceMgrServer.this, new StringBuffer().append( "Host Name " ).append( hostName ).append( " is already being used." ).toString() );
                    }

                    if ( doAddDevice )
                    {
                        // New devices are registered with the source tag "DeviceManagement" and
                        // the requested type.
                        rm.addNewDevice( new DeviceTypeInfo( deviceType ), did, "DeviceManagement" );
                    }
                    else
                    {
                        // Change the device type only if a different one was given.
                        if ( !"".equals( deviceType ) && !(rm.getDeviceType( did ).equals( deviceType )) )
                        {
                            // The type is changed only when one was given and it differs from the
                            // stored type, and the call covers just this DID.
                            rm.setDeviceTypeByRange( did, 1, deviceType );
                        }
                    }

                    KvpNode tmpPropNode = null;
                    KvpNode tmpValueNode = null;

                    // Add the device type.
                    tmpPropNode = new KvpNode( "property" );
                    tmpPropNode.setAttribute( "class", "server" );
                    tmpPropNode.setAttribute( "name", "deviceTypeName" );

                    tmpValueNode = new KvpNode( "string" );
                    // The echo reports the requested type, not the stored one. On modify without a
                    // deviceTypeName property it is "".
                    tmpValueNode.setStringValue( deviceType );
                    tmpPropNode.addChild( tmpValueNode );

                    // Add the new property into the response DOM.
                    resultNode.addChild( tmpPropNode );

                    // Set the device restriction.
                    if ( !"".equals( restriction ) )
                    {
                        // "" leaves the restriction as it is, "0" lifts it, and any other text
                        // restricts the device. For example, "1", "5" and even "x" all restrict.
                        if ( !"0".equals( restriction ) )
                        {
                            rm.restrictDevicesByRange( did, 1 );
                        }
                        else
                        {
                            rm.unrestrictDevicesByRange( did, 1 );
                        }
                    }

                    // Add the restrict state.
                    tmpPropNode = new KvpNode( "property" );
                    tmpPropNode.setAttribute( "class", "server" );
                    tmpPropNode.setAttribute( "name", "restriction" );

                    tmpValueNode = new KvpNode( "integer" );
                    tmpValueNode.setStringValue( restriction );
                    tmpPropNode.addChild( tmpValueNode );

                    // Add the new property into the response DOM.
                    resultNode.addChild( tmpPropNode );

                    // Set the last known address.
                    if ( !"".equals( lastKnownAddress ) )
                    {
                        // The address is written only when one was given and it differs from the
                        // stored address, so sending the same value again does no write.
                        if ( !rm.getLastKnownAddress( did ).equals( lastKnownAddress ) )
                        {
                            rm.setLastKnownAddress( did, lastKnownAddress );
                        }
                    }

                    // Add the updated LastKnownAddress.
                    tmpPropNode = new KvpNode( "property" );
                    tmpPropNode.setAttribute( "class", "server" );
                    tmpPropNode.setAttribute( "name", "lastKnownAddress" );

                    tmpValueNode = new KvpNode( "string" );
                    tmpValueNode.setStringValue( lastKnownAddress );
                    tmpPropNode.addChild( tmpValueNode );

                    // Add the new property into the response DOM.
                    resultNode.addChild( tmpPropNode );

                    // An empty host name leaves the device's host name as it is.
                    if ( !"".equals( hostName ) )
                    {
                        // The new name is stored on the device, the old name's registration is
                        // dropped, and the new name is registered under the DID's string form. On
                        // creation origHostName is still "".
                        rm.setHostName( did, hostName );
                        HostNameUtils.removeDeviceHostName( origHostName );
                        HostNameUtils.addDeviceHostName( did.toString(), hostName );
                    }

                    // Add what we changed the host name to.
                    tmpPropNode = new KvpNode( "property" );
                    tmpPropNode.setAttribute( "class", "server" );
                    tmpPropNode.setAttribute( "name", "hostName" );

                    tmpValueNode = new KvpNode( "string" );
                    tmpValueNode.setStringValue( hostName );
                    tmpPropNode.addChild( tmpValueNode );

                    // Add the new property into the response DOM.
                    resultNode.addChild( tmpPropNode );
                }
                catch ( AddDeviceHookException ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                            new StringBuffer( "AddDeviceHookException: " ).append( ex.toString() ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( UnknownDeviceException ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                            new StringBuffer( "UnknownDeviceException: " ).append( ex.toString() ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( UnknownOfferingException ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                            new StringBuffer( "UnknownOfferingException: " ).append( ex.toString() ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( DuplicateDeviceException ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    // The exception message is used as the device name. For example, a message
                    // "abc" gives "Device abc already exists".
                    tmpNode.setStringValue(new StringBuffer().append( "Device " ).append( ex.getMessage() ).append( " already exists" ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( PersistenceException ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue(
                            new StringBuffer( "PersistenceException: " ).append( ex.toString() ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( DeviceLicenseException ex )
                {
                    // The exception message is taken as the device ID. For example, "abc" gives
                    // "No available license for device abc".
                    String tmpId = ex.getMessage();
                    String tmpDesc = new StringBuffer().append( "No available license for device " ).append( tmpId ).toString();

                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    tmpNode.setStringValue( tmpDesc );
                    deviceErrorNode.addChild( tmpNode );
                }
                catch ( Exception ex )
                {
                    // Create error node.
                    deviceErrorNode = new KvpNode( "rci_error" );
                    deviceErrorNode.setAttribute( "id", "1" );
                    KvpNode tmpNode = new KvpNode( "desc" );
                    // This catch-all also handles DuplicateHostNameException and
                    // DeviceTypeNotSpecifiedException, which are reported as "Exception: "
                    // followed by the exception's toString.
                    tmpNode.setStringValue( new StringBuffer( "Exception: " ).append( ex.toString() ).toString() );
                    deviceErrorNode.addChild( tmpNode );
                }
            }

            // If there is an error, append at the end of the result.
            if ( null != deviceErrorNode )
            {
                // The error follows whatever property echoes were already added. For example, if
                // setHostName throws, the deviceTypeName, restriction and lastKnownAddress echoes
                // stay in the node ahead of the error.
                resultNode.addChild( deviceErrorNode );
            }

            return( resultNode );
        }
    }


    /**
     * Deletes one device named by a device node's id. Failures are reported as an rci_error inside
     * the device result node.
     */
    private final class DoRemoveDevice implements DoGenericDeviceMutation
    {
        public synchronized KvpNode execute( RelationshipManager rm, KvpNode deviceNode )
        {
            String deviceId = deviceNode.getAttribute( "id" );

            // A missing device id is treated as an empty one.
            if ( null == deviceId )
            {
                // "" is used so the result node still gets an id attribute.
                deviceId = "";
            }

            // Build result node.
            KvpNode resultNode = new KvpNode();
            resultNode.setName( "device" );
            resultNode.setAttribute( "id", deviceId );
            try
            {
                // The namespace check comes first. A device outside the caller's namespace raises
                // UnknownDeviceException and is reported like an unknown device, with nothing
                // removed.
                assertInUserNamespace( deviceId );
                // The host name is read from rm and removed from HostNameUtils before the device
                // is deleted, while rm still holds that name.
                HostNameUtils.removeDeviceHostName( rm.getHostName( rm.getDID( deviceId ) ) );
                // Only UnknownDeviceException and PersistenceException are caught below. Any other
                // exception leaves execute and stops doGenericDeviceMutation.
                rm.deleteDevicesByRange( rm.getDID( deviceId ), 1 );
            }
            catch ( UnknownDeviceException ex )
            {
                // Create error node.
                KvpNode deviceErrorNode = new KvpNode( "rci_error" );
                deviceErrorNode.setAttribute( "id", "1" );
                KvpNode tmpNode = new KvpNode( "desc" );
                tmpNode.setStringValue(
                        new StringBuffer( "UnknownDeviceException: " ).append( ex.toString() ).toString() );
                deviceErrorNode.addChild( tmpNode );

                // Add the error to the response.
                resultNode.addChild( deviceErrorNode );
            }
            catch ( PersistenceException ex )
            {
                // Create error node.
                KvpNode deviceErrorNode = new KvpNode( "rci_error" );
                deviceErrorNode.setAttribute( "id", "1" );
                KvpNode tmpNode = new KvpNode( "desc" );
                tmpNode.setStringValue(
                        new StringBuffer( "PersistenceException: " ).append( ex.toString() ).toString() );
                deviceErrorNode.addChild( tmpNode );

                // Add the error to the response.
                resultNode.addChild( deviceErrorNode );
            }

            // Wrap the result.
            KvpNode result = new KvpNode();
            // The device node is returned inside an unnamed node, while DoUpdateDevice returns its
            // device node directly.
            result.addChild( resultNode );

            return( result );
        }
    }


    /**
     * Throws UnknownDeviceException when the user has a namespace whose group does not hold the device.
     */
    private void assertInUserNamespace( String deviceId ) throws UnknownDeviceException
    {
        // An empty namespace never throws. Otherwise the namespace's provisioned devices are
        // rebuilt on every call. For example, namespace "ns" with group members {a, b} and
        // deviceId "c" throws UnknownDeviceException("c").
        if ( !"".equals( userNamespace ) && !assembleDeviceIDList( null, false, userNamespace, null ).contains( deviceId ) )
        {
            throw new UnknownDeviceException( deviceId );
        }
    }


    /**
     * Implementations are called once per device node by doGenericDeviceMutation and share that
     * call's RelationshipManager. Each returns a node that is appended under the command-named
     * result node.
     */
    private interface DoGenericDeviceMutation
    {
        /**
         * This callback is where the different operations (create, modify, and delete device)
         * are implemented.
         *
         * @param rm - the relationship manager object to be used during the execution of this callback.
         * @param deviceNode - the deviceNode on which this operation is to be applied
         *
         * @return KvpNode - the result of the operation requested.
         */
        public KvpNode execute( RelationshipManager rm, KvpNode deviceNode );
    }


    /**
     * Exception thrown when a host name is already in use.
     */
    public static class DuplicateHostNameException
        extends Exception
    {
        /**
         * Holds the server instance that raised the exception; DoUpdateDevice passes
         * RCIv2DeviceMgrServer.this.
         */
        private final RCIv2DeviceMgrServer owner;

        public DuplicateHostNameException( RCIv2DeviceMgrServer owner, String message )
        {
            // The message is what the catch-all in DoUpdateDevice places, through toString, in the
            // error description.
            super( message );
            this.owner = owner;
        }
    }


    /**
     * Exception thrown to indicate that an operation failed because the device type was not specified.
     */
    public static class DeviceTypeNotSpecifiedException
        extends Exception
    {
        /**
         * Holds the server instance that raised the exception; DoUpdateDevice passes
         * RCIv2DeviceMgrServer.this.
         */
        private final RCIv2DeviceMgrServer owner;

        public DeviceTypeNotSpecifiedException( RCIv2DeviceMgrServer owner, String message )
        {
            // The message is what the catch-all in DoUpdateDevice places, through toString, in the
            // error description.
            super( message );
            this.owner = owner;
        }
    }
}
