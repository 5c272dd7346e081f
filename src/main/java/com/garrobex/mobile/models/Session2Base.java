package com.garrobex.mobile.models;

import android.content.Context;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.ui.HelpActivityBase;
import com.garrobex.mobile.ui.NavigationControllerBase;

/**
 * Base for session-wide holders; subclasses supply the managers and UI controllers, and init() and
 * cleanup() set up and reset them.
 */
public abstract class Session2Base {
	
	/**
	 * Instance of AIM session
	 */
	protected Session				mSession;
	
	
	public Session2Base() {
		super();

		// Read once at construction, so Globals.getSession() must be ready before any subclass is
		// created.
		mSession = Globals.getSession();
	}

	/**
	 * Initialize global variables
	 */
	public abstract void init();

	/**
	 * Reset global variables
	 */
	public abstract void cleanup();
    

	/**
	 * Get HelpActivityBase object
	 * @return HelpActivityBase object
	 */
	public abstract HelpActivityBase getHelpActvitiyBase();

	/**
	 * Get NavigationController object
	 * @return NavigationController object
	 */
	public abstract NavigationControllerBase getNavigationController(Context context);

	/**
	 * Get BuddyListManagerBase object
	 * @return BuddyListManagerBase object
	 */
	public abstract BuddyListManagerBase getBuddyListManagerBase();
	
	/**
	 * Get LifestreamManagerBase object
	 * @return LifestreamManagerBase object
	 */
	public abstract LifestreamManagerBase getLifestreamManagerBase();
	
	/**
	 * Get AIMPreferenceManagerBase object
	 * @return AIMPreferenceManagerBase object
	 */
	public abstract AIMPreferenceManagerBase getPreferenceManagerBase();
}
