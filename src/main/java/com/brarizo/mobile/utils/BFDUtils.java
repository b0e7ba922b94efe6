/*
 * Stateless static helpers for strings, timestamps, session ids, stack traces, process names and
 * permissions. Failures inside them are caught and turned into null or false returns instead of
 * being thrown.
 */
package com.brarizo.mobile.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.UUID;

/**
 * BFDOthers
 */ 
public class BFDUtils {

	/**
	 * A string made only of spaces is not treated as empty.
	 */
	public static boolean isEmpty(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	// get current time in seconds with millisecond fraction
	@SuppressLint("DefaultLocale")
	public static String getCurrentTime() {
		String time = null;
		try {
			// Example: 12345 ms gives "12.345". The default locale picks the decimal separator.
			// The fallback path uses plain double text with no fixed number of decimals.
			time = String.format("%.3f",
					System.currentTimeMillis() / (double) 1000);
		} catch (Exception e) {
			time = String.valueOf((double) System.currentTimeMillis() / 1000);
		}
		return time;
	}

	/**
	 * generate a session_id
	 */
	public static String generateSessionId() {

		String session_id = null;
		UUID uuid = UUID.randomUUID();
		long ts = System.currentTimeMillis();
		try {
			if (uuid != null && uuid.toString() != null) {
				// The hash input is the UUID text followed by the millisecond timestamp. Any
				// exception is swallowed, and session_id stays null.
				session_id = EncUtils.md5(uuid.toString() + String.valueOf(ts));
			}
		} catch (Exception e) {

		}

		// Fallback: a fresh UUID's text with its four dashes removed, which is 32 hex characters.
		if (isEmpty(session_id)) {
			uuid = UUID.randomUUID();
			try {
				if (uuid != null && uuid.toString() != null) {
					session_id = uuid.toString().replace("-", "");
				} else {
					session_id = EncUtils.md5(String.valueOf(System
							.currentTimeMillis()));
				}
			} catch (Exception e) {
			}
		}

		return session_id;
	}

	/**
	 * Returns the printed trace of ex followed by the trace of its direct cause. It returns null
	 * for a null ex or if writing fails.
	 */
	public static String getErrorStr(final Throwable ex) {

		if (null == ex) {
			return null;
		}

		try {
			final Writer info = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(info);
			ex.printStackTrace(printWriter);

			Throwable cause = ex.getCause();
			// Only the direct cause is appended here; no further link in the chain is walked.
			if (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			String result = info.toString();
			try {
				info.close();
			} catch (Exception e) {
			}
			printWriter.close();
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	/***
	 * 根据pid取进程名称
	 */
	public static String getProcessName(Context cxt, int pid) {
		try {
			ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
			if (runningApps == null) {
				return null;
			}
			for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
				if (procInfo.pid == pid) {
					return procInfo.processName;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * 检查权限
	 */
	public static boolean checkPermission(Context context, String permission) {
		try {
			if (context == null) {
				return false;
			}
	
			PackageManager localPackageManager = context.getPackageManager();
			if (localPackageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			return true;
		} catch (Exception e) {
			
		}
		return false;
	}
}
