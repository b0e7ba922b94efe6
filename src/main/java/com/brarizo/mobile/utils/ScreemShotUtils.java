/*
 * Screen helpers for the analytics code. They check whether the app process is in the foreground
 * or the screen is locked. They render the current activity's decor view into a bitmap and encode
 * it as PNG Base64. They also read the top of the window's visible frame.
 */
package com.brarizo.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 截屏与前后台、锁屏判断
 */
public class ScreemShotUtils {

	/**
	 * 应用进程不在前台时返回true
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list, or one with no entry named after the package, is treated as
		// background.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	public static boolean isLockScreen(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * 当前窗口的截图，没有界面时返回null
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		if (activity == null || activity.getWindow() == null) {
			return null;
		}
		View view = activity.getWindow().getDecorView();
		// A view not yet laid out has zero size, and createBitmap throws for that, so null is
		// returned instead.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * PNG压缩后的Base64字符串
	 */
	public static String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect; NO_WRAP keeps the Base64 text on a
		// single line.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static String stringToMD5(String str) {
		return EncUtils.md5(str);
	}

	/**
	 * 状态栏高度
	 */
	public static int getStatusBar(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the window's visible display frame; callers use it as the status bar height.
		return frame.top;
	}
}
