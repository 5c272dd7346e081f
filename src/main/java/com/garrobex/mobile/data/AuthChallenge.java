/*
 * Mutable holder for one authentication challenge: a type, an info string, an account security
 * question and captcha image and audio URLs. Every field is set by the constructor and can be
 * replaced later through its setter, so a caller can build the object once and patch single fields
 * as the challenge changes.
 */
package com.garrobex.mobile.data;

public class AuthChallenge {
    private String mType;
    private String mInfo;
    private String mCaptchaImageUrl;
    private String mCaptchaAudioUrl;
    private String mAccountSecurityQuestion;

    /**
     * The parameter order differs from the field order: the security question comes third, before
     * the two captcha URLs. A positional call that swaps them will store a URL as the question.
     */
    public AuthChallenge(String type, String info, String asqQuestion, String captchaImageUrl, String captchaAudioUrl) {
        super();
        mType = type;
        mInfo = info;
        mCaptchaImageUrl = captchaImageUrl;
        mCaptchaAudioUrl = captchaAudioUrl;
        mAccountSecurityQuestion = asqQuestion;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public String getCaptchaImageUrl() {
        return mCaptchaImageUrl;
    }

    public void setCaptchaImageUrl(String captchaImageUrl) {
        mCaptchaImageUrl = captchaImageUrl;
    }

    public String getCaptchaAudioUrl() {
        return mCaptchaAudioUrl;
    }

    public void setCaptchaAudioUrl(String captchaAudioUrl) {
        mCaptchaAudioUrl = captchaAudioUrl;
    }

    public String getAccountSecurityQuestion() {
        return mAccountSecurityQuestion;
    }

    public void setAccountSecurityQuestion(String accountSecurityQuestion) {
        mAccountSecurityQuestion = accountSecurityQuestion;
    }
}
