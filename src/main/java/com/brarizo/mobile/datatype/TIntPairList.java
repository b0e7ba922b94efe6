/*
 * Zips two int arrays into an array of two-element arrays, one per index. Mismatched lengths leave
 * json null, so getValue returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

/**
 * TIntPairlist
 */
public class TIntPairList {
	private JSONArray json;

	public TIntPairList(int[] num1, int[] num2) {
		if (num1.length != num2.length) {
			BFDLog.e("your Array length is different");
			return;
		}

		json = new JSONArray();
		JSONArray js;
		for (int i = 0; i < num1.length; i++) {
			js = new JSONArray();
			try {
				js.put(num1[i]);
				// Example: {1,2} and {3,4} give [[1,3],[2,4]].
				js.put(num2[i]);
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
