/*
 * Holds the single promotion banner described by a "servicePromo" payload: whether it is enabled,
 * its height, image, target URL, alt text, promo id and service name. Service reuses one instance
 * and overwrites each of these fields on every promo payload.
 */
package com.garrobex.mobile.aim.data;

public class ServicePromo
{

	public static final String	ADDING		= "adding";
	public static final String	ADDED		= "added";
	public static final String	REAUTH		= "reauth";
	public static final String	SIGNUP		= "signup";
	/**
	 * True only when the payload's enabled value is the integer 1. Height is 0 when absent, and
	 * strings set by Service are empty rather than null when absent.
	 */
	private boolean				mEnabled;
	private int					mHeight;
	private String				mImage;
	private String				mUrl;
	private String				mAltText;
	public String				mPromoId;
	public String				mService;

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.mEnabled = enabled;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		this.mHeight = height;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public String getImage()
	{
		return mImage;
	}

	public void setImage(String image)
	{
		this.mImage = image;
	}

	public String getAltText()
	{
		return mAltText;
	}

	public void setAltText(String altText)
	{
		this.mAltText = altText;
	}

	public String getPromoId()
	{
		return mPromoId;
	}

	public void setPromoId(String promoId)
	{
		this.mPromoId = promoId;
	}

	public String getService()
	{
		return mService;
	}

	public void setService(String service)
	{
		this.mService = service;
	}

}
