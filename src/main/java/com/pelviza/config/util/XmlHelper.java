package com.pelviza.config.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <P>
 * XML parsing for RCI documents.
 * </P>
 */
public final class XmlHelper
{
	private XmlHelper()
	{
	}

	/**
	 * @return the DOM of the XML text (namespace-unaware, comments left out)
	 * @throws SAXException when the text is not well-formed XML
	 */
	public static Document parseDocument(String xml)
		throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Comment nodes never appear in the DOM, so callers walking the children see no comments.
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// DefaultHandler also ignores recoverable errors; those only arise with validation, which
		// this factory leaves off.
		builder.setErrorHandler(new DefaultHandler()); //fatal errors are thrown, not printed
		// The text is read as characters, so any encoding named in its XML declaration is not
		// applied.
		return builder.parse(new InputSource(new StringReader(xml)));
	}
}
