/*
 * Keeps per-service state parsed from server JSON: URL maps keyed by service name and URL type,
 * configuration flags keyed by service name, and one promo. Callers feed JSON objects to parse,
 * which handles one section per call and replaces only that section's data. The query methods then
 * read the maps and return "" or false for unknown services. Parse errors are printed and never
 * thrown, so a bad payload leaves the maps partly filled.
 */
package com.garrobex.mobile.data;

import com.garrobex.mobile.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service {

    private static final String NAME = "name";
    private static final String URLS = "urls";
    private static final String URL = "url";
    private static final String AUTO_LOGIN = "autoLogin";
    private static final String HAVE_ROSTER = "haveRoster";
    private static final String ONLINE = "online";
    private static final String SIGNUP_URL = "signupURL";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String ASSOCIATED = "associated";
    public static final String ASSOCIATION = "association";
    private static final String SERVICE = "service";
    private static final String PROMO_ID = "promoId";
    private static final String IMAGE = "image";
    private static final String ALT_TEXT = "altText";
    private static final String HEIGHT = "height";
    private static final String ENABLED = "enabled";
    private static final String UNABLE_TO_CONNECT = "unableToConnect";
    private static final String NOT_AUTHORIZED = "notAuthorized";
    public static final String FACEBOOK = "facebook";
    public static final String COMBINED = "combinedService";
    public static final String GOOGLE_INITCAP = "Google";
    public static final String GOOGLE = "google";

    /**
     * Created once in the constructor and updated in place by parseServicePromo, so references
     * handed out by getServicePromo see later updates.
     */
    private ServicePromo mServicePromo;

    /**
     * Service name maps to URL type, which maps to URL. An entry is created even for a service
     * whose "urls" is missing or empty.
     */
    private HashMap<String, HashMap<String, String>> mServiceURLs;
    /**
     * Keyed by each config's "name" string; a duplicate name keeps the later entry.
     */
    private HashMap<String, ServiceConfigs> mServiceConfigs;

    public Service() {
        mServicePromo = new ServicePromo();
        mServiceURLs = new HashMap<String, HashMap<String, String>>();
        mServiceConfigs = new HashMap<String, ServiceConfigs>();

    }

    /**
     * A missing or non-object "servicePromo" throws inside getJSONObject before any setter runs,
     * so the old promo values stay. Absent string keys become "" and an absent height becomes 0.
     */
    private void parseServicePromo(JSONObject data) {
        try {
            JSONObject json = data.getJSONObject("servicePromo");
            mServicePromo.setAltText(json.optString(ALT_TEXT));
            // Only the integer 1 enables the promo; 0, 2 or an absent key all give false.
            int flag = json.optInt(ENABLED, 0);
            mServicePromo.setEnabled((flag == 1) ? true : false);
            mServicePromo.setHeight(json.optInt(HEIGHT));
            mServicePromo.setImage(json.optString(IMAGE));
            mServicePromo.setUrl(json.optString(URL));
            mServicePromo.setPromoId(json.optString(PROMO_ID));
            mServicePromo.setService(json.optString(SERVICE));
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Later checks override earlier ones: association gives the base state, then unableToConnect
     * or, failing that, notAuthorized replaces it, and being online replaces everything. For
     * example, associated, notAuthorized and offline gives "notAuthorized"; online without a
     * roster gives "signingIn". An unknown service gives "unknown".
     */
    public String getServiceState(String serviceName) {
        ServiceConfigs servConfig = mServiceConfigs.get(serviceName);
        String state = "unknown";
        if(servConfig != null) {
            if(servConfig.isAssociated()) {
                state = "associated";
            }
            else {
                state = "unassociated";
            }
            if(servConfig.isUnableToConnect()) {
                state = "unableToConnect";
            }
            else if(servConfig.isNotAuthorized()) {
                state = "notAuthorized";
            }
            if(servConfig.isOnline()) {
                if(servConfig.isRoster()) {
                    state = "online";
                }
                else {
                    state = "signingIn";
                }
            }
        }
        return state;
    }

    /**
     * Returns "" when either the service or the URL type is missing. Empty URLs were never stored,
     * so the result is "" or a non-empty URL.
     */
    public String getURLByNameAndType(String name, String type) {
        if(mServiceURLs.containsKey(name)) {
            if(mServiceURLs.get(name).containsKey(type)) {
                return mServiceURLs.get(name).get(type);
            }
        }
        return "";
    }
    
    /**
     * Looks up the "url" entry of the combinedService map, with the same "" fallback as
     * getURLByNameAndType.
     */
    public String getPromoURL() {
         if(mServiceURLs.containsKey(COMBINED)) {
            if(mServiceURLs.get(COMBINED).containsKey(URL)) {
                return mServiceURLs.get(COMBINED).get(URL);
            }
        }
        return "";
    }

    /**
     * Unknown services count as not associated.
     */
    public boolean isServiceAssociated(String serviceName) {
        if(mServiceConfigs.containsKey(serviceName)) {
            return mServiceConfigs.get(serviceName).isAssociated();
        }
        else {
            return false;
        }
    }

    public boolean isServiceOnline(String serviceName) {
        if(mServiceConfigs.containsKey(serviceName)) {
            return mServiceConfigs.get(serviceName).isOnline();
        }
        else {
            return false;
        }
    }

    /**
     * Uses a null check in place of containsKey, which behaves the same here because the map never
     * stores null values.
     */
    public boolean isServiceAutoLogin(String serviceName) {
        ServiceConfigs config = mServiceConfigs.get(serviceName);
        if(config != null) {
            return config.isAutoLogin();
        }
        else {
            return false;
        }
    }

    /**
     * An exception partway through stops the loop, but the entries added before it stay in the
     * map.
     */
    private void parseServiceURLs(JSONObject data) {

        try {
            JSONArray urlArray = data.getJSONArray("serviceURLs");
            int len = urlArray.length();
            for(int i = 0; i < len; i++) {
                JSONObject json = urlArray.getJSONObject(i);
                String name = json.optString(NAME);
                HashMap<String, String> svcURLMap = new HashMap<String, String>();
                // The map is registered before its URLs are read, so a service without "urls"
                // still appears with an empty map. A missing "name" registers it under "".
                mServiceURLs.put(name, svcURLMap);
                if(json != null && json.has(URLS)) {
                    JSONObject urls = json.getJSONObject(URLS);
                    Iterator<String> itUrl = urls.keys();
                    while(itUrl.hasNext()) {
                        String key = itUrl.next();
                        // Both empty keys and empty values are skipped, so stored URLs are never
                        // empty.
                        if(!StringUtils.isNullOrEmpty(key)) {
                            String url = urls.optString(key);
                            if(!StringUtils.isNullOrEmpty(url)) {
                                svcURLMap.put(key, url);
                            }
                        }
                    }
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, ServiceConfigs> getServiceConfigs() {
        return mServiceConfigs;
    }

    public HashMap<String, HashMap<String, String>> getServiceURLs() {
        return mServiceURLs;
    }

    public ServicePromo getServicePromo() {
        return mServicePromo;
    }

    /**
     * Only the first matching key, in the order serviceURLs, servicePromo, serviceConfigs, is
     * handled per call. An object holding both URLs and configs updates only the URLs. A null
     * object or one with none of these keys changes nothing.
     */
    public void parse(JSONObject data) {
        if(data != null) {
            if(data.has("serviceURLs")) {
                // Clearing first makes each URL payload a full replacement, not a merge.
                mServiceURLs.clear();
                parseServiceURLs(data);
            }
            else if(data.has("servicePromo")) {
                parseServicePromo(data);
            }
            else if(data.has("serviceConfigs")) {
                // The configs are cleared before parsing, so a JSONException partway through
                // leaves only the configs read so far.
                mServiceConfigs.clear();
                try {
                    JSONArray configArray = data.getJSONArray("serviceConfigs");
                    int len = configArray.length();
                    for(int i = 0; i < len; i++) {
                        JSONObject jsonConfig = configArray.getJSONObject(i);
                        ServiceConfigs config = new ServiceConfigs();
                        // Each flag is true only for the integer 1, and absent keys default to 0,
                        // that is false.
                        int flag = jsonConfig.optInt(ASSOCIATED, 0);
                        config.setAssociated((flag == 1) ? true : false);
                        config.setAutoLogin((jsonConfig.optInt(AUTO_LOGIN, 0) == 1) ? true : false);
                        config.setFriendlyName(jsonConfig.optString(FRIENDLY_NAME));
                        config.setName(jsonConfig.optString(NAME));
                        config.setOnline((jsonConfig.optInt(ONLINE, 0) == 1) ? true : false);
                        config.setRoster((jsonConfig.optInt(HAVE_ROSTER, 0) == 1) ? true : false);
                        config.setUnableToConnect((jsonConfig.optInt(UNABLE_TO_CONNECT, 0) == 1) ? true
                                : false);
                        config.setNotAuthorized((jsonConfig.optInt(NOT_AUTHORIZED, 0) == 1) ? true
                                : false);
                        config.setSignupUrl(jsonConfig.optString(SIGNUP_URL));
                        mServiceConfigs.put(jsonConfig.optString(NAME), config);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
