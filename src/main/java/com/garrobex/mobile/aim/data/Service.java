/*
 * Caches three kinds of per-service data parsed from JSON payloads: URL maps keyed by service
 * name, ServiceConfigs keyed by service name, and a single ServicePromo. Each call to parse
 * inspects one payload and fills exactly one of these, chosen by the key the payload carries, so
 * each kind arrives in its own call. The query methods only read these caches and return "", false
 * or "unknown" for names that were never parsed. getServiceState folds a config's flags into one
 * label string.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service
{

	private static final String	NAME					= "name";
	private static final String	FRIENDLY_NAME			= "friendlyName";
	private static final String	ASSOCIATED				= "associated";
	private static final String	ONLINE					= "online";
	private static final String	HAVE_ROSTER				= "haveRoster";
	private static final String	SIGNUP_URL				= "signupURL";
	private static final String	ALT_TEXT				= "altText";
	private static final String	AUTO_LOGIN				= "autoLogin";
	private static final String	ENABLED					= "enabled";
	private static final String	HEIGHT					= "height";
	private static final String	URL						= "url";
	private static final String	IMAGE					= "image";
	private static final String	PROMO_ID				= "promoId";
	private static final String	SERVICE					= "service";
	private static final String	UNABLE_TO_CONNECT		= "unableToConnect";
	private static final String	NOT_AUTHORIZED			= "notAuthorized";
	/**
	 * ASSOCIATED_LABEL and UNRESPONSIVE_LABEL have the same text as the ASSOCIATED and
	 * UNABLE_TO_CONNECT keys. The labels are output strings, while the keys are JSON field names.
	 */
	private static final String	ASSOCIATED_LABEL		= "associated";
	private static final String	UNASSOCIATED_LABEL		= "unassociated";
	private static final String	SIGNING_IN_LABEL		= "signingIn";
	private static final String	ONLINE_LABEL			= "online";
	private static final String	UNRESPONSIVE_LABEL		= "unableToConnect";
	private static final String	NOT_AUTHORIZED_LABEL	= "notAuthorized";

	public static final String	FACEBOOK				= "facebook";
	public static final String	GOOGLE					= "google";
	public static final String	GOOGLE_INITCAP			= "Google";

	public static final String	SMS						= "sms";

	/**
	 * Created once and overwritten field by field on each promo payload, so anyone holding this
	 * reference sees the updates.
	 */
	private ServicePromo		mServicePromo			= new ServicePromo();

	/**
	 * The outer key is the service name and the inner key is a URL type such as "url". Each stored
	 * value is a non-empty URL.
	 */
	private HashMap<String, HashMap<String, String>>	mServiceURLs	= new HashMap<String, HashMap<String, String>>();
	private HashMap<String, ServiceConfigs>				mServiceConfigs	= new HashMap<String, ServiceConfigs>();

	public static final String	COMBINED	= "combinedService";
	public static final String	ASSOCIATION	= "association";
	private static final String	URLS		= "urls";
	
	
	private void parseServicePromo(JSONObject data)
	{
		try
		{
			// getJSONObject throws before any setter runs, so a malformed promo leaves every
			// earlier promo field unchanged.
			JSONObject servicePromo = AIMUtils.convertJSONObject(data.getJSONObject("servicePromo"));
			mServicePromo.setAltText(servicePromo.optString(ALT_TEXT));
			// Enabled only for the integer 1. An absent value, 0 or any other number gives false.
			int flag = servicePromo.optInt(ENABLED,0);
			mServicePromo.setEnabled(flag==1);
			mServicePromo.setHeight(servicePromo.optInt(HEIGHT));
			mServicePromo.setImage(servicePromo.optString(IMAGE));
			mServicePromo.setUrl(servicePromo.optString(URL));
			mServicePromo.setPromoId(servicePromo.optString(PROMO_ID));
			mServicePromo.setService(servicePromo.optString(SERVICE));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Later checks override earlier ones. For example, associated plus notAuthorized while not
	 * online gives "notAuthorized". Online with a roster gives "online" whatever the other flags
	 * say, and online without a roster gives "signingIn". unableToConnect wins over notAuthorized,
	 * and a name with no config gives "unknown".
	 */
	public String getServiceState(String serviceName)
	{
		ServiceConfigs config = mServiceConfigs.get(serviceName);
		String state ="unknown";
		if (config!=null)
		{
			if (config.isAssociated())
			{
				state = ASSOCIATED_LABEL;
			}
			else
			{
				state = UNASSOCIATED_LABEL;
			}
			
			if (config.isUnableToConnect())
			{
				state = UNRESPONSIVE_LABEL;
			}
			else if (config.isNotAuthorized())
			{
				state = NOT_AUTHORIZED_LABEL;
			}
			if (config.isOnline())
			{
				if (config.isRoster())
				{
					state = ONLINE_LABEL;
				}
				else
				{
					state = SIGNING_IN_LABEL;
				}
			}
		}
		
		
		return state;
		
	}

	public String getURLByNameAndType(String name,String type)
	{
		// Returns "" rather than null when either the service or the URL type is missing.
		return (mServiceURLs.containsKey(name)&&mServiceURLs.get(name).containsKey(type)?mServiceURLs.get(name).get(type):"");

	}
	
	
	public String getPromoURL()
	{
		return (mServiceURLs.containsKey(COMBINED)&&mServiceURLs.get(COMBINED).containsKey(URL)?mServiceURLs.get(COMBINED).get(URL):"");

	}
	
	public boolean isServiceAssociated(String serviceName)
	{
		// An unknown service name reads as false, here and in the next two flag queries.
		return(mServiceConfigs.containsKey(serviceName)?mServiceConfigs.get(serviceName).isAssociated():false);
	}
	
	public boolean isServiceOnline(String serviceName)
	{
		return(mServiceConfigs.containsKey(serviceName)?mServiceConfigs.get(serviceName).isOnline():false);
	}
	
	public boolean isServiceAutoLogin(String serviceName)
	{
		return(mServiceConfigs.containsKey(serviceName)?mServiceConfigs.get(serviceName).isAutoLogin():false);
	}
	
	
	
	private void parseServiceURLs(JSONObject data)
	{
		try
		{

			JSONArray urlArray = AIMUtils.convertJSONArray(data.getJSONArray("serviceURLs"));
			int len = urlArray.length();
			for (int i = 0; i < len; i++)
			{
				JSONObject serviceURLs = AIMUtils.convertJSONObject(urlArray.getJSONObject(i));
				String name = serviceURLs.optString(NAME);
				HashMap<String, String> svcURLMap = new HashMap<String, String>();
				// The map is stored before its URLs are read, so a service without "urls" still
				// maps to an empty map. A repeated name replaces the earlier map.
				mServiceURLs.put(name, svcURLMap);
				if (serviceURLs != null && serviceURLs.has(URLS))
				{
					JSONObject urls = AIMUtils.convertJSONObject(serviceURLs.getJSONObject(URLS));
					Iterator<String> itUrl = urls.keys();
					while (itUrl.hasNext())
					{
						String key = itUrl.next();
						// Null or empty keys and URLs are dropped, so only non-empty URLs are
						// stored.
						if (!StringUtil.isNullOrEmpty(key))
						{
							String url = urls.optString(key);
							if (!StringUtil.isNullOrEmpty(url))
							{
								svcURLMap.put(key, url);
							}
						}

					}
				}

			}
		}
		catch (JSONException e)
		{
			// A JSONException ends the loop early, and services parsed before it stay in the map.
			e.printStackTrace();
		}
	}


	public HashMap<String, ServiceConfigs> getServiceConfigs()
	{
		return mServiceConfigs;
	}

	public HashMap<String, HashMap<String, String>> getServiceURLs()
	{
		return mServiceURLs;
	}

	public ServicePromo getServicePromo()
	{
		return mServicePromo;
	}

	/**
	 * Only the first matching key is handled, so a payload carrying both "serviceURLs" and
	 * "serviceConfigs" updates the URLs alone. A null payload changes nothing.
	 */
	public void parse(JSONObject data)
	{
		if (data != null)
		{
			JSONObject object = AIMUtils.convertJSONObject(data);

			if (object.has("serviceURLs"))
			{
				// Clearing first makes the new payload replace the previous URL set rather than
				// merge with it.
				mServiceURLs.clear();
				parseServiceURLs(object);
			}
			else if (object.has("servicePromo"))
			{
				parseServicePromo(object);
			}
			else if (object.has("serviceConfigs"))
			{
				// The map is cleared before the try, so a parse failure leaves only the configs
				// read before it.
				mServiceConfigs.clear();
				try
				{
					JSONArray configArray = AIMUtils.convertJSONArray(object.getJSONArray("serviceConfigs"));
					int len = configArray.length();
					for (int i = 0; i < len; i++)
					{
						JSONObject jsonConfig = AIMUtils.convertJSONObject(configArray.getJSONObject(i));
						ServiceConfigs config = new ServiceConfigs();
						// Each flag is true only when its value is the integer 1.
						int flag = jsonConfig.optInt(ASSOCIATED,0);
						config.setAssociated(flag==1);
						config.setAutoLogin(jsonConfig.optInt(AUTO_LOGIN,0)==1);
						config.setFriendlyName(jsonConfig.optString(FRIENDLY_NAME));
						config.setName(jsonConfig.optString(NAME));
						config.setOnline(jsonConfig.optInt(ONLINE,0)==1);
						config.setRoster(jsonConfig.optInt(HAVE_ROSTER,0)==1);
						config.setUnableToConnect(jsonConfig.optInt(UNABLE_TO_CONNECT,0)==1);
						config.setNotAuthorized(jsonConfig.optInt(NOT_AUTHORIZED,0)==1);
						config.setSignupUrl(jsonConfig.optString(SIGNUP_URL));
						// Configs are keyed by their name field, so a later config with the same
						// name replaces the earlier one.
						mServiceConfigs.put(jsonConfig.optString(NAME), config);

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}

	}

}
