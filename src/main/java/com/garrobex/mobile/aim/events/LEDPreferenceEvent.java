package com.garrobex.mobile.aim.events;

/**
 * Notice that the LED preference has changed.
 */
public class LEDPreferenceEvent extends BaseEvent {

	public LEDPreferenceEvent() {
		
	}

}
