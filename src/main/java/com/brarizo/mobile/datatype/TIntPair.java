/*
 * Wraps two ints in a JSON array, so (4,7) yields "[4,7]" from getValue.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

/**
 * TIntPair
 */
public class TIntPair {
	JSONArray json;

	public TIntPair(int num1, int num2) {
		json = new JSONArray();
		try {
			json.put(num1);
			json.put(num2);
		} catch (Exception e) {
			BFDLog.e("your params error");
		}
	}

	public String getValue() {
		if (json != null) {
			return json.toString();
		}
		return null;
	}
}
