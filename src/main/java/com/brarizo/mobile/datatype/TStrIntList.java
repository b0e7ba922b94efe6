/*
 * Zips a string array and an int array into an array of [string,int] pairs. A null string array or
 * mismatched lengths leaves json null, so getValue returns null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

/**
 * TStrInt
 */
public class TStrIntList {
	private JSONArray json;

	public TStrIntList(String[] strs, int[] ints) {
		if(strs==null){
			BFDLog.e("your params null");
			return;
		}
		if (strs.length != ints.length) {
			BFDLog.e("your Array length is different");
			return;
		}

		json = new JSONArray();
		JSONArray js;
		for (int i = 0; i < strs.length; i++) {
			js = new JSONArray();
			try {
				js.put(strs[i]);
				// Example: {"a"} and {5} give [["a",5]].
				js.put(ints[i]);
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
