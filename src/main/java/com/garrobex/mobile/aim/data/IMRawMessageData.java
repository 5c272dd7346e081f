/*
 * Holds a base64-encoded message with member, client and IP country codes. The fields are
 * protected, and the no-argument constructor leaves all of them null.
 */
package com.garrobex.mobile.aim.data;

public class IMRawMessageData {

	protected String mBase64Message;

	protected String mMemberCountryCode;

	protected String mClientCountryCode;

	protected String mIpCountryCode;

	public IMRawMessageData() {
	}

	public IMRawMessageData(String b64EncodedMessage, String memberCountryCode, String clientCountryCode,
			String ipCountryCode) {
		this.mBase64Message = b64EncodedMessage;
		this.mMemberCountryCode = memberCountryCode;
		this.mClientCountryCode = clientCountryCode;
		this.mIpCountryCode = ipCountryCode;
	}
}
