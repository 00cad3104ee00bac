/*
 * Holds raw JSON text for subclasses and parses it into a new JSONObject on each buildJsonObject
 * call.
 */
package com.valtero.android.sportsbook.data.parsers.json;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser {
	
	protected final String mJsonText;

	public BaseParser(String jsonText) {
		mJsonText = jsonText;
	}
	
	public JSONObject buildJsonObject() throws JSONException {
		 return new JSONObject(mJsonText);
	}
}
