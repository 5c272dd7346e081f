/*
 * Holds an auth token with its lifetime and a host/client clock pair used to produce
 * server-aligned timestamps. The token is either set in plain form or stored encrypted, and geta
 * decrypts it on first read.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.Date;

public class AuthToken {

	private String mToken;
	private long mExpiresIn;
	private Date mExpirationTime;
	private long mHostTime;
	private long mClientTime;
	private String mEncryptedA;
	
	public AuthToken(String token, long ttl,long hostTime, long clientTime)
	{
		mToken = token;
		mExpiresIn=ttl;
		mExpirationTime=new Date();
		// ttl is in seconds, so a ttl of 3600 puts the expiration one hour after construction.
		mExpirationTime.setTime(mExpirationTime.getTime() + ttl*1000);
		mHostTime = hostTime;
		mClientTime=clientTime;
	}
	
	public AuthToken()
	{
		
	}
	
	/**
	 * Decrypts only while mToken is null or empty and an encrypted value exists. On success the
	 * plain token is cached; on failure the stack trace is printed and mToken is returned
	 * unchanged.
	 */
	public String geta() {
		// Lazily decrypt the stored token on first access
		if (StringUtil.isNullOrEmpty(mToken)) {
			if (!StringUtil.isNullOrEmpty(mEncryptedA)) {
				try {
					mToken = Crypto.decrypt(AIMUtils.createUniqueKey(Globals.sContext), mEncryptedA);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return mToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}
	
	public long getTimeLeft()
	{
		// Returns the absolute expiration instant in epoch milliseconds, not a remaining duration.
		return mExpirationTime.getTime();
	}

	public long getHostTime() {
		return mHostTime;
	}

	public long getClientTime() {
		return mClientTime;
	}

	public void setA(String token) {
		this.mToken = token;
	}

	public void setHostTime(long hostTime) {
		this.mHostTime = hostTime;
	}

	public void setClientTime(long clientTime) {
		this.mClientTime = clientTime;
	}

	public String getAdjustedTimeStamp()
	{
		long currentTime=AIMUtils.getDateInMilliseconds()/1000;  //Get epoch time in seconds
		// Shifts the current time by the host-client offset: host 1000, client 900 and now 950
		// give 1050. Client time must be in epoch seconds, like currentTime.
		long adjustedTime=mHostTime+(currentTime-mClientTime);
		return ""+adjustedTime;
	}

	public void setEncryptedA(String encryptedA) {
		this.mEncryptedA = encryptedA;
	}
}
