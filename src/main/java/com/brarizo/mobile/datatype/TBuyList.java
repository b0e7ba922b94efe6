/*
 * Builds a JSON array of purchase entries from three parallel arrays, one object per index, and
 * exposes its text through getValue.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TBuystuffList
 */
public class TBuyList {
	/**
	 * Stays null when the constructor rejects its input, which makes getValue return null.
	 */
	JSONArray json;
	
	public TBuyList(String[] itemId, double[] price, int[] quantity) {
		if( itemId == null ){
			BFDLog.e("your itemId is null in TBuyList");
			return;
		}
		if (itemId.length != price.length || price.length != quantity.length) {
			BFDLog.e("your Array length is different in TBuyList");
			return;
		}
		
		json = new JSONArray();
		try {
			for (int i = 0; i < itemId.length; i++) {
				JSONObject item = new JSONObject();
				// Example: itemId {"a"}, price {9.5}, quantity {2} gives
				// [{"i":"a","p":9.5,"n":2}].
				item.put("i", itemId[i]);
				item.put("p", price[i]);
				item.put("n", quantity[i]);
				json.put(item);
			}
		} catch (JSONException e) {
			BFDLog.e("your params error in TBuylist");
		}
	}

	public String getValue() {
		if (json != null) {
			return json.toString();
		}
		return null;
	}
}
