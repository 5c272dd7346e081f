/*
 * Describes what the user can do with one linked service, along with the current push and privacy
 * choices. It is either parsed from a JSON object or started from a bare service name. The key
 * constants tie each field to its JSON key, so renaming a key means changing only its constant.
 * The push flags and privacy strings have setters, so callers can change them after parsing, while
 * the id, name, display name and icon stay as built.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONObject;

public class LifestreamServiceCapabilities {

    private static final String AIM_ID = "aimId";
    private static final String SERVICE = "service";
    private static final String SERVICE_DISPLAY_NAME = "serviceDisplayName";
    private static final String SERVICE_ICON = "serviceIcon";
    /**
     * The constant's name differs from its key text: the key read is "pushComment", and it fills
     * mPushComment.
     */
    private static final String PUSH_HCOMMENT = "pushComment";
    private static final String CAN_PUSH_COMMENT = "canPushComment";
    private static final String CAN_PUSH_LIKE = "canPushLike";
    private static final String CAN_PUSH_STATUS = "canPushStatus";
    private static final String PUSH_STATUS = "pushStatus";
    private static final String COMMENTING_PRIVACY = "commentingPrivacy";
    private static final String VIEWING_PRIVACY = "viewingPrivacy";

    private String mAimId;
    private String mName;
    private String mServiceDisplayName;
    private String mServiceIcon;
    private boolean mCanPushComment;
    private boolean mCanPushLike;
    private boolean mPushComment;
    private boolean mCanPushStatus;
    private boolean mPushStatus;
    private String mCommentPrivacy;
    private String mViewPrivacy;

    // Creates capabilities that only carry a service name
    public LifestreamServiceCapabilities(String serviceName) {
        mName = serviceName;
    }

    /**
     * optBoolean yields true only for a boolean true or a string equal to "true" in any case; it
     * yields false for a missing key or any other value. The optString calls give an empty string
     * for missing keys, so no string field is null after this constructor.
     */
    public LifestreamServiceCapabilities(JSONObject jo) {
        mAimId = jo.optString(AIM_ID);
        // The "service" key fills mName, which getName returns.
        mName = jo.optString(SERVICE);
        mServiceDisplayName = jo.optString(SERVICE_DISPLAY_NAME);
        mServiceIcon = jo.optString(SERVICE_ICON);

        mPushComment = jo.optBoolean(PUSH_HCOMMENT);
        mCanPushComment = jo.optBoolean(CAN_PUSH_COMMENT);
        mCanPushLike = jo.optBoolean(CAN_PUSH_LIKE);
        mCanPushStatus = jo.optBoolean(CAN_PUSH_STATUS);
        mPushStatus = jo.optBoolean(PUSH_STATUS);

        mCommentPrivacy = jo.optString(COMMENTING_PRIVACY);
        mViewPrivacy = jo.optString(VIEWING_PRIVACY);
    }

    public String getAimId() {
        return mAimId;
    }

    public String getName() {
        return mName;
    }

    public String getServiceDisplayName() {
        return mServiceDisplayName;
    }

    public String getServiceIcon() {
        return mServiceIcon;
    }

    public boolean isCanPushComment() {
        return mCanPushComment;
    }

    public void setCanPushComment(boolean canPushComment) {
        mCanPushComment = canPushComment;
    }

    public boolean isCanPushLike() {
        return mCanPushLike;
    }

    public void setCanPushLike(boolean canPushLike) {
        mCanPushLike = canPushLike;
    }

    public boolean isPushComment() {
        return mPushComment;
    }

    public void setPushComment(boolean pushComment) {
        mPushComment = pushComment;
    }

    public boolean isCanPushStatus() {
        return mCanPushStatus;
    }

    public void setCanPushStatus(boolean canPushStatus) {
        mCanPushStatus = canPushStatus;
    }

    public boolean isPushStatus() {
        return mPushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        mPushStatus = pushStatus;
    }

    public String getCommentPrivacy() {
        return mCommentPrivacy;
    }

    public void setCommentPrivacy(String mCommentPrivacy) {
        this.mCommentPrivacy = mCommentPrivacy;
    }

    public String getViewPrivacy() {
        return mViewPrivacy;
    }

    public void setViewPrivacy(String mViewPrivacy) {
        this.mViewPrivacy = mViewPrivacy;
    }


}
