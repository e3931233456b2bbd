/*
 * Static wrappers over android.util.Log that send error and debug messages, tagged either with the
 * Context's simple class name or with a given string, and only while the logging flag is on.
 */
package com.ixlalor.reflexions.helpers;

import android.content.Context;
import android.util.Log;

public class MyLog {

	private static boolean isLoggingEnabled = true;

	public static void e(Context ctx, String msg) {
		if (isLoggingEnabled) {
			Log.e(ctx.getClass().getSimpleName(), msg);
		}
	}

	public static void d(Context ctx, String msg) {
		if (isLoggingEnabled) {
			Log.d(ctx.getClass().getSimpleName(), msg);
		}
	}
	public static void e(String ctx, String msg) {
		if (isLoggingEnabled) {
			Log.e(ctx, msg);
		}
	}

	public static void d(String ctx, String msg) {
		if (isLoggingEnabled) {
			Log.d(ctx, msg);
		}
	}

}
