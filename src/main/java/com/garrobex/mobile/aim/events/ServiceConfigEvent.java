/*
 * Holds the settings for one named external service: an application key and its host, a proxy URL,
 * permissions and three photo upload limits. The constructor takes only the event type and the raw
 * JSON. Every other field starts null or zero and is filled through its setter, so consumers see
 * values only after a producer has set them.
 */
package com.garrobex.mobile.aim.events;

import org.json.JSONObject;

public class ServiceConfigEvent extends BaseEvent
{
	// events
	public static final String	CONFIG_GET_RESULT						= "configGetResult";

	/**
	 * Placeholder name for a service that matches neither of the known names below.
	 */
	public static final String	SERVICE_CONFIG_NAME_UNKNOWN				= "?";
	public static final String	SERVICE_CONFIG_NAME_FACEBOOK			= "facebook";
	public static final String	SERVICE_CONFIG_NAME_PHOTOS				= "photos";

	/**
	 * Raw configuration as received. None of the typed fields below is parsed from it here, so
	 * each one holds only what a caller sets.
	 */
	private JSONObject			mEventData;
	private String				mServiceName;
	private String				appKeyHost;
	private String				appKey;
	private String				proxyUrl;
	private String				permissions;

	// photo upload settings
	private int					photoUploadMaxBytes;
	/**
	 * These photo limits stay 0 until their setters run, so a zero means no value was supplied.
	 */
	private int					photoUploadAlbumMaxDim;
	private int					photoUploadLifestreamMaxDim;

	/**
	 * Sets only the type and the raw data. Service name, keys, proxy URL and permissions stay null
	 * until they are set.
	 */
	public ServiceConfigEvent(String inType, JSONObject data)
	{
		super(inType);
		mEventData = data;
	}

	public JSONObject getEventData()
	{
		return mEventData;
	}

	public void setEventData(JSONObject mEventData)
	{
		this.mEventData = mEventData;
	}

	public String getServiceName()
	{
		return mServiceName;
	}

	public void setServiceName(String serviceName)
	{
		this.mServiceName = serviceName;
	}

	public String getAppKeyHost()
	{
		return appKeyHost;
	}

	public void setAppKeyHost(String appKeyHost)
	{
		this.appKeyHost = appKeyHost;
	}

	public String getAppKey()
	{
		return appKey;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public String getProxyUrl()
	{
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl)
	{
		this.proxyUrl = proxyUrl;
	}

	public String getPermissions()
	{
		return permissions;
	}

	public void setPermissions(String permissions)
	{
		this.permissions = permissions;
	}

	public int getPhotoUploadMaxBytes()
	{
		return photoUploadMaxBytes;
	}

	public void setPhotoUploadMaxBytes(int photoUploadMaxBytes)
	{
		this.photoUploadMaxBytes = photoUploadMaxBytes;
	}

	public int getPhotoUploadLifestreamMaxDim()
	{
		return photoUploadLifestreamMaxDim;
	}

	public void setPhotoUploadLifestreamMaxDim(int photoUploadLifestreamMaxDim)
	{
		this.photoUploadLifestreamMaxDim = photoUploadLifestreamMaxDim;
	}

	public int getPhotoUploadAlbumMaxDim()
	{
		return photoUploadAlbumMaxDim;
	}

	public void setPhotoUploadAlbumMaxDim(int photoUploadAlbumMaxDim)
	{
		this.photoUploadAlbumMaxDim = photoUploadAlbumMaxDim;
	}
}
