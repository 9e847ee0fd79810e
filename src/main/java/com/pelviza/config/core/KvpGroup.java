package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of device ids, kept in the host's GroupManager extension under its name.  The node is a
 * "group" element whose "name" and "description" attributes hold the group's name and description.
 */
public class KvpGroup
    extends KvpNode
{
    /**
     * Insertion-ordered Strings. getMembers hands out this list itself, so callers edit the group
     * in place.
     */
    private final ArrayList members = new ArrayList();

    /**
     * Creates an empty group.
     *
     * @param name - the group name (sub groups are named "name/...")
     * @param description - the description, or null for none
     */
    public KvpGroup( String name, String description )
    {
        // Members are neither attributes nor children, so toXml never writes them.
        super( "group" );
        setAttribute( "name", name );
        // Without a description the attribute is absent, so getAttribute("description") returns
        // null.
        if ( null != description )
        {
            setAttribute( "description", description );
        }
    }


    /**
     * @return List - the device ids (Strings) of the group, in the order they were inserted; the list
     *  itself is changed to insert or remove members.
     */
    public List getMembers()
    {
        return( members );
    }
}
