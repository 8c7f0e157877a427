package com.pelvonia.sdk.utils;

import android.util.Log;

/**
 * Logging utility that splits long messages into chunks
 * 
 */
public final class PushLog {

	// Debug logging switch
    private static final boolean MODE_DEBUG = false;
    /**
     * Upper bound on characters per Log call; longer messages are split into chunks of this size.
     */
    private static final int MAX_LOG_SIZE = 4000;
    

	/**
	 * Static-only utility; not meant to be instantiated.
	 */
	private PushLog() {
	}

	/**
	 * Prints a message with VERBOSE log level
	 * 
	 * @param Tag
	 *            logging TAG
	 * @param msg
	 *            message to show
	 */
	public static void v(String Tag, String msg) {
		// MODE_DEBUG is a compile-time false, so every method returns without logging and msg is
		// never read, even when null.
		if (MODE_DEBUG) {
			if (msg.length() > MAX_LOG_SIZE) {
				// Example: a 9000-character message runs i = 0..2 and logs [0,4000), [4000,8000)
				// and [8000,9000); end is clamped to the length so the last substring stays in
				// range.
				for (int i = 0; i <= msg.length() / MAX_LOG_SIZE; i++) {
					int start = i * MAX_LOG_SIZE;
					int end = (i + 1) * MAX_LOG_SIZE;
					end = end > msg.length() ? msg.length() : end;
					Log.v(Tag, msg.substring(start, end));
				}
			}
			else Log.v(Tag, msg);
		}
	}

	/**
	 * Prints a message with INFO log level
	 * 
	 * @param Tag
	 *            logging TAG
	 * @param msg
	 *            message to show
	 */
	public static void i(String Tag, String msg) {
		if (MODE_DEBUG) {
			if (msg.length() > MAX_LOG_SIZE) {
				for (int i = 0; i <= msg.length() / MAX_LOG_SIZE; i++) {
					int start = i * MAX_LOG_SIZE;
					int end = (i + 1) * MAX_LOG_SIZE;
					end = end > msg.length() ? msg.length() : end;
					Log.i(Tag, msg.substring(start, end));
				}
			}
			else Log.i(Tag, msg);
		}
	}

	/**
	 * Prints a message with DEBUG log level
	 * 
	 * @param Tag
	 *            logging TAG
	 * @param msg
	 *            message to show
	 */
	public static void d(String Tag, String msg) {
		if (MODE_DEBUG) {
			if (msg.length() > MAX_LOG_SIZE) {
				for (int i = 0; i <= msg.length() / MAX_LOG_SIZE; i++) {
					int start = i * MAX_LOG_SIZE;
					int end = (i + 1) * MAX_LOG_SIZE;
					end = end > msg.length() ? msg.length() : end;
					Log.d(Tag, msg.substring(start, end));
				}
			}
			else Log.d(Tag, msg);
		}
	}

	/**
	 * Prints a message with WARN log level
	 * 
	 * @param Tag
	 *            logging TAG
	 * @param msg
	 *            message to show
	 */
	public static void w(String Tag, String msg) {
		if (MODE_DEBUG) {
			if (msg.length() > MAX_LOG_SIZE) {
				for (int i = 0; i <= msg.length() / MAX_LOG_SIZE; i++) {
					int start = i * MAX_LOG_SIZE;
					int end = (i + 1) * MAX_LOG_SIZE;
					end = end > msg.length() ? msg.length() : end;
					Log.w(Tag, msg.substring(start, end));
				}
			}
			else Log.w(Tag, msg);
		}
	}

	/**
	 * Prints a message with ERROR log level
	 * 
	 * @param Tag
	 *            logging TAG
	 * @param msg
	 *            message to show
	 */
	public static void e(String Tag, String msg) {
		if (MODE_DEBUG) {
			if (msg.length() > MAX_LOG_SIZE) {
				for (int i = 0; i <= msg.length() / MAX_LOG_SIZE; i++) {
					int start = i * MAX_LOG_SIZE;
					int end = (i + 1) * MAX_LOG_SIZE;
					end = end > msg.length() ? msg.length() : end;
					Log.e(Tag, msg.substring(start, end));
				}
			}
			else Log.e(Tag, msg);
		}
	}

}
