/*
 * Chooses the ad server from a default shared preference: when qapreferences_use_qaadmanifest is
 * true, setQAAdServer() runs, and otherwise setProductionAdServer() runs. The overloads that take
 * a manifest string first parse it into the static debugManifestJSONObject. Invalid JSON throws a
 * JSONException before either server is chosen.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QAPreferencesManager {
    /**
     * Holds the manifest from the latest successful parse; it is replaced on each call to a
     * manifest overload.
     */
    static JSONObject debugManifestJSONObject;

    public static void initQAAdSettings(Context context) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to false, so the production branch runs unless the preference
        // has been turned on.
        boolean useDebugManifest = prefs.getBoolean("qapreferences_use_qaadmanifest", false);

        if (useDebugManifest) {
            setQAAdServer();
        } else {
            setProductionAdServer();
        }
    }

    public static void initQAAdSettings(Context context, String debugManifest, int adFailedResDrawable) throws JSONException {
        initQAAdSettings(context, debugManifest);
    }

    public static void initQAAdSettings(Context context, String debugManifest) throws JSONException {
        debugManifestJSONObject = new JSONObject(debugManifest);
        initQAAdSettings(context);
    }

    public static void setQAAdServer() {
    }

    public static void setProductionAdServer() {
    }

}
