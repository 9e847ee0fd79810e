package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <P>
 * The tree that every RCI part passes around: a name, ordered attributes, a string value, an
 * index and ordered children, read from and written to XML.
 * </P>
 * <P>
 * A node without a name is a container: adding it to another node adds its children instead, and
 * its XML is that of its children. The index is the <code>index</code> attribute of a parsed
 * element (or the one given to the 3-argument constructor), else the node's position among the
 * same-named children of the node it was first added to. A node is changed once content (a child,
 * an attribute or a value) has been added to it; copies and new nodes are unchanged.
 * </P>
 */
public class KvpNode
{
	private static final String INDEX_ATTR = "index";

	private String name;
	private final Map attributes = new LinkedHashMap();
	/**
	 * Never null: every setter maps null to "".
	 */
	private String value = "";
	private int index = 0;
	private boolean indexSet = false; //index given or assigned by position
	private boolean indexAttr = false; //index written back as attribute
	private ArrayList children = new ArrayList();
	private boolean changed = false;

	/**
	 * Creates a container node.
	 */
	public KvpNode()
	{
	}

	public KvpNode(String name)
	{
		this.name = name;
	}

	/**
	 * Creates a node with an explicit index, which toXml writes as the index attribute.
	 */
	public KvpNode(String name, String value, int index)
	{
		this.name = name;
		// A null value is stored as "", as in setStringValue.
		this.value = (null == value) ? "" : value;
		this.index = index;
		this.indexSet = true;
		this.indexAttr = true;
	}

	/**
	 * Builds the tree of a DOM element: its name, attributes (the index attribute gives the
	 * index), text and child elements. Whitespace-only text beside child elements is ignored.
	 */
	public static KvpNode parse(Node element)
	{
		KvpNode node = new KvpNode(element.getNodeName());

		NamedNodeMap attrs = element.getAttributes();
		if(null != attrs)
		{
			for(int i = 0; i < attrs.getLength(); i++)
			{
				Node attr = attrs.item(i);
				// A numeric index attribute becomes the index and leaves the attribute map; toXml
				// writes it back after the other attributes. trim accepts " 3 ".
				if(INDEX_ATTR.equals(attr.getNodeName()))
				{
					try
					{
						node.index = Integer.parseInt(attr.getNodeValue().trim());
						node.indexSet = true;
						node.indexAttr = true;
						continue;
					}
					catch(NumberFormatException ex)
					{
						//not a number: kept as a plain attribute
					}
				}
				// LinkedHashMap keeps the document's attribute order for toXml.
				node.attributes.put(attr.getNodeName(), attr.getNodeValue());
			}
		}

		StringBuffer text = new StringBuffer();
		boolean hasElements = false;
		NodeList kids = element.getChildNodes();
		for(int i = 0; i < kids.getLength(); i++)
		{
			Node kid = kids.item(i);
			if(kid.getNodeType() == Node.ELEMENT_NODE)
			{
				hasElements = true;
				// Children without an index attribute get their position among same-named
				// siblings: <a/><a index="5"/><a/> gives indices 0, 5 and 2.
				node.addChild(parse(kid));
			}
			else if(kid.getNodeType() == Node.TEXT_NODE || kid.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				// Text and CDATA are joined in document order; comments and processing
				// instructions are dropped.
				text.append(kid.getNodeValue());
			}
		}
		node.value = text.toString();
		// "<g>\n  <x/>\n</g>" gives g the value "". Mixed content with any non-space text keeps
		// all of its text, whitespace included.
		if(hasElements && 0 == node.value.trim().length())
			node.value = "";

		// addChild marked the node changed; a freshly parsed tree starts unchanged.
		node.changed = false;
		return node;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getStringValue()
	{
		return value;
	}

	public void setStringValue(String value)
	{
		this.value = (null == value) ? "" : value;
		changed = true;
	}

	/**
	 * @return the attribute's value, or null when the node has no such attribute
	 */
	public String getAttribute(String attrName)
	{
		return (String)attributes.get(attrName);
	}

	public void setAttribute(String attrName, String attrValue)
	{
		// A null value is stored, but toXml skips it.
		attributes.put(attrName, attrValue);
		changed = true;
	}

	public void removeAttribute(String attrName)
	{
		// Unlike setAttribute, this does not mark the node changed.
		attributes.remove(attrName);
	}

	public boolean hasChanged()
	{
		return changed;
	}

	public void setChanged()
	{
		changed = true;
	}

	public void resetChanged()
	{
		changed = false;
	}

	/**
	 * Appends a child; a container's children are appended instead of the container.
	 */
	public void addChild(KvpNode child)
	{
		if(isContainer(child))
		{
			// Iterates over a snapshot of the container's list. The container itself is left
			// unchanged, and its children now belong to both nodes.
			Iterator itr = new ArrayList(child.children).iterator();
			while(itr.hasNext())
				addChild((KvpNode)itr.next());
			return;
		}
		// The first parent fixes the index; adding the node to a second parent keeps it. Adding b,
		// b, c gives b 0, b 1 and c 0.
		if(!child.indexSet)
		{
			child.index = countChildren(child.name);
			child.indexSet = true;
		}
		children.add(child);
		changed = true;
	}

	public int getChildCount()
	{
		return children.size();
	}

	/**
	 * @return the first child of that name, or null
	 */
	public KvpNode getChild(String childName)
	{
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			if(same(childName, child.name))
				return child;
		}
		return null;
	}

	/**
	 * @return the child of that name whose index is childIndex, or null
	 */
	public KvpNode getChild(String childName, int childIndex)
	{
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			if(same(childName, child.name) && childIndex == child.index)
				return child;
		}
		return null;
	}

	/**
	 * @return the RCI 1.1 group of that name, or null
	 */
	public KvpNode getGroup(String groupName)
	{
		// An RCI 1.1 group is just a named child, found by name alone.
		return getChild(groupName);
	}

	/**
	 * Adds the children of that name to out.
	 */
	public void getChildren(String childName, Collection out)
	{
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			if(same(childName, child.name))
				out.add(child);
		}
	}

	/**
	 * Adds all children to out.
	 */
	public void getChildren(Collection out)
	{
		out.addAll(children);
	}

	/**
	 * Copies name, attributes, value and index, and the children too when deep. The copy is
	 * unchanged.
	 */
	public KvpNode copy(boolean deep)
	{
		// Built through the constructor, so the copy is unchanged. A shallow copy has no children.
		KvpNode copy = new KvpNode(name);
		copy.attributes.putAll(attributes);
		copy.value = value;
		copy.index = index;
		copy.indexSet = indexSet;
		copy.indexAttr = indexAttr;
		if(deep)
		{
			Iterator itr = children.iterator();
			while(itr.hasNext())
				copy.children.add(((KvpNode)itr.next()).copy(true));
		}
		return copy;
	}

	/**
	 * Merges node into this node: its attributes and non-empty value are set here, and its
	 * children are merged in as by mergeChildrenFrom. The name and index stay.
	 *
	 * @param deep - true to merge in copies of node's children rather than the children themselves
	 */
	public void merge(KvpNode node, boolean deep)
	{
		Iterator itr = node.attributes.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry entry = (Map.Entry)itr.next();
			// Null-valued attributes overwrite too.
			setAttribute((String)entry.getKey(), (String)entry.getValue());
		}
		// An empty value never clears the value already here.
		if(0 < node.value.length())
			setStringValue(node.value);
		mergeChildrenFrom(node, deep);
	}

	/**
	 * Merges each child of node in as by mergeChild.
	 *
	 * @param deep - true to merge in copies of node's children rather than the children themselves
	 */
	public void mergeChildrenFrom(KvpNode node, boolean deep)
	{
		// A snapshot, so the merge still works when node is this node.
		Iterator itr = new ArrayList(node.children).iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			// Without deep, node's children are shared by both trees and keep their indices.
			mergeChild(deep ? child.copy(true) : child);
		}
	}

	/**
	 * Merges node into the child of the same name and index, or appends it when there is none.
	 */
	public void mergeChild(KvpNode node)
	{
		// Matches name and index: a second "a" (index 1) merges into this node's "a" 1, not its
		// first "a".
		KvpNode existing = getChild(node.name, node.index);
		if(null != existing)
		{
			existing.merge(node, false);
			// existing.merge marks only existing, so this node is marked here.
			changed = true;
		}
		else
		{
			addChild(node);
		}
	}

	/**
	 * Keeps only what this node and node have in common: the children present in both (same name
	 * and index), and of those the leaves with equal values. A child whose children are all
	 * dropped is dropped too.
	 */
	public void intersect(KvpNode node)
	{
		ArrayList kept = new ArrayList();
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			KvpNode other = node.getChild(child.name, child.index);
			if(null == other)
				continue;
			// Leaves are compared by value alone; attributes are never compared.
			if(child.children.isEmpty())
			{
				if(child.value.equals(other.value))
					kept.add(child);
			}
			else
			{
				// A child whose counterpart is a leaf loses all its children and is dropped.
				child.intersect(other);
				if(!child.children.isEmpty())
					kept.add(child);
			}
		}
		// Marked only when a direct child was dropped; deeper drops mark the nodes they happened
		// in.
		if(kept.size() != children.size())
			changed = true;
		children = kept;
	}

	/**
	 * For each child of container: merges it into the child of the same name whose attribute attr
	 * has the same value, or appends it when there is none.
	 */
	public void addChildrenOnAttribute(KvpNode container, String attr)
	{
		Iterator itr = new ArrayList(container.children).iterator();
		while(itr.hasNext())
		{
			KvpNode child = (KvpNode)itr.next();
			// May be null: same() then matches the first same-named child that also lacks the
			// attribute.
			String attrValue = child.getAttribute(attr);

			KvpNode existing = null;
			Iterator mine = children.iterator();
			while(mine.hasNext() && null == existing)
			{
				KvpNode tmp = (KvpNode)mine.next();
				if(same(child.name, tmp.name) && same(attrValue, tmp.getAttribute(attr)))
					existing = tmp;
			}

			if(null != existing)
			{
				existing.merge(child, false);
				changed = true;
			}
			else
			{
				addChild(child);
			}
		}
	}

	/**
	 * Merges node's children into the first child of the same name, or appends node when there
	 * is none.
	 */
	public void addChildrenOnName(KvpNode node)
	{
		// Matches on name alone, ignoring index.
		KvpNode existing = getChild(node.name);
		if(null != existing)
		{
			existing.mergeChildrenFrom(node, false);
			changed = true;
		}
		else
		{
			addChild(node);
		}
	}

	/**
	 * Appends the error's rci_error node.
	 */
	public void addError(RciCommandError error)
	{
		addChild(error.toNode());
	}

	/**
	 * Adds the error under a copy of node without its value and children (name, attributes, index),
	 * reusing the child of the same name and index when there is one.
	 */
	public void addErrorNode(KvpNode node, RciCommandError error)
	{
		KvpNode holder = getChild(node.name, node.index);
		if(null == holder)
		{
			// Keeps node's name, attributes and index, so later errors for the same node go into
			// the same holder.
			holder = node.copy(false);
			holder.value = "";
			addChild(holder);
		}
		holder.addError(error);
		changed = true;
	}

	/**
	 * @return true when this node or a descendant is an rci_error
	 */
	public boolean hasErrors()
	{
		// Matched by element name, so any node named like an rci_error counts.
		if(RciProtocolV2.EM_ERROR_ELEMENT.equals(name))
			return true;
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			if(((KvpNode)itr.next()).hasErrors())
				return true;
		}
		return false;
	}

	/**
	 * @return the node as XML; a container gives the XML of its children
	 */
	public String toXml()
	{
		StringBuffer buf = new StringBuffer();
		appendXml(buf);
		return buf.toString();
	}

	private void appendXml(StringBuffer buf)
	{
		// A container writes no tag of its own, so its attributes and value never appear.
		boolean container = isContainer(this);
		if(!container)
		{
			buf.append('<').append(name);
			Iterator itr = attributes.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				if(null == entry.getValue())
					continue;
				buf.append(' ').append(entry.getKey()).append("=\"");
				escape(buf, (String)entry.getValue(), true);
				buf.append('"');
			}
			// Only indices from parse or the 3-argument constructor are written; positional ones
			// are not.
			if(indexAttr)
				buf.append(' ').append(INDEX_ATTR).append("=\"").append(index).append('"');
			// Self-closing only with no value and no children: <a x="1"/>.
			if(0 == value.length() && children.isEmpty())
			{
				buf.append("/>");
				return;
			}
			buf.append('>');
			// The value comes before the children, as mixed content.
			escape(buf, value, false);
		}

		Iterator itr = children.iterator();
		while(itr.hasNext())
			((KvpNode)itr.next()).appendXml(buf);

		if(!container)
			buf.append("</").append(name).append('>');
	}

	/**
	 * Quotes are escaped only in attributes, which are always written in double quotes: a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static void escape(StringBuffer buf, String text, boolean attr)
	{
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '&')
				buf.append("&amp;");
			else if(c == '<')
				buf.append("&lt;");
			else if(c == '>')
				buf.append("&gt;");
			else if(attr && c == '"')
				buf.append("&quot;");
			else
				buf.append(c);
		}
	}

	private int countChildren(String childName)
	{
		int count = 0;
		Iterator itr = children.iterator();
		while(itr.hasNext())
		{
			if(same(childName, ((KvpNode)itr.next()).name))
				count++;
		}
		return count;
	}

	/**
	 * Both null and "" mark a container.
	 */
	private static boolean isContainer(KvpNode node)
	{
		return (null == node.name) || (0 == node.name.length());
	}

	private static boolean same(String a, String b)
	{
		// Null-safe: two nulls are equal.
		return (null == a) ? (null == b) : a.equals(b);
	}
}
