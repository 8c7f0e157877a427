/*
 * Keeps the text of a JID before its first "@".
 */
package com.pelvonia.sdk.chat.utils;

/** Auxiliar methods */
public class StringUtils
{
	public static String parseName(String jid)
	{
		String name = jid.split("@")[0];

		return name;
	}
}
