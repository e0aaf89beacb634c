package org.obdevik.datalogger.android.model.dto;

/**
 * The registration reply; its setters are named for the reply's elements. A code of 0 means the
 * device was registered.
 */
public final class RegistrationResponse
{
	private int code;
	private int userId;
	private String apiKey;

	public int getCode ()
	{
		return code;
	}

	public void setCode (int code)
	{
		this.code = code;
	}

	public int getUserId ()
	{
		return userId;
	}

	public void setUserId (int userId)
	{
		this.userId = userId;
	}

	public String getApiKey ()
	{
		return apiKey;
	}

	public void setApiKey (String apiKey)
	{
		this.apiKey = apiKey;
	}
}
