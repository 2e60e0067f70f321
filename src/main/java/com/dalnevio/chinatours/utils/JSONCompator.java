/*
 * Orders JSON objects by one key, numerically when both values parse as doubles, otherwise by
 * comparing their optString text. "asc" puts smaller first and "dsc" larger first; with key
 * "price" and "asc", "10" against "9" returns 1.
 */
package com.dalnevio.chinatours.utils;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONCompator implements Comparator<JSONObject> {

	public String key;
	public String order;

	public JSONCompator(String key, String order) {
		this.key = key;
		this.order = order;
	}

	@Override
	public int compare(JSONObject lhs, JSONObject rhs) {
		try {
			Double after = Double.parseDouble(lhs.getString(key));
			Double before = Double.parseDouble(rhs.getString(key));
			if (after < before) {
				if (order.equals("dsc")) {
					return 1;
				} else if (order.equals("asc")) {
					return -1;
				}
			} else if (after > before) {
				if (order.equals("dsc")) {
					return -1;
				} else if (order.equals("asc")) {
					return 1;
				}
			} else {
				return 0;
			}

		} catch (Exception e) {
			// Non-numeric values are compared as strings
			if (lhs.optString(key).compareTo(rhs.optString(key)) < 0) {
				if (order.equals("dsc")) {
					return 1;
				} else if (order.equals("asc")) {
					return -1;
				}
			} else if (lhs.optString(key).compareTo(rhs.optString(key)) > 0) {
				if (order.equals("dsc")) {
					return -1;
				} else if (order.equals("asc")) {
					return 1;
				}
			} else {
				return 0;
			}
		}
		// Reached only when the values differ and order is neither "asc" nor "dsc", so such pairs
		// count as equal.
		return 0;
	}

}
