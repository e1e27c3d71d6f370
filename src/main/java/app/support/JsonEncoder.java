/*
 * Returns the compact text of JSONObject.toString, without added whitespace.
 */
package app.support;

import org.json.JSONObject;

/**
 * Turns JSON into the text form that StringUtils.render fills templates from.
 */
public final class JsonEncoder {

	private JsonEncoder() {
	}

	public static String encode(JSONObject json) {
		return json.toString();
	}
}
