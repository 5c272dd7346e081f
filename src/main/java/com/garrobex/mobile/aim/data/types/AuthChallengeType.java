package com.garrobex.mobile.aim.data.types;

/**
 * The AuthChallengeType Class specifies different types of authentication
 * challenges that a user can get when logging into AOL
 */
public class AuthChallengeType {
	
	/**
	 * This value gets assigned if authentication was not allowed
	 */
	public static final String NOT_ALLOWED = "SOL";
	
	/**
	 * This value is assigned when the user's username/password combination is wrong
	 */
	public static final String USERPASS_CHALLENGE = "userPassChallenge";
	
	/**
	 * Captcha challenge is where the user is asked to enter the characters displayed as 
	 * a picture, to prevent automatic attacks on the system 
	 */
	public static final String CAPTCHA_CHALLENGE = "captchaChallenge";
	
	/**
	 * This specifies a SecureID Challenge where AOL requires a user to 
	 * enter the value from the token that generates a unique id every minute.
	 * This adds an additional layer of security apart from the password.
	 */
	public static final String SECURID_CHALLENGE = "securidChallenge";
	
	/**
	 * This value is used when the user enters an invalid passcode
	 */
	public static final String SECURID_NEXT_CHALLENGE = "securidNextChallenge";
	
	/**
	 * This occurs when the user has not been recognized by AOL
	 */
	public static final String CONSENT_CHALLENGE = "consentChallenge";
	
	/**
	 * The user has correctly entered the username/password combination after which 
	 * AOL can ask a series of Q&A to again verify the user.
	 */
	public static final String ASQ_CHALLENGE = "asqChallenge";

}
