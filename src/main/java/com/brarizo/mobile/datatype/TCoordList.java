/*
 * Turns parallel latitude and longitude arrays into an array of [lat,lng] pairs. If the lengths
 * differ, json stays null and getValue returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * TCoordlist
 */
public class TCoordList {
	private JSONArray json;

	public TCoordList(double[] lat, double[] lng) {
		if (lat.length != lng.length) {
			BFDLog.e("your Array length is different");
			return;
		}

		json = new JSONArray();
		JSONArray js;
		for (int i = 0; i < lat.length; i++) {
			try {
				js = new JSONArray();
				// Example: lat {1.5}, lng {2.0} gives [[1.5,2.0]]. A pair whose put throws (NaN or
				// infinite) is skipped, and the loop continues.
				js.put(lat[i]);
				js.put(lng[i]);
				json.put(js);
			} catch (JSONException e) {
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
