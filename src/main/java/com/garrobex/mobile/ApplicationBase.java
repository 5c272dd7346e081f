package com.garrobex.mobile;

import android.app.Application;

/**
 * ApplicationBase is the application object for the whole duration of the
 * application session and gives access to the application context.
 *
 * Subclasses provide the second session object and the client values
 * that the model needs.
 */
public abstract class ApplicationBase extends Application {
	
	/**
	 * creates the session, calls the associated components.
	 */
	public abstract void createSession2();
	
	/**
	 * returns session2.  
	 * @return Session2 or derivative
	 */
	public abstract Object getSession2();
	
	/**
	 * cleanup after session2
	 */
	public abstract void cleanupSession2();
	
	/**
	 * resets the session.
	 */
	public abstract void resetSession2();
	
	/**
	 * devId required for the model to perform.
	 * @return String value of devID
	 */
	public abstract String getDevID();
	/**
	 * client name
	 */
	public abstract String getClientName();
	/**
	 * regDevId
	 */
	public abstract String getRegDevID();
	/**
	 * getEventsToFetch
	 * @return Events to Fetch from the Server
	 */
	public abstract String getEventsToFetch();

}
