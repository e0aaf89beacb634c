/*
 * Sends a device registration to the server as an XML POST and parses the XML reply.
 * registerDevice makes sure a user-agent handler exists, then builds a RegistrationRequest from
 * the account's device id and email plus that agent. It posts the request to ApiConfig's
 * registration URL without gzip, logs the body, and throws IOException unless the HTTP status was
 * 200.
 */
package org.obdevik.datalogger.android.account;

import android.util.Log;

import com.zaltador.core.net.RemoteXmlResourceManager;
import com.zaltador.core.net.UserAgentRequestHandler;

import java.io.IOException;

import org.obdevik.datalogger.android.ApiConfig;
import org.obdevik.datalogger.android.model.AccountInfo;
import org.obdevik.datalogger.android.model.dto.RegistrationRequest;
import org.obdevik.datalogger.android.model.dto.RegistrationResponse;
import org.obdevik.datalogger.android.model.dto.RegistrationXmlUtil;

public final class RemoteAccountManager extends
		RemoteXmlResourceManager {

	private static final String LOGTAG = "RemoteAccountManager";

	private static final boolean DEBUG = true;

	private static final int HTTP_RESPONSE_OK = 200;

	private static final String RESPONSE_CODE_NOT_OK = "responseCode != HTTP_RESPONSE_OK";

	public RegistrationResponse registerDevice(final AccountInfo accountInfo) throws IllegalAccessException, IOException {
		
		// Reuses a handler that is already set; otherwise it builds one whose agent is the
		// http.agent system property, falling back to the handler's own default agent.
		UserAgentRequestHandler userAgentHandler = getUserAgentHandler();
		if (userAgentHandler == null) {
			userAgentHandler = new UserAgentRequestHandler();
			userAgentHandler.setUserAgent(System.getProperty(
					"http.agent", userAgentHandler
							.getUserAgent()));
			setUserAgentHandler(userAgentHandler);
		}
		if (authToken != null) {
			setAuthToken(authToken);
		}
		
		RegistrationRequest request = new RegistrationRequest();
		
		request.setDeviceId(accountInfo.getDeviceId());
		request.setEmail(accountInfo.getEmail());
		// The agent sent in the XML body is the same one the handler uses for the request.
		request.setUserAgent(userAgentHandler.getUserAgent());
		
		String query = RegistrationXmlUtil.formatRegistrationRequest(request);
		Log.d(LOGTAG, "query="+query);

		// Gzip is switched off before the POST, so the request is sent unencoded.
		setGzipEncoding(false);
		
		byte[] responseBody = getResponseBodyByPost(ApiConfig.getRegistrationUrl(), query);
		logResponseBody(responseBody);
		
	
		// The status is checked only after the body has been read and logged, so the body of a
		// failed call still appears in the debug log.
		if (responseCode != HTTP_RESPONSE_OK) {
			throw new IOException(RESPONSE_CODE_NOT_OK);
		}
		
		
		return RegistrationXmlUtil.parseRegistrationResponse(responseBody);
	}
	
	
	/**
	 * Decodes the bytes with the platform default charset; the result is only used for the debug
	 * log.
	 */
	private void logResponseBody(byte[] responseBody) {
		
		String responseBodyString = new String(responseBody);
		Log.d(LOGTAG, "responseBody="+responseBodyString);
	}
	
	
}
