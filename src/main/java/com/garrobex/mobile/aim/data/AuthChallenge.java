/*
 * Holds one authentication challenge as plain strings with setters: its type and info text, an
 * account security question, and captcha image and audio URLs.
 */
package com.garrobex.mobile.aim.data;

public class AuthChallenge {

	private String mType;		
	private String mInfo;
	private String mCaptchaImageUrl;
	private String mCaptchaAudioUrl;
	private String mAccountSecurityQuestion;
	
	/**
	 * Arguments run in the order type, info, security question, image URL, audio URL. The question
	 * comes before the captcha URLs even though its field is declared last, so swapped arguments
	 * are stored in the wrong fields without any error.
	 */
	public AuthChallenge(String type, String info,String asqQuestion,String captchaImageUrl,String captchaAudioUrl){
		mType=type;
		mInfo=info;
		mCaptchaImageUrl=captchaImageUrl;
		mCaptchaAudioUrl=captchaAudioUrl;
		mAccountSecurityQuestion=asqQuestion;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		this.mInfo = info;
	}

	public String getCaptchaImageUrl() {
		return mCaptchaImageUrl;
	}

	public void setCaptchaImageUrl(String captchaImageUrl) {
		this.mCaptchaImageUrl = captchaImageUrl;
	}

	public String getCaptchaAudioUrl() {
		return mCaptchaAudioUrl;
	}

	public void setCaptchaAudioUrl(String captchaAudioUrl) {
		this.mCaptchaAudioUrl = captchaAudioUrl;
	}

	public String getAccountSecurityQuestion() {
		return mAccountSecurityQuestion;
	}

	public void setAccountSecurityQuestion(String accountSecurityQuestion) {
		this.mAccountSecurityQuestion = accountSecurityQuestion;
	}

}
