/*
 * Holds an authentication token with its lifetime and a pair of host and client clock readings
 * used to compute server-relative timestamps. The plain token can arrive directly or as an
 * encrypted string, which geta decrypts lazily on first read and caches. The expiry instant is
 * fixed at construction from the current time plus the lifetime, so only the four-argument
 * constructor yields a usable expiry.
 */
package com.garrobex.mobile.data;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.utils.Crypto;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.util.Date;

public class AuthToken {
    private String mEncryptedToken;
    private String mToken;
    private Date mExpirationTime;
    private long mExpiresIn;         // Time in seconds
    private long mHostTime;          // Host time in seconds for clock adjustment
    private long mClientTime;        // Client time in seconds for clock adjustment

    public AuthToken(String token, long expiresIn, long hostTime, long clientTime) {
        super();
        mToken = token;
        mExpiresIn = expiresIn;
        mExpirationTime = new Date();
        // Expiry is now plus expiresIn seconds; since expiresIn is a long, the product stays in
        // long arithmetic. For example, expiresIn 3600 puts the expiry one hour ahead.
        mExpirationTime.setTime(mExpirationTime.getTime() + 1000 * expiresIn);
        mHostTime = hostTime;
        mClientTime = clientTime;
    }

    public AuthToken() {
    }

    /**
     * Returns the plain token, decrypting the encrypted one only when no plain token is held. The
     * key comes from Globals.sContext, and the result is cached in mToken. If decryption throws,
     * the exception is printed and the current mToken is returned, which is null or empty.
     */
    public String geta() {
        if(StringUtils.isNullOrEmpty(mToken) && ! StringUtils.isNullOrEmpty(mEncryptedToken)) {
            try {
                String backkey = Utils.createUniqueKey(Globals.sContext);
                mToken = Crypto.decrypt(backkey, mEncryptedToken);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return mToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    /**
     * Returns the absolute expiry instant in milliseconds since the epoch, not a remaining
     * duration, so callers must subtract the current time themselves. It needs the four-argument
     * constructor, because the no-argument one never sets the expiry.
     */
    public long getTimeLeft() {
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

    public void setHostTime(long time) {
        this.mHostTime = time;
    }

    public void setClientTime(long time) {
        this.mClientTime = time;
    }

    /**
     * Shifts host time by the client seconds elapsed since the clock pair was recorded. For
     * example, hostTime 1000, clientTime 900 and now 950 give "1050".
     */
    public String getAdjustedTimeStamp() {
        long time = Utils.getDateInMilliseconds() / 1000;
        return "" + (mHostTime + (time-mClientTime));
    }
    
    public void setEncryptedA(String encryptedTok) {
    	this.mEncryptedToken = encryptedTok;

    }

}
