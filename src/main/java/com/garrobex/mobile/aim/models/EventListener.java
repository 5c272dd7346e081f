package com.garrobex.mobile.aim.models;

import com.garrobex.mobile.aim.events.BaseEvent;

/**
 * The type argument decides delivery: EventManager reads onEvent's parameter type to choose the
 * events.
 */
public abstract class EventListener<T extends BaseEvent>
{
	public T mT;

	/**
	 * Handles the event. EventManager does not use the returned value.
	 */
	public abstract boolean onEvent(
			T event );
}
