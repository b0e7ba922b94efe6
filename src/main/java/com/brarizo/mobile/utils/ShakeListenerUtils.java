/*
 * Detects a shake from accelerometer events and reports it through a Handler. A reading with any
 * axis above 16 in magnitude counts as a hit. The fourth hit checks whether it came within 10
 * seconds of the first, with the app in the foreground and the screen unlocked, and if so sends
 * AnalyticsControl.SHAKE_SUCCESS. Vibration is separate, through startVibrator.
 */
package com.brarizo.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;

import com.brarizo.mobile.analytics.AnalyticsControl;

/**
 * 监听摇一摇
 *
 */
public class ShakeListenerUtils implements SensorEventListener {

	private Context context;
	private Handler handler;
	/**
	 * Stays null when the VIBRATE permission is not granted at construction, which makes
	 * startVibrator do nothing.
	 */
	private Vibrator vibrator = null;
	/**
	 * Time of the first hit in the current sequence; 0 when none is pending.
	 */
	private long lastTime = 0;
	/**
	 * Hits counted so far in the sequence, from 0 to 3.
	 */
	private int count = 0;


	public ShakeListenerUtils(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
		PackageManager pm = context.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED
				== pm.checkPermission("android.permission.VIBRATE",
				context.getPackageName()));
		if (permission) {
			this.vibrator = (Vibrator) this.context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}


	@Override    
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Units are m/s²; gravity is about 9.8, so a device at rest stays below 16 on every
			// axis.
			int mediumValue = 16;
			if (Math.abs(values[0]) > mediumValue||Math.abs(values[1]) > mediumValue
					||Math.abs(values[2]) > mediumValue) {  
				shake();
			}
		}
	}

	private void shake() {
		if (count == 0) {
			lastTime = System.currentTimeMillis();
			count++;
		} else {
			// Example: hits at 0 s, 1 s and 2 s raise count to 3; a hit at 3 s is 3000 ms after
			// the first, under 10000, so the message is sent.
			if (count >= 3 ) {
				long currentTime = System.currentTimeMillis();
				// 间隔时间在10s之内的
				if (currentTime - lastTime <10*1000 
						&& handler != null
						&& !ScreemShotUtils.isBackground(context)
						&& !ScreemShotUtils.isLockScreen(context)) {
					handler.sendEmptyMessage(AnalyticsControl.SHAKE_SUCCESS);  //发送handler消息
				}
				// Reset happens whether or not a message went out, so a slow sequence starts over
				// with the next hit.
				count = 0;
				lastTime = 0;
				return;
			}
			count++;
		}
	}                 


	public void startVibrator(){
		if (vibrator != null) {
			// Vibrates for 500 ms.
			vibrator.vibrate(500);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
