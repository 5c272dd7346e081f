/*
 * String constants naming authentication challenge kinds; compare incoming values against these
 * fields, since NOT_ALLOWED's text does not follow the camel-case challenge pattern of the others.
 */
package com.garrobex.mobile.data.types;

public class AuthChallengeType {
	public static final String CAPTCHA_CHALLENGE = "captchaChallenge";
	public static final String USERPASS_CHALLENGE = "userPassChallenge";
	public static final String NOT_ALLOWED = "SOL";
    public static final String SECURID_CHALLENGE = "securidChallenge";
    public static final String SECURID_NEXT_CHALLENGE = "securidNextChallenge";
    public static final String ASQ_CHALLENGE = "asqChallenge";
    public static final String CONSENT_CHALLENGE = "consentChallenge";
}
