/*
 * Gate for SDK logging: each method writes under one tag only while the public DEBUG flag is true.
 */
package com.brarizo.mobile.utils;

import android.util.Log;

/**
 * SDK日志，只在DEBUG打开时输出（BfdAgent.setDebugMode）
 */
public class BFDLog {
	public static boolean DEBUG = false;
	private static final String TAG = "BfdAgent";

	public static void e(String format, Object... args) {
		if (DEBUG) {
			// Without args the text is logged as is, so a literal % cannot break String.format.
			Log.e(TAG, args.length == 0 ? format : String.format(format, args));
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void developLog(Throwable e, String format, Object... args) {
		if (DEBUG) {
			Log.w(TAG, String.format(format, args), e);
		}
	}
}
