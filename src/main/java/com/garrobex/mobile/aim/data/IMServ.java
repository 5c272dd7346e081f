/*
 * Mutable record of one IM-serv membership: its name, friendly name, member type, dates, invitee,
 * owner-transfer value and rights, all held as strings. Nothing is parsed or validated; values
 * pass through the setters and getters unchanged.
 */
package com.garrobex.mobile.aim.data;

public class IMServ {

    /**
     * These are the known member-type values. setMemberType does not check against them, so any
     * string is stored.
     */
    public static final String MEMBER_TYPE_OWNER = "owner";
    public static final String MEMBER_TYPE_EDITOR = "editor";
    public static final String MEMBER_TYPE_MODERATOR = "moderator";
    public static final String MEMBER_TYPE_MEMBER = "member";
    public static final String MEMBER_TYPE_PENDING = "pending";
    public static final String MEMBER_TYPE_NON_MEMBER = "nonMember";
    public static final String MEMBER_TYPE_INVITE = "invite";

    private String mImserv;
    private String mFriendly;
    private String mMemberType;
    /**
     * Date and expire time are kept as raw strings, so any comparison or arithmetic needs the
     * caller to parse them.
     */
    private String mDate;
    private String mExpireTime;
    private String mInvitee;
    private String mOwnerTransferInvited;
    private String mWhen;
    private String mRights;

    /**
     * Accessor names differ from field names: getImservName reads mImserv and getFriendlyName
     * reads mFriendly.
     */
    public String getImservName() {
        return mImserv;
    }

    public void setImservName(String imserv) {
        this.mImserv = imserv;
    }

    public String getFriendlyName() {
        return mFriendly;
    }

    public void setFriendlyName(String friendly) {
        this.mFriendly = friendly;
    }

    public String getMemberType() {
        return mMemberType;
    }

    public void setMemberType(String memberType) {
        this.mMemberType = memberType;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(String expireTime) {
        this.mExpireTime = expireTime;
    }

    public String getInvitee() {
        return mInvitee;
    }

    public void setInvitee(String invitee) {
        this.mInvitee = invitee;
    }

    public String getOwnerTransferInvited() {
        return mOwnerTransferInvited;
    }

    public void setOwnerTransferInvited(String ownerTransferInvited) {
        this.mOwnerTransferInvited = ownerTransferInvited;
    }

    public String getWhen() {
        return mWhen;
    }

    public void setWhen(String when) {
        this.mWhen = when;
    }

    public String getRights() {
        return mRights;
    }

    public void setRights(String rights) {
        this.mRights = rights;
    }
}
