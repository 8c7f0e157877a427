/*
 * Holds one shared counter that increment, decrement and getCount change and read under the class
 * lock.
 */
package com.pelvonia.sdk.chat.utils;

/**
 * Process-wide count of the typing calls still waiting for their delayed decrement. The "stopped
 * typing" event is sent when it drops back to zero.
 */
public final class TypingEventsCounter
{
	/**
	 * Static, so one value is shared by the whole process.
	 */
	private static int count = 0;

	public static synchronized void increment()
	{
		count++;
	}

	public static synchronized void decrement()
	{
		count--;
	}

	public static synchronized int getCount()
	{
		return count;
	}
}
