/*
 * Splits jids for the real-time layer with plain string handling.
 */
package com.pelvonia.sdk.chat.utils;

/** Jid helpers for the real-time communication */
public final class RtcUtils
{
	/**
	 * Returns the node of the jid, the text before the first "@". For example, "4912345@host" gives
	 * "4912345". A jid without "@" comes back whole.
	 */
	public static String nodeJid(String jid)
	{
		int at = jid.indexOf('@');
		// Only the first @ counts, so "a@b@c" gives "a"; a null jid throws NullPointerException.
		return at < 0 ? jid : jid.substring(0, at);
	}
}
