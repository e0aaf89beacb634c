/*
 * Builds the XML body of a registration request and parses the XML reply into a
 * RegistrationResponse. Formatting opens the RegistrationRequest root, appends the email, deviceId
 * and userAgent tags in that order, then closes the root.
 */
package org.obdevik.datalogger.android.model.dto;

import com.zaltador.core.xml.XmlFormatUtil;
import com.zaltador.logging.Log;

public final class RegistrationXmlUtil
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String LOGTAG = RegistrationXmlUtil.class.getSimpleName ();
	
	// ===========================================================
	// Utilities
	// ===========================================================
	
	//
	// RegistrationRequest
	//
	
	public static String formatRegistrationRequest (RegistrationRequest request)
	{
		final String rootElement = "RegistrationRequest";
		
		StringBuilder xml = XmlFormatUtil.startDoc (rootElement);
		
		XmlFormatUtil.appendTag (xml, "email"		, request.getEmail ());
		XmlFormatUtil.appendTag (xml, "deviceId"	, request.getDeviceId ());
		XmlFormatUtil.appendTag (xml, "userAgent"	, request.getUserAgent ());
		
		XmlFormatUtil.endDoc (xml, rootElement);
		
		return xml.toString ();  
	}
	
	//
	// RegistrationResponse
	//
	
	public static RegistrationResponse parseRegistrationResponse (byte [] xmlBytes)
	{
		RegistrationResponse response = null;
		
		try
		{
			// A new parser is built for every call, so no parser state carries over between
			// responses.
			response = (RegistrationResponse)(new RegistrationResponseSAX ()).parse (xmlBytes);
		}
		catch (Exception e)
		{
			// Any parse failure is logged and swallowed, leaving null as the result, so callers
			// must check for null.
			Log.e (LOGTAG, e.toString ());
		}
		
		return response;
	}
}
