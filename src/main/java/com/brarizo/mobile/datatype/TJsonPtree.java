/*
 * Zips string keys and values into an array of [key,value] arrays. A null array or mismatched
 * lengths leaves json null, so getValue returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

public class TJsonPtree {
	private JSONArray json;

	public TJsonPtree(String[] keys, String[] values) {
		if(keys==null || values==null){
			BFDLog.e("your params null");
			return;
		}
		if (keys.length != values.length) {
			BFDLog.e("your Array length is different");
			return;
		}

		json = new JSONArray();
		JSONArray js;
		for (int i = 0; i < keys.length; i++) {
			js = new JSONArray();
			try {
				js.put(keys[i]);
				// Example: keys {"k"}, values {"v"} give [["k","v"]].
				js.put(values[i]);
				json.put(js);
			} catch (Exception e) {
				BFDLog.e("your params error");
			}
		}
	}

	public String getValue() {
		if (json != null) {
			return json.toString();
		}
		return null;
	}
}
