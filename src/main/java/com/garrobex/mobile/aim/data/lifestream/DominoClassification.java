/*
 * Fills a classification's target, category and two flags from a JSON object.
 */
package com.garrobex.mobile.aim.data.lifestream;

import org.json.JSONObject;

public class DominoClassification {

    String target;
    String category;
    boolean unreadEmail = false;
    boolean favoriteFriend = false;

    public DominoClassification(JSONObject data){
        // With null data, target and category stay null; absent keys instead yield empty strings,
        // and absent flags false.
        if(data != null) {
            target = data.optString("target");
            category = data.optString("category");
            unreadEmail = data.optBoolean("unreadEmail");
            favoriteFriend = data.optBoolean("favoriteFriend");
        }
    }
}
