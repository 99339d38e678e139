package de.dalredor.EVAClient.module.kim.data.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Liest eine XML-Datei aus einem Mailanhang in ein DOM. Der Parser arbeitet ohne Namensräume,
 * damit die XPath-Ausdrücke der Aufrufer ohne Präfixe greifen.
 */
public class DOMParser
{
	public static Document parse(byte[] data) throws IOException, SAXException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}
}
