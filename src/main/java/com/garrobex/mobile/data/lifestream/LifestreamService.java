/*
 * Describes one linked service from JSON: name, display name, icon URL and three push permissions.
 * The permissions are kept as raw strings and turned into booleans only when asked.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamService {

    private String mName;
    private String mDisplayName;
    private String mIconUrl;

    private String mCanPushStatus;
    private String mCanPushComment;
    private String mCanPushLike;

    public LifestreamService(JSONObject serviceData) throws JSONException {

        mName = serviceData.optString("name");
        mDisplayName = serviceData.optString("displayName");
        mIconUrl = serviceData.optString("iconUrl");
        mCanPushStatus = serviceData.optString("canPushStatus");
        mCanPushComment = serviceData.optString("canPushComment");
        mCanPushLike = serviceData.optString("canPushLike");
    }

    public String getName() {
        return mName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * The match on "true" ignores case: "TRUE" or "True" give true, while "1", "yes" or a missing
     * key give false, since optString stores a missing key as an empty string. The field is never
     * null after the JSON constructor, so equalsIgnoreCase cannot throw; the other two checks work
     * the same way.
     */
    public boolean canPushStatus() {
        boolean canPushStatus = false;
        if (mCanPushStatus.equalsIgnoreCase("true")) {
            canPushStatus = true;
        }
        return canPushStatus;
    }

    public boolean canPushComment() {
        boolean canPushComment = false;
        if (mCanPushComment.equalsIgnoreCase("true")) {
            canPushComment = true;
        }
        return canPushComment;
    }

    public boolean canPushLike() {
        boolean canPushLike = false;
        if (mCanPushLike.equalsIgnoreCase("true")) {
            canPushLike = true;
        }
        return canPushLike;
    }

}
