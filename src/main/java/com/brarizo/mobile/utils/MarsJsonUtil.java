/*
 * Builds the JSON text messages this code sends: each has a method name, a millisecond timestamp
 * and a data object carrying the appkey from Configuration on its relevant paths. getJsonString
 * adds the current screen size, activity class name, a screenshot string and the list of
 * ClickViewType elements, and on the first send also device fields read from DeviceUtils statics,
 * which are null unless DeviceUtils.getDeviceInfo has run. The string builders catch exceptions,
 * print the stack trace and return null.
 */
package com.brarizo.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarsJsonUtil {

	public static String getJsonString(Activity activity,
			List<ClickViewType> list, String methodName, String strBase64,
			boolean isFirstSendData) {
		try {
			JSONObject jsonObject1 = new JSONObject(); // 总的
			jsonObject1.put("method", methodName);
			jsonObject1.put("timestamp", System.currentTimeMillis());

			JSONObject jsonObject = new JSONObject();
			// Device fields go only into the first message; a null DeviceUtils value removes its
			// key, since org.json's put drops null values.
			if (isFirstSendData) {
				jsonObject.put("appkey", Configuration.getInstance()
						.getAppkey());
				jsonObject.put("os", "android");
				jsonObject.put("os_version", DeviceUtils.osversion);
				jsonObject.put("dev", DeviceUtils.model);
				jsonObject.put("wifi_ssid", getWiFiName(activity));
				jsonObject.put("app_version", DeviceUtils.appVersion);
			}
			jsonObject.put("ctime", System.currentTimeMillis());
			jsonObject.put("screenshot", strBase64);

			// 获取屏幕的宽高
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			// This size comes from the activity's DisplayMetrics, which can differ from the
			// full-display height DeviceUtils.getResolution reports.
			jsonObject.put("resolution", dm.widthPixels + "*" + dm.heightPixels);
			jsonObject.put("cur_class_name", activity.getClass().getSimpleName());

			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject jsonObjectTemp = new JSONObject();
				ClickViewType clickViewType = list.get(i);
				jsonObjectTemp.put("element_id", clickViewType.element_id);
				jsonObjectTemp.put("element_x", clickViewType.element_x);
				jsonObjectTemp.put("element_y", clickViewType.element_y);
				jsonObjectTemp.put("element_width", clickViewType.element_width);
				jsonObjectTemp.put("element_height",
						clickViewType.element_height);
				jsonObjectTemp.put("element_alpha", clickViewType.element_alpha);
				jsonObjectTemp.put("element_visible",
						clickViewType.element_visible);
				List<String> element_path = clickViewType.element_path;
				StringBuffer element_path_buffer = new StringBuffer();
				// Path segments are joined with "/" and no trailing slash: ["LinearLayout",
				// "Button"] gives "LinearLayout/Button", and an empty path gives an empty string.
				for (int j = 0; j < element_path.size(); j++) {
					if (j == element_path.size() - 1) {
						element_path_buffer.append(element_path.get(j));
					} else {
						element_path_buffer.append(element_path.get(j) + "/");
					}
				}
				jsonObjectTemp.put("element_path",
						element_path_buffer.toString());
				jsonArray.put(jsonObjectTemp);
			}
			jsonObject.put("element_list", jsonArray);
			jsonObject1.put("data", jsonObject);

			return jsonObject1.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Message naming one configured element by id and name, together with the appkey.
	 */
	public static String getSimulateString(Activity activity,
			ConfigView configView, String methodName, ClickViewType clickViewType) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method", methodName);
			jsonObject.put("timestamp", System.currentTimeMillis());

			JSONObject jsonObjectTemp = new JSONObject();
			jsonObjectTemp.put("appkey", Configuration.getInstance().getAppkey());
			jsonObjectTemp.put("element_id", configView.getId());
			jsonObjectTemp.put("name", configView.getName());
			jsonObject.put("data", jsonObjectTemp);
			return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the SSID as WifiManager reports it, quotes included, unlike DeviceUtils.ssid which
	 * strips them.
	 */
	public static String getWiFiName(Activity activity) {
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}
	
	
	/**
	 * The map holds only the name and id of configView.
	 */
	public static HashMap<String,Object> getMarsParams(Activity activity,
			ConfigView configView,ClickViewType viewType){
		HashMap<String,Object> paramsHashMap = new HashMap<String,Object>();
		paramsHashMap.put("name", configView.getName());
		paramsHashMap.put("id", configView.getId());
		return paramsHashMap;
	}
	
	/**
	 * Heartbeat message carrying just the method, the timestamp and the appkey.
	 */
	public static String getHeartString(String methodName) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method", methodName);
			jsonObject.put("timestamp", System.currentTimeMillis());

			JSONObject jsonObjectTemp = new JSONObject();
			jsonObjectTemp
					.put("appkey", Configuration.getInstance().getAppkey());
			jsonObject.put("data", jsonObjectTemp);

			return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
