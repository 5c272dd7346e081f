package com.garrobex.mobile.aim.data.lifestream;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the details of the user's account which was obtained
 * from the Lifestream Activity
 */
public class LifestreamUser {

	private String mAimId;
	private String mBuddyIconUrl;

	/**
	 * A wrapper for the current username. When publicly disclosing the current
	 * username it is recommended to use 'displayName'.
	 */
	private String mDisplayName;

	/**
	 * URL address with the user's profile if exists
	 */
	private String mProfileUrl;

	/**
	 * Abbreviated service name
	 */
	private String mService;

	/**
	 * Full name of the service.
	 */
	private String mServiceDisplayName;

	/**
	 * URL address of the service icon.
	 */
	private String mServiceIconUrl;

	/**
	 * Service - provided user id. This id should not be disclosed and should
	 * never be used by clients.
	 */
	private String mServiceUser;

	/**
	 * Name as provided by the address book.
	 */
	private String mServiceUserName;

	/**
	 * Constructor to construct the LifestreamUser object with the data from the
	 * JSONObject
	 * 
	 * @param data
	 *            JSONObject containing the user's information
	 * @throws JSONException
	 */
	public LifestreamUser(JSONObject data) throws JSONException {

		// Every field is optional, and a missing key becomes "" rather than null.
		this.mAimId = data.optString("aimId");
		this.mBuddyIconUrl = data.optString("buddyIcon");
		this.mDisplayName = data.optString("displayName");
		this.mProfileUrl = data.optString("profileUrl");
		this.mService = data.optString("service");
		this.mServiceDisplayName = data.optString("serviceDisplayName");
		this.mServiceIconUrl = data.optString("serviceIcon");
		this.mServiceUser = data.optString("serviceUser");
		this.mServiceUserName = data.optString("serviceUserName");
	}
	
	/**
	 * Sets only the aim id. Service and serviceUser stay null, and equals() and hashCode() rely on
	 * those two fields.
	 */
	public LifestreamUser(String aimId) {
		super();
		this.mAimId = aimId;
	}

	/**
	 * Method to return the mAimId of the user
	 */
	public String getAimId() {
		return mAimId;
	}

	/**
	 * Method to return the Buddy Icon URL of the user
	 */
	public String getBuddyIconUrl() {

		// This lookup overwrites the stored icon URL. The signed-in user's own info is checked
		// first, then the buddy list. With no session or no match, the last stored value is
		// returned: the one from JSON, or an earlier lookup.
		Session session = Globals.getSession();
		if (null != session) {
			if ((session.getMyInfo() != null)
					&& (session.getMyInfo().getAimId() != null)
					&& (session.getMyInfo().getAimId().equals(mAimId)) ) {

				mBuddyIconUrl = session.getMyInfo().getBuddyIconURL();

			} else if ((session.getBuddyListManager() != null)
					&& (session.getBuddyListManager().getUser(mAimId) != null)) {
				// The buddy entry is looked up a second time here, after the null check above.
				mBuddyIconUrl = session.getBuddyListManager().getUser(mAimId)
						.getUser().getBuddyIconURL();
			}
		}

		return mBuddyIconUrl;
	}

	/**
	 * Method to return the displayName of the user
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Method to return the Profile URL of the user
	 */
	public String getProfileUrl() {
		return mProfileUrl;
	}

	/**
	 * Method to return the abbreviated service name of the user
	 */
	public String getService() {
		return mService;
	}

	/**
	 * Method to return the full name of the service of the user
	 */
	public String getServiceDisplayName() {
		return mServiceDisplayName;
	}

	/**
	 * Method to return the Service Icon URL of the user
	 */
	public String getServiceIconUrl() {
		return mServiceIconUrl;
	}

	/**
	 * Method to return the Service User id of the user. The id should not be
	 * disclosed and should never be used by client.
	 */
	public String getServiceUser() {
		return mServiceUser;
	}

	/**
	 * Method to return the Service user's name of the user.
	 */
	public String getServiceUserName() {
		return mServiceUserName;
	}

	public String getUserIconId() {

		// Built from serviceUser and service, not from the aim id.
		String userId = AIMUtils.getUserIconId(mServiceUser, mService);
		return userId;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(String service) {
		this.mService = service;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals() compares, so equal users share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mService == null) ? 0 : mService.hashCode());
		result = prime * result
				+ ((mServiceUser != null) ? mServiceUser.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LifestreamUser other = (LifestreamUser) obj;
		// Two users are equal when service and serviceUser match, with null equal to null. The aim
		// id, names and URLs play no part.
		if (mService == null) {
			if (other.mService != null)
				return false;
		} else if (!mService.equals(other.mService))
			return false;
		if (mServiceUser == null) {
			if (other.mServiceUser != null)
				return false;
		} else if (!mServiceUser.equals(other.mServiceUser))
			return false;
		return true;
	}
}
