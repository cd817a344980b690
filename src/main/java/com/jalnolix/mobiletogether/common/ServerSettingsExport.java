package com.jalnolix.mobiletogether.common;

/**
 * The server settings as export entries, one per server, in the form that
 * AppSettings.loadDevServers reads back: a Server element with name, address, port, user and ssl.
 */
class ServerSettingsExport
{
	static String[] getEntries(AppSettings settings)
	{
		AppSettings.ServerEntry[] servers = settings.getServers();
		String[] entries = new String[servers.length];
		for(int i = 0; i < servers.length; ++i)
		{
			AppSettings.ServerEntry s = servers[i];
			entries[i] = "<Server name=\"" + escape(s.name) + "\" address=\"" + escape(s.address) + "\" port=\"" + escape(s.port)
					+ "\" user=\"" + escape(s.username) + "\" ssl=\"" + (s.useSsl ? "1" : "0") + "\"/>";
		}
		return entries;
	}

	private static String escape(String value)
	{
		// A null field becomes an empty attribute.
		if(value == null)
		{
			return "";
		}
		// Ampersands go first so the entities added afterwards are not escaped again: "a<b" gives
		// "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
