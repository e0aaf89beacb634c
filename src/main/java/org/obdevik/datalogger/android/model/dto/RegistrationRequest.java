package org.obdevik.datalogger.android.model.dto;

/**
 * What a device sends to register: its email, device id and user agent.
 */
public final class RegistrationRequest
{
	private String email;
	private String deviceId;
	private String userAgent;

	public String getEmail ()
	{
		return email;
	}

	public void setEmail (String email)
	{
		this.email = email;
	}

	public String getDeviceId ()
	{
		return deviceId;
	}

	public void setDeviceId (String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getUserAgent ()
	{
		return userAgent;
	}

	public void setUserAgent (String userAgent)
	{
		this.userAgent = userAgent;
	}
}
