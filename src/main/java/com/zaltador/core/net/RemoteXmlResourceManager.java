/*
 * Lets callers set the user-agent handler that post adds as the last interceptor of each client it
 * builds. Also posts an XML string as a text/xml entity.
 */
package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Posts XML documents, with the user agent that its handler gives.
 */
public class RemoteXmlResourceManager extends RemoteResourceManager {

	public UserAgentRequestHandler getUserAgentHandler() {
		return userAgentHandler;
	}

	public void setUserAgentHandler(UserAgentRequestHandler userAgentHandler) {
		this.userAgentHandler = userAgentHandler;
	}

	public byte[] getResponseBodyByPost(String url, String xml) throws IllegalAccessException, IOException {
		// ContentType.TEXT_XML sets the Content-Type header and the charset used to encode the
		// string.
		return post(url, new StringEntity(xml, ContentType.TEXT_XML));
	}
}
