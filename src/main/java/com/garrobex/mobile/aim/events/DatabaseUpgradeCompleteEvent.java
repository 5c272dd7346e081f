package com.garrobex.mobile.aim.events;

/**
 * Databases have been upgraded and are now ready to interact with.
 */
public class DatabaseUpgradeCompleteEvent extends BaseEvent {

	/**
	 * Carries no type or status; it is recognised by its class.
	 */
	public DatabaseUpgradeCompleteEvent() {
		
	}

}
