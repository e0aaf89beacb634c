/*
 * Builds the User-Agent header for Apache HttpClient requests and sets it on each request as it is
 * sent. getUserAgent either returns a string set directly or builds one from the app, device and
 * OS fields and a device UID. It puts placeholders in place of null fields and caches the result.
 * process swaps any existing User-Agent header for that value.
 */
package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public final class UserAgentRequestHandler implements HttpRequestInterceptor {

	public static final String HEADER = "User-Agent";
	/**
	 * Cached or directly set header value; while it is non-null it is returned unchanged and the
	 * other fields are not read.
	 */
	private String userAgent;
	private String appName;
	private String appVersion;
	private String deviceName;
	private String deviceVersion;
	private String osName;
	private String osVersion;
	private String deviceUID;
	
	public UserAgentRequestHandler() {
	}
	
	/**
	 * With only appName "Foo" and deviceUID "x" set, the result is "Foo/unknown-version
	 * unknown-device/unknown-version; unknown-os/V; UID=x". V is the os.version system property,
	 * or unknown-version if that property is unset.
	 */
	public String getUserAgent() {
		if (this.userAgent != null) {
			return this.userAgent;
		} else {
			StringBuilder s = new StringBuilder();
			s.append(this.appName != null ? this.appName : "unknown-app").append("/" ).append(this.appVersion != null ? this.appVersion : "unknown-version").append(" ");
			s.append(this.deviceName != null ? this.deviceName : "unknown-device").append("/" ).append(this.deviceVersion != null ? this.deviceVersion : "unknown-version").append("; ");
			String osversion = System.getProperty("os.version");
			s.append(this.osName != null ? this.osName : "unknown-os").append("/" ).append(this.osVersion != null ? this.osVersion : (osversion != null ? osversion : "unknown-version")).append("; ");
			s.append("UID=").append(this.deviceUID != null ? this.deviceUID : "unknown-uid");
			// Only setAppName and setUserAgent(null) clear this cache; the other setters leave an
			// already built value in place.
			this.userAgent = s.toString();
			return this.userAgent;
		}
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public String getAppName() {
		return this.appName;
	}
	
	public void setAppName(String appName) {
		this.userAgent = null;
		this.appName = appName;
	}
	
	public String getAppVersion() {
		return this.appVersion;
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public String getDeviceName() {
		return this.deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceVersion() {
		return this.deviceVersion;
	}
	
	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
	
	public String getOsName() {
		return this.osName;
	}
	
	public void setOsName(String osName) {
		this.osName = osName;
	}
	
	public String getOsVersion() {
		return this.osVersion;
	}
	
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceUID() {
		return this.deviceUID;
	}
	
	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}
	
	public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
		// Removing first leaves exactly one User-Agent header, even if the request already carried
		// one.
		httpRequest.removeHeaders(HEADER);
		httpRequest.addHeader(HEADER, this.getUserAgent());
	}

}
