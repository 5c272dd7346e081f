package com.garrobex.mobile.aim.data;

/**
 * Read-only record of one client action. Count stays 0 and additional stays null unless the
 * four-argument constructor is used.
 */
public class ActionInfo {

    private String  mType;

    private String  mId;

    private int     mCount;

    private String  mAdditional;

    /**
     * Client Action Logger
     * 
     * @param id The ID of the interaction.
     */
    public ActionInfo(String id) {
        // Type defaults to "click" when only an id is given.
        mType = "click";
        mId = id;
    }

    /**
     * Client Action Logger
     * 
     * @param type The type of interaction: 'click', etc.
     */
    public ActionInfo(String type, String id) {
        mType = type;
        mId = id;
    }

    /**
     * Client Action Logger
     * 
     * @param type The type of interaction: 'click', etc.
     * @param count The count the action type performed.
     * @param additional Any additional action-specific information.
     */
    public ActionInfo(String type, String id, int count, String additional) {
        mType = type;
        mId = id;
        mCount = count;
        mAdditional = additional;
    }

    /**
     * @return the type
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * @return the additional
     */
    public String getAdditional() {
        return mAdditional;
    }
}
