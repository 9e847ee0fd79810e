/*
 * Tests KvpNode directly by parsing XML through XmlHelper into nodes, then checking what the tree
 * holds and how toXml writes it back. It covers index handling, nameless nodes whose children are
 * taken over by a parent, deep merge against intersection of result trees, gathering children by
 * an attribute or by name, and error nodes built from RciCommandError.
 */
package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.config.util.XmlHelper;
import org.junit.jupiter.api.Test;

public class KvpNodeTest
{
	/**
	 * Parses the string and turns the document's root element into a KvpNode tree.
	 */
	private static KvpNode xml(String s) throws Exception
	{
		return KvpNode.parse(XmlHelper.parseDocument(s).getDocumentElement());
	}

	/** Index attribute or 0-based position; index written back only where parsed; containers adopted. */
	@Test
	public void parseIndexAndContainer() throws Exception
	{
		// The first alarm has no index attribute, so it is found at position 0. The third also has
		// none and sits at position 2, while the one with index 5 keeps 5.
		String s = "<g index=\"1\"><alarm><state>on</state></alarm><alarm index=\"5\"/><alarm/></g>";
		KvpNode n = xml(s);
		assertEquals(1, n.getIndex());
		assertEquals("on", n.getChild("alarm", 0).getChild("state").getStringValue());
		assertTrue(null != n.getChild("alarm", 5) && null != n.getChild("alarm", 2));
		// The output equals the input, so no index attribute is written for the alarms that had
		// none.
		assertEquals(s, n.toXml());
		// A node built without a name acts as a container. Adding it to p adds its two children to
		// p directly, so p holds a at positions 0 and 1.
		KvpNode c = new KvpNode();
		c.addChild(new KvpNode("a"));
		c.addChild(new KvpNode("a"));
		KvpNode p = new KvpNode("p");
		p.addChild(c);
		assertEquals("<p><a/><a/></p>", p.toXml());
		assertTrue(null != p.getChild("a", 1));
	}

	/** do_commands: the first device's result merged deep, the next ones intersected. */
	@Test
	public void mergeAndIntersect() throws Exception
	{
		KvpNode a = xml("<r><system index=\"1\"><name>x</name><contact>c</contact></system><snmp index=\"1\"><on>1</on></snmp></r>");
		KvpNode m = new KvpNode();
		// Merging a into the empty node copies it deep; the last check of this test shows that a
		// still keeps both children of system afterwards.
		m.merge(a, true);
		// Intersection keeps only what both trees share: system with its equal contact. The
		// differing name is dropped, and so are snmp and eth, which each appear in one tree only.
		m.intersect(xml("<r><system index=\"1\"><name>y</name><contact>c</contact></system><eth index=\"1\"><ip>1</ip></eth></r>"));
		assertEquals("<system index=\"1\"><contact>c</contact></system>", m.toXml());
		assertEquals(2, a.getChild("system").getChildCount());

		KvpNode t = xml("<d id=\"1\"><q index=\"1\"><a>1</a></q></d>");
		// Here t gains attribute x, its q index 1 takes a=2 and gains b, and q index 2 is appended
		// as a new child.
		t.merge(xml("<d x=\"2\"><q index=\"1\"><a>2</a><b>3</b></q><q index=\"2\"/></d>"), false);
		assertEquals("<d id=\"1\" x=\"2\"><q index=\"1\"><a>2</a><b>3</b></q><q index=\"2\"/></d>", t.toXml());
	}

	/** do_commands: results gathered per device id, and per name for the devices node. */
	@Test
	public void addChildrenOn() throws Exception
	{
		KvpNode out = new KvpNode("do_commands");
		// Children with the same id value are combined, so d1 gathers query_setting and then
		// reboot, while d2 from the first call stays.
		out.addChildrenOnAttribute(xml("<w><device id=\"d1\"><query_setting/></device><device id=\"d2\"/></w>"), "id");
		out.addChildrenOnAttribute(xml("<w><device id=\"d1\"><reboot/></device></w>"), "id");
		assertEquals("<do_commands><device id=\"d1\"><query_setting/><reboot/></device><device id=\"d2\"/></do_commands>",
			out.toXml());
		KvpNode e = new KvpNode();
		// Two devices nodes are combined by name into one devices element that holds both commands
		// in order.
		e.addChildrenOnName(xml("<devices><reboot/></devices>"));
		e.addChildrenOnName(xml("<devices><disconnect/></devices>"));
		assertEquals("<devices><reboot/><disconnect/></devices>", e.toXml());
	}

	/** AlarmHelper: errors under a bare copy of the node at fault, action errors merged by alarm index. */
	@Test
	public void errors() throws Exception
	{
		KvpNode errs = new KvpNode("mgmt_server_alarms");
		assertFalse(errs.hasErrors());
		// The error goes under a bare copy of the alarm, which keeps its index but not its state
		// child, as the expected XML shows.
		errs.addErrorNode(xml("<alarm index=\"1\"><state>bad</state></alarm>"), new RciCommandError("alarm", 1, 1, "state"));
		// Index 1 matches the alarm already in errs, so mergeChild folds the action error into
		// that alarm instead of adding a second one.
		KvpNode actionErrs = new KvpNode("alarm", "", 1);
		RciCommandError err = new RciCommandError("action", 2, 1, "action");
		err.addHint("to");
		actionErrs.addErrorNode(xml("<action index=\"0\">x</action>"), err);
		errs.mergeChild(actionErrs);
		assertTrue(errs.hasErrors());
		assertEquals("<mgmt_server_alarms><alarm index=\"1\"><rci_error id=\"1\"><desc>state</desc></rci_error>"
			+ "<action index=\"0\"><rci_error id=\"2\"><desc>action</desc><hint>to</hint></rci_error></action>"
			+ "</alarm></mgmt_server_alarms>", errs.toXml());
	}
}
