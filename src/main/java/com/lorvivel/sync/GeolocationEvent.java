package com.lorvivel.sync;

import android.content.Context;

import org.json.JSONObject;

/**
 * @hide
 */
public class GeolocationEvent extends GeolocationEventObject {

	/**
	 * Adds nothing to GeolocationEventObject and passes all arguments straight through.
	 */
	public GeolocationEvent(Context context, JSONObject json, boolean fromHistory) {
		super(context, json, fromHistory);
	}
	
}
