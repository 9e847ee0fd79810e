package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.RelationshipManager;

/**
 * The RCIv2GroupMgrServer is an extension of RCIv2ServerStrategy which implements the RCI 2 group manager
 * commands over the KvpGroups kept in the host's GroupManager extension.
 *
 * Group names are full names ("fleetA/east" is a sub group of "fleetA").  A user with a namespace N may
 * only name the groups N and N/..., and may only insert the devices that he can see (the members of N).
 */
public final class RCIv2GroupMgrServer
    extends RCIv2ServerStrategy
{
    /**
     * Creates the server strategy for the given user namespace.
     */
    public RCIv2GroupMgrServer( String userNamespace )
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
        ArrayList tagKids = new ArrayList();
        command.getParameters().getChildren( tagKids );

        Iterator itr = tagKids.iterator();
        while( itr.hasNext() )
        {
            KvpNode node = ((KvpNode)itr.next());
            String name = node.getName();

            // get_items goes through doGroups with the commands that change groups.
            if ( name.equals( "create_groups" ) || name.equals( "modify_groups" ) || name.equals( "delete_groups" )
                || name.equals( "insert_items" ) || name.equals( "remove_items" ) || name.equals( "get_items" ) )
            {
                doGroups( node, (RciCommandImpl)command );
            }
            else
                doGenericUnrecognized( node, (RciCommandImpl)command );
        }
    }


    /**
     * Runs the command on each group node underneath it; the result holds a group node for each, with an
     * rci_error node in it where the command failed on that group.
     *
     * @param node - the command node.
     * @param command - the RCI 2.0 command being executed
     */
    private void doGroups( KvpNode node, RciCommandImpl command )
    {
        GroupManager gm = (GroupManager)ServerInfo.getInstance().getExtension( "GroupManager" );
        KvpNode resultKids = new KvpNode( node.getName() );

        ArrayList children = new ArrayList();
        node.getChildren( "group", children );

        Iterator itr = children.iterator();
        while( itr.hasNext() )
        {
            KvpNode groupNode = (KvpNode)itr.next();
            String name = groupNode.getAttribute( "name" );

            KvpNode groupResult = new KvpNode( "group" );
            groupResult.setAttribute( "name", ( null == name ) ? "" : name );
            try
            {
                if ( null == name )
                {
                    // Thrown so the shared catch reports it inside this group's result, like any
                    // other failure.
                    throw new GroupManagerException( "group name not specified." );
                }
                // Checked for every command, get_items included, before the group manager is
                // touched.
                checkNamespace( name );

                if ( node.getName().equals( "create_groups" ) )
                {
                    gm.addGroup( name, new KvpGroup( name, groupNode.getAttribute( "description" ) ) );
                }
                else
                if ( node.getName().equals( "modify_groups" ) )
                {
                    KvpGroup group = (KvpGroup)gm.getGroup( name );
                    String description = groupNode.getAttribute( "description" );
                    // Set before the rename, so a failing rename still leaves the new description.
                    if ( null != description )
                    {
                        group.setAttribute( "description", description );
                    }
                    String newName = groupNode.getAttribute( "newname" );
                    if ( null != newName )
                    {
                        renameGroups( gm, name, newName );
                        // Echoed only when renameGroups returned without throwing.
                        groupResult.setAttribute( "newname", newName );
                    }
                }
                else
                if ( node.getName().equals( "delete_groups" ) )
                {
                    // Sub groups go with their group.
                    gm.getGroup( name );
                    // A snapshot, since removeGroup changes the names being iterated.
                    Iterator nameItr = new ArrayList( gm.getGroupNames( name ) ).iterator();
                    while( nameItr.hasNext() )
                    {
                        gm.removeGroup( (String)nameItr.next() );
                    }
                }
                else
                if ( node.getName().equals( "insert_items" ) || node.getName().equals( "remove_items" ) )
                {
                    changeItems( (KvpGroup)gm.getGroup( name ), groupNode, node.getName().equals( "insert_items" ), groupResult );
                }
                else
                {
                    // get_items: the group, and with recursive="true" its sub groups after it.
                    List names = new ArrayList();
                    names.add( name );
                    gm.getGroup( name );
                    // Read from the command node, so recursive applies to every group of the
                    // command.
                    if ( "true".equals( node.getAttribute( "recursive" ) ) )
                    {
                        names = new ArrayList( gm.getGroupNames( name ) );
                        // A prefix sorts first, so "fleetA" comes before "fleetA/east".
                        Collections.sort( names );
                    }

                    // A container, so each items node lands directly in the result. An error
                    // raised after this point also lands there, with no group node around it.
                    groupResult = new KvpNode();
                    Iterator nameItr = names.iterator();
                    while( nameItr.hasNext() )
                    {
                        groupResult.addChild( makeItemsNode( (KvpGroup)gm.getGroup( (String)nameItr.next() ) ) );
                    }
                }
            }
            catch ( GroupManagerException ex )
            {
                // The failure stays in this group's result; the other groups are still processed.
                groupResult.addError( new RciCommandError( "", 1, 1,
                    new StringBuffer( "GroupManagerException: " ).append( ex.getMessage() ).toString() ) );
            }
            resultKids.addChild( groupResult );
        }

        setResult( command, resultKids );
    }


    /**
     * Throws when the group name is outside the user namespace.
     */
    private void checkNamespace( String name ) throws GroupManagerException
    {
        // With namespace "fleetA", "fleetA" and "fleetA/east" pass. "fleetAB" fails because the
        // prefix test includes the "/".
        if ( !"".equals( userNamespace ) && !name.equals( userNamespace ) && !name.startsWith( userNamespace + "/" ) )
        {
            throw new GroupManagerException( new StringBuffer( "group " ).append( name )
                .append( " is outside the user space " ).append( userNamespace ).append( "." ).toString() );
        }
    }


    /**
     * Renames a group and its sub groups ("name/..." becomes "newName/...").
     */
    private void renameGroups( GroupManager gm, String name, String newName ) throws GroupManagerException
    {
        // The new name must also lie inside the namespace, so no group is moved out of it.
        checkNamespace( newName );
        // Moving "a" to "a/b" would make the renamed names overlap the ones being renamed.
        if ( newName.startsWith( name + "/" ) )
        {
            throw new GroupManagerException( new StringBuffer( "group " ).append( name )
                .append( " cannot be moved under itself." ).toString() );
        }
        if ( gm.getGroupNames( newName ).contains( newName ) )
        {
            throw new GroupManagerException( new StringBuffer( "group " ).append( newName )
                .append( " already exists." ).toString() );
        }

        // A snapshot, since renameGroup changes the names.
        Iterator itr = new ArrayList( gm.getGroupNames( name ) ).iterator();
        while( itr.hasNext() )
        {
            String tmpName = (String)itr.next();
            // For name "a" and newName "b", "a/x" becomes "b" + "/x" = "b/x".
            String tmpNewName = newName + tmpName.substring( name.length() );
            // The group's name attribute is updated to match, so makeItemsNode reports the new
            // name.
            gm.renameGroup( tmpName, tmpNewName );
            ((KvpGroup)gm.getGroup( tmpNewName )).setAttribute( "name", tmpNewName );
        }
    }


    /**
     * Inserts or removes the device ids given in the string nodes of the group node.  A device id already in
     * the group is not inserted again, and one not in it is not removed; a device that the user cannot see is
     * not inserted and gets an rci_error node in the group result.
     */
    private void changeItems( KvpGroup group, KvpNode groupNode, boolean insert, KvpNode groupResult )
    {
        // The live member list: changes here change the stored group.
        List members = group.getMembers();
        List visibleIds = RCIv2DeviceMgrServer.assembleDeviceIDList( null, false, userNamespace, null );
        RelationshipManager rm = new RelationshipManager();

        ArrayList children = new ArrayList();
        groupNode.getChildren( "string", children );

        Iterator itr = children.iterator();
        while( itr.hasNext() )
        {
            // Ids are trimmed, so " dev1 " and "dev1" are the same member.
            String tmpId = ((KvpNode)itr.next()).getStringValue().trim();
            if ( !insert )
            {
                // Removal checks no visibility. An id not in the group is ignored, and only its
                // first occurrence is removed.
                members.remove( tmpId );
            }
            else
            if ( RCIv2DeviceMgrServer.isAllDevices( visibleIds ) ? !rm.isProvisioned( new DeviceIdentifier( tmpId ) )
                : !visibleIds.contains( tmpId ) )
            {
                // Each rejected id adds its own error; the following ids are still processed.
                groupResult.addError( new RciCommandError( "", 1, 1,
                    new StringBuffer( "UnknownDeviceException: " ).append( tmpId ).toString() ) );
            }
            else
            if ( !members.contains( tmpId ) )
            {
                members.add( tmpId );
            }
        }
    }


    /**
     * @return KvpNode - the group node with its description and a string node for each device id.
     */
    private static KvpNode makeItemsNode( KvpGroup group )
    {
        KvpNode groupNode = new KvpNode( "group" );
        groupNode.setAttribute( "name", group.getAttribute( "name" ) );
        if ( null != group.getAttribute( "description" ) )
        {
            groupNode.setAttribute( "description", group.getAttribute( "description" ) );
        }

        Iterator itr = group.getMembers().iterator();
        while( itr.hasNext() )
        {
            KvpNode stringNode = new KvpNode( "string" );
            stringNode.setStringValue( (String)itr.next() );
            groupNode.addChild( stringNode );
        }
        return( groupNode );
    }
}
