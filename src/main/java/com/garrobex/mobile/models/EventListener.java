package com.garrobex.mobile.models;

import com.garrobex.mobile.events.BaseEvent;

/**
 * Listener for events dispatched through the session event manager.
 * 
 */
public abstract class EventListener<T extends BaseEvent> {
    public T mT;

    // Abstract methods
    abstract public boolean onEvent(T value);
}
