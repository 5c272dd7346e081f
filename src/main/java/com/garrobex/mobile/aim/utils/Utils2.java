package com.garrobex.mobile.aim.utils;

import android.content.Context;

import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.utils.Utils;

public class Utils2 {
	
	private static final String FACEBOOK = "facebook";
	private static final String PROFILE = "profile";
	
	/**
	 * Opens the buddy's Facebook profile in the browser: the service's profile URL with the AIM id
	 * appended. Does nothing for a null or non-Facebook proxy, a missing service or an empty URL.
	 */
	public static void openFacebookProfile(Context context, UserProxy proxy, Session session) 
	{
		if(proxy != null && proxy.isFacebook())
		{
			ServiceManager sm = session.getServiceManager();
			Service facebookService = sm.getService();
			if(facebookService != null)
			{
				String profile = facebookService.getURLByNameAndType(FACEBOOK, PROFILE);
				if (!StringUtil.isNullOrEmpty(profile)) 
				{
					Utils.openBrowser(context, profile + proxy.getUser().getAimId());
				}
			}
		}
	}

}
