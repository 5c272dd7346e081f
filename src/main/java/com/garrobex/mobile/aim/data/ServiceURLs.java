/*
 * Plain holder for five URL strings: profile, comment, settings, icon and association. Each has a
 * getter and a setter with no checks, each field stays null until set, and any subset may be
 * filled.
 */
package com.garrobex.mobile.aim.data;

public class ServiceURLs
{

	private String	mProfile;

	private String	mComment;

	private String	mSettings;

	private String	mIcon;

	private String	mAssociation;

	public String getProfile()
	{
		return mProfile;
	}

	public void setProfile(String profile)
	{
		this.mProfile = profile;
	}

	public String getComment()
	{
		return mComment;
	}

	public void setComment(String comment)
	{
		this.mComment = comment;
	}

	public String getSettings()
	{
		return mSettings;
	}

	public void setSettings(String settings)
	{
		this.mSettings = settings;
	}

	public String getIcon()
	{
		return mIcon;
	}

	public void setIcon(String icon)
	{
		this.mIcon = icon;
	}

	public String getAssociation()
	{
		return mAssociation;
	}

	public void setAssociation(String association)
	{
		this.mAssociation = association;
	}

}
