/*
 * Wraps three ints in a JSON array, so (1,2,3) yields "[1,2,3]" from getValue.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;

/**
 * TIntList
 */
public class TIntList {
	JSONArray json;

	public TIntList(int num1, int num2, int num3) {
		json = new JSONArray();
		try {
			json.put(num1);
			json.put(num2);
			json.put(num3);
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
