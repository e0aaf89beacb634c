/*
 * Parses registration response XML into a RegistrationResponse through the SAXReflectionParser
 * base class. The constructor gives the base class a fresh RegistrationResponse, and parse runs
 * the base parse and returns the inherited object. Each closing tag except the root Response
 * becomes a setValue call with the tag name and its trimmed text.
 */
package org.obdevik.datalogger.android.model.dto;

import com.zaltador.core.xml.SAXReflectionParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class RegistrationResponseSAX extends SAXReflectionParser
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String LOGTAG = RegistrationResponseSAX.class.getSimpleName ();
	
	private static final boolean DEBUG = false;
	
	// tag/value pairs
	
	protected static final String StartEndDocument = "Response";	
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public RegistrationResponseSAX () 
	{
		super (new RegistrationResponse ());
	}

	
	// ===========================================================
	// Overrides
	// ===========================================================
	
	@Override
	public Object parse (byte [] xmlBytes) throws Exception
	{
		// The caller casts the returned object to RegistrationResponse, as RegistrationXmlUtil
		// does.
		super.parse (xmlBytes);
		
		return object;
	}
	
	@Override
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);		
	}
	
	@Override
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException
	{
		// The text is read before super.endElement runs, so the value passed on is the one
		// gathered for this element, whatever the base class then does with the buffer.
		String tagValue = text.toString ().trim ();
		
		super.endElement (namespaceURI, localName, qName);
		
		parseEndElement (namespaceURI, localName, qName, tagValue);    
	}

	
	// ===========================================================
	// Utility
	// ===========================================================
	
	public void parseEndElement (String namespaceURI, String localName, String qName, String tagValue)
	{
		// SAX leaves localName empty when namespace processing is off, so the qualified name is
		// used instead; for an email element with no namespace, the tag becomes email.
		String tag = (isEmpty (localName)) ? qName : localName;
		
		// The root element Response only wraps the fields, so it gets no setValue call.
		if (!tag.equals (StartEndDocument))
		{		
			super.setValue (object, tag, tagValue);
		}
	}
	
	private boolean isEmpty (String string)
	{
		return (string == null) || (string.length () == 0);
	}
}
