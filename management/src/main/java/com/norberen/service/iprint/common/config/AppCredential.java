package com.norberen.service.iprint.common.config;

/**
 * A user name, password and host name, as read from a credential store or a request.
 */
public class AppCredential
{
	private String username;
	private String password;
	private String hostname;

	public AppCredential()
	{
	}

	public AppCredential( String username, String password, String hostname )
	{
		this.username = username;
		this.password = password;
		this.hostname = hostname;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname( String hostname )
	{
		this.hostname = hostname;
	}
}
