/*
 * Fetches event configuration and publishes it. getMarsConfig builds a URL from Configuration's
 * mars config host and appkey, gets the body from HttpUtils, parses its "events" array into
 * ConfigView objects and hands the list to ListenerControl, which signals its handler when the
 * list is non-empty.
 */
package com.brarizo.mobile.analytics;

import android.content.Context;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarsConfig {

	/**
	 * 获得mars配置
	 */
	public static void getMarsConfig(Context context) {
		String marsConfigUrl = getMarsConfigUrl(Configuration.getInstance().getMarsConfig());
		String marsConfigContent = HttpUtils.getMarsConfigContent(marsConfigUrl);
		List<ConfigView> list = parseMarsConfig(marsConfigContent);
		ListenerControl.getInstance().setList(list);
	}

	/**
	 * 获取mars配置URL
	 */
	public static String getMarsConfigUrl(String host) {
		if (!BFDUtils.isEmpty(host)) {
			return "http://" + host + "/app/mars/marsconfig/?appkey=" + Configuration.getInstance().getAppkey() + "&os=android";
		}
		return null;
	}

	/**
	 * 解析mars配置返回的json串
	 */
	public static List<ConfigView> parseMarsConfig(String jsonString) {
		List<ConfigView> list = new ArrayList<ConfigView>();
		// Empty input yields an empty list, so ListenerControl sends no message.
		if (BFDUtils.isEmpty(jsonString)) {
			return list;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("events")) {
				JSONArray array = jsonObject.getJSONArray("events");
				// A missing field or a wrong type throws JSONException and ends the loop; views
				// added before that stay in the returned list.
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					ConfigView view = new ConfigView();
					view.setId(object.getString("id"));
					view.setName(object.getString("name"));
					view.setPath(object.getString("path"));
					view.setPk(object.getString("pk"));
					view.setCur_class_name(object.getString("cur_class_name"));
					view.setApp_version(object.getString("app_version"));
					view.setTake_effect(object.getBoolean("take_effect"));
					list.add(view);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

}
