package com.jalnolix.mobiletogether.common;

/**
 * The server and solution of one running workflow, as kept in RunningSolutionRegistry.
 */
public class RunningSolutionInfo {
	private final String serverName;
	private final String solutionName;

	/**
	 * Both names are stored as passed; nothing checks for null or empty names.
	 */
	public RunningSolutionInfo(String serverName, String solutionName)
	{
		this.serverName = serverName;
		this.solutionName = solutionName;
	}

	public String getServerName()
	{
		return serverName;
	}
}
