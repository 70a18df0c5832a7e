package com.tc;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Android's SAX parser reports element local names (it processes namespaces); the JDK's does so
 * only when namespace-aware. The tests name this factory as javax.xml.parsers.SAXParserFactory so
 * that SAXParserFactory.newInstance() behaves as on a device.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
	// newDefaultInstance() ignores the system property, so this does not come back here.
	private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		delegate.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		delegate.setValidating(isValidating());
		return delegate.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return delegate.getFeature(name);
	}
}
