/*
 * Drives sign-on. authenticate normalizes the screen name, sets the session to "authenticating"
 * and starts a SignOn transaction. The listener registered in the constructor then turns each
 * AuthEvent into a stored token and session key, a stored challenge, or a failed state. Each
 * handler acts only while the state is still "authenticating" and otherwise moves the session to
 * "offline". Callers read the outcome through the getters, and cleanup removes the listener.
 */
package com.garrobex.mobile.models;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.AuthChallenge;
import com.garrobex.mobile.data.AuthToken;
import com.garrobex.mobile.events.AuthEvent;
import com.garrobex.mobile.transactions.SignOn;

import java.io.UnsupportedEncodingException;

public class AuthenticationManager {

    private String mScreenName;
    private String mPassword;
    private String mSecurID;
    private String mSessionKey;
    private AuthChallenge mChallenge;
    /**
     * Starts as an empty token, so getAuthToken returns a non-null value before any sign-on
     * succeeds.
     */
    private AuthToken mAuthToken = new AuthToken();
    private Session mSession;
    private EventManager mEventManager;
    /**
     * Kept so cancelCurrentSignOnTask can reach the sign-on in flight; each authenticate call
     * replaces it.
     */
    private SignOn mCurrentSignOnTask;

    public AuthenticationManager() {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
        mEventManager.addEventListener(mAuthEventListener);
    }

    public void cleanup() {
        mEventManager.removeEventListener(mAuthEventListener);
    }

    // Event listener for authentication events
    private EventListener<AuthEvent> mAuthEventListener = new EventListener<AuthEvent>() {
        @Override
        public boolean onEvent(AuthEvent event) {
            try {
                // Detail codes are tested before the status code, so a challenge detail code wins
                // regardless of status. After that, status 200 is a sign-on, 401 with detail 3020
                // is left alone, and everything else is an error.
                if (event.getStatusDetailCode() == 3011 || event.getStatusDetailCode() == 3012
                        || event.getStatusDetailCode() == 3013 || event.getStatusDetailCode() == 3014
                        || event.getStatusDetailCode() == 3015
                        || event.getStatusDetailCode() == 3019) {
                    onAuthChallenge(event);
                } else if (event.getStatusCode() == 200) {
                    onAuthSignOn(event);
                } else if (event.getStatusCode() == 401 && event.getStatusDetailCode() == 3020) {
                    // No action for this status
                } else {
                    onAuthError();
                }

            } catch (Exception e) {
                // Handler exceptions are only printed, leaving the session state wherever the
                // handler left it.
                e.printStackTrace();
            }
            return false;
        }
    };

    public void authenticate(String screenName, String password, String securID) throws UnsupportedEncodingException {
        mScreenName = screenName;
        mPassword = password;
        // Spaces are removed and the name is lower-cased, so "My Name" is stored and sent as
        // "myname"; getScreenName returns this form.
        mScreenName = mScreenName.replaceAll(" ", "").toLowerCase();
        mSecurID = securID;

        // Set before execute, because every handler below checks for "authenticating" and
        // otherwise forces the session offline.
        mSession.setSessionState("authenticating");
        mCurrentSignOnTask = new SignOn();
        mCurrentSignOnTask.setScreenName(mScreenName);
        mCurrentSignOnTask.setPassword(mPassword);
        mCurrentSignOnTask.setSecurID(mSecurID);
        mCurrentSignOnTask.execute();
    }

    public void cancelCurrentSignOnTask() {
        if (mCurrentSignOnTask != null) {
            mCurrentSignOnTask.cancel();
            // Clearing the field makes a repeated call do nothing.
            mCurrentSignOnTask = null;
        }
    }

    private void onAuthSignOn(AuthEvent event) throws Exception {
        // A success that arrives when the session is no longer authenticating takes it offline
        // instead of storing anything.
        if (mSession.getSessionState() != "authenticating") {
            mSession.setSessionState("offline");
        } else {
            // Authentication is a success!
            mAuthToken = event.getToken();
            // Only token and session key are stored; this handler leaves the session state
            // unchanged.
            mSessionKey = event.getSessionKey();
        }
    }

    private void onAuthChallenge(AuthEvent event) throws UnsupportedEncodingException {
        if (mSession.getSessionState() != "authenticating") {
            mSession.setSessionState("offline");
        } else {
            // Label used when the detail code matches none of the branches below.
            String challengeType = "SOL";

            if (event.getStatusDetailCode() == 3015) {
                // CAPTCHA challenge
                String context = event.getChallengeContext();
                // With challenge URL U this gives U?devId=...&context=...&language=..., and
                // "&f=image" or "&f=audio" is appended for the two CAPTCHA URLs.
                String url = event.getChallengeUrl() + "?devId=" + Session.getDevID() + "&context=" + context
                        + "&language=" + mSession.getLanguage();
                String captchaImageUrl = url + "&f=image";
                String captchaAudioUrl = url + "&f=audio";
                String info = event.getInfo();

                mChallenge = new AuthChallenge("captchaChallenge", info, null, captchaImageUrl, captchaAudioUrl);

            } else if (event.getStatusDetailCode() == 3011) {
                // UserPass challenge
                challengeType = "userPassChallenge";
            } else if (event.getStatusDetailCode() == 3012) {
                // Securid challenge
                challengeType = "securidChallenge";
            } else if (event.getStatusDetailCode() == 3013) {
                // Securid next challenge
                challengeType = "securidNextChallenge";
            } else if (event.getStatusDetailCode() == 3014) {
                // ASQ challenge
                challengeType = "asqChallenge";
            } else if (event.getStatusDetailCode() == 3019) {
                // SOL Challenge
                challengeType = "SOL";
            }

            // The CAPTCHA branch already built its challenge with URLs; every other code gets one
            // holding only the type and the event's info.
            if (event.getStatusDetailCode() != 3015)
                mChallenge = new AuthChallenge(challengeType, event.getInfo(), null, null, null);

            // Set after the challenge is stored, so mChallenge is in place when the state changes.
            mSession.setSessionState("authenticationChallenged");
        }
    }

    private void onAuthError() throws UnsupportedEncodingException {
        if (mSession.getSessionState() != "authenticating") {
            mSession.setSessionState("offline");
        } else {
            // Only a failure during an active authentication reports "authenticationFailed".
            mSession.setSessionState("authenticationFailed");
        }
    }

    public AuthChallenge getChallenge() {
        return mChallenge;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public AuthToken getAuthToken() {
        return mAuthToken;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getSecurID() {
        return mSecurID;
    }

    public void setSecurID(String securID) {
        this.mSecurID = securID;
    }
}
