/*
 * Reads a "services" array and keeps only the display names of the services that can push status.
 * The result is an empty list when the array is absent.
 */
package com.garrobex.mobile.data.lifestream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************
 * 
 *Holds Supported Services By Lifestream public API
 *********************************************************/
public class LifestreamGetServicesResult {

	private ArrayList<String> mCrossPostableServices;

	public LifestreamGetServicesResult(JSONObject json) throws JSONException {

		mCrossPostableServices = new ArrayList<String>();

		JSONArray array = json.optJSONArray("services");

		if (array != null) {
			int count = array.length();
			for (int i = 0; i < count; i++) {
				LifestreamService service = new LifestreamService(array.getJSONObject(i));
				// Services for which canPushStatus is false are dropped, and only the display name
				// of each kept service is stored.
				if (service != null && service.canPushStatus())
					mCrossPostableServices.add(service.getDisplayName());
			}
		}
	}

	public ArrayList<String> getCrossPostableServices() {
		return mCrossPostableServices;
	}

}
