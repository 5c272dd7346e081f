/*
 * Holds a base64 message with three country codes (member, client and IP). The protected fields
 * can be read by subclasses; the no-argument constructor leaves all four null.
 */
package com.garrobex.mobile.data;

public class IMRawMessageData {
	
	protected String mBase64Message;
	protected String mMemberCountryCode;
	protected String mClientCountryCode;
	protected String mIpCountryCode;
	
	public IMRawMessageData() {
		super();
	}

	public IMRawMessageData(String b64Msg, String memberCountry,
			String clientCountry, String ipCountry) {
		super();
		mBase64Message = b64Msg;
		mMemberCountryCode = memberCountry;
		mClientCountryCode = clientCountry;
		mIpCountryCode = ipCountry;
	}	
	
	

}
