/*
 * Stand-in for a device served by the host: a settings tree and a state tree of RCI 1.1 groups,
 * seeded from stubs/devices/<id>.xml, answering RCI 1.1 requests by itself.
 */
package net.embr.stub;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.embr.fw.application.VersionHelper;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SimDevice {
	private DocumentBuilder builder;
	private Element seed;
	private Element settings;
	private Element state;

	/** The state group device_info gets the device type and firmware version given. */
	public SimDevice(File seedFile, String type, String firmware) throws Exception {
		builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Element root = builder.parse(seedFile).getDocumentElement();
		strip(root);
		seed = getOrAdd(root, "settings");
		settings = (Element) seed.cloneNode(true);
		state = getOrAdd(root, "state");
		Element info = getOrAdd(state, "device_info");
		getOrAdd(info, "firmware_version").setTextContent(firmware);
		getOrAdd(info, "device_type").setTextContent(type);
	}

	/** Answers an RCI 1.1 request document with the reply document. */
	public synchronized String handle(String xml) throws Exception {
		Element request = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		strip(request);
		Document out = builder.newDocument();
		Element reply = out.createElement("rci_reply");
		reply.setAttribute("version", "1.1");
		out.appendChild(reply);
		Iterator iter = elements(request).iterator();
		while (iter.hasNext()) {
			reply.appendChild(command((Element) iter.next(), out));
		}
		StringWriter text = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(out), new StreamResult(text));
		return text.toString();
	}

	/**
	 * Installs an image. Its version: the first line "FW <type> <a.b.c.d>" of the image, else
	 * the version given (when > 0), else the current version plus one.
	 */
	public synchronized int installFirmware(byte[] image, int version) {
		String first = new String(image, StandardCharsets.ISO_8859_1).split("\n", 2)[0];
		String[] words = first.trim().split("\\s+");
		int v = words.length == 3 && "FW".equals(words[0]) ? VersionHelper.parseVersion(words[2]) : -1;
		Element fw = getOrAdd(getOrAdd(state, "device_info"), "firmware_version");
		if (v <= 0) {
			v = version > 0 ? version : VersionHelper.parseVersion(fw.getTextContent()) + 1;
		}
		fw.setTextContent(VersionHelper.formatVersion(v));
		return v;
	}

	private Element command(Element cmd, Document out) {
		String name = cmd.getNodeName();
		Element result = out.createElement(name);
		List groups = elements(cmd);
		Element tree = name.endsWith("_state") ? state : settings;
		boolean full = "query_setting".equals(name) || "query_state".equals(name) || "rci_backup".equals(name);
		if (full) {
			if (groups.isEmpty() || "rci_backup".equals(name)) {
				groups = elements(tree);
			}
		} else if (!"set_setting".equals(name) && !"set_state".equals(name)
				&& !"set_factory_default".equals(name) && !"reboot".equals(name)) {
			error(result, 1, "Unknown command " + name);
			return result;
		}
		if ("set_factory_default".equals(name) && groups.isEmpty()) {
			settings = (Element) seed.cloneNode(true);
		}
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			Element given = (Element) iter.next();
			Element group = child(tree, given.getNodeName());
			Element seeded = child(seed, given.getNodeName());
			if (group == null || ("set_factory_default".equals(name) && seeded == null)) {
				error(result, 2, "Unknown group " + given.getNodeName());
				continue;
			}
			if (name.startsWith("set_s")) {
				merge(group, given);
			} else if ("set_factory_default".equals(name)) {
				settings.replaceChild(seeded.cloneNode(true), group);
			}
			Element copy = full ? (Element) out.importNode(group, true) : out.createElement(given.getNodeName());
			copy.setAttribute("index", given.hasAttribute("index") ? given.getAttribute("index") : "1");
			result.appendChild(copy);
		}
		return result;
	}

	/**
	 * Stores the given values; items are matched by name and index attribute (without one: by
	 * position among the items of that name), new ones added.
	 */
	private void merge(Element target, Element given) {
		NamedNodeMap attrs = given.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			target.setAttribute(a.getName(), a.getValue());
		}
		List kids = elements(given);
		if (kids.isEmpty()) {
			if (elements(target).isEmpty() || given.getTextContent().length() > 0) {
				target.setTextContent(given.getTextContent());
			}
			return;
		}
		for (int k = 0; k < kids.size(); k++) {
			Element kid = (Element) kids.get(k);
			// an item without index matches the same-named item at its own position
			int skip = 0;
			for (int j = 0; j < k; j++) {
				skip += ((Element) kids.get(j)).getNodeName().equals(kid.getNodeName()) ? 1 : 0;
			}
			Element match = null;
			Iterator old = elements(target).iterator();
			while (match == null && old.hasNext()) {
				Element e = (Element) old.next();
				if (e.getNodeName().equals(kid.getNodeName())
						&& (kid.hasAttribute("index") ? kid.getAttribute("index").equals(e.getAttribute("index")) : skip-- == 0)) {
					match = e;
				}
			}
			if (match == null) {
				target.appendChild(target.getOwnerDocument().importNode(kid, true));
			} else {
				merge(match, kid);
			}
		}
	}

	private void error(Element result, int id, String desc) {
		Document doc = result.getOwnerDocument();
		Element error = doc.createElement("rci_error");
		error.setAttribute("id", "" + id);
		Element d = doc.createElement("desc");
		d.setTextContent(desc);
		error.appendChild(d);
		result.appendChild(error);
	}

	private static List elements(Element parent) {
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add(n);
			}
		}
		return list;
	}

	private static Element child(Element parent, String name) {
		Iterator iter = elements(parent).iterator();
		while (iter.hasNext()) {
			Element e = (Element) iter.next();
			if (e.getNodeName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	private static Element getOrAdd(Element parent, String name) {
		Element e = child(parent, name);
		if (e == null) {
			e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
		}
		return e;
	}

	/** Drops comments and whitespace-only text. */
	private static void strip(Node node) {
		Node n = node.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.COMMENT_NODE
					|| (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)) {
				node.removeChild(n);
			} else {
				strip(n);
			}
			n = next;
		}
	}
}
