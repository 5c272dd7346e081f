/*
 * Delivers events to listeners keyed by event class. addEventListener finds that class through
 * reflection on the listener's onEvent parameter and files the listener in a per-class list, and
 * dispatchEvent calls every listener filed under the event's exact runtime class, so a listener
 * for a superclass never gets subclass events. dispatchEventOnUiThread defers that call to the
 * handler's thread. Every operation locks the map before any list.
 */
package com.garrobex.mobile.models;

import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.events.BaseEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventManager 
{
	/**
	 * Each list keeps registration order, which is also call order, and never holds duplicates.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<Class<BaseEvent>, List<EventListener<BaseEvent>>> mEventMap = new HashMap<Class<BaseEvent>, List<EventListener<BaseEvent>>>(); 
	private Handler mHandler;
	
	public EventManager(Handler aHandler)
	{
		mHandler = aHandler;
	}
	
	/**
	 * Returns the first parameter type of the first public onEvent whose parameter is not exactly
	 * BaseEvent, or null if none exists; with several specific overloads, the winner depends on
	 * the unspecified getMethods order.
	 */
	@SuppressWarnings("unchecked")
	private Class getEventType(EventListener<BaseEvent> listener)
	{
		Class c = null;
		if(listener!=null)
		{
			try 
			{
				Class listenerClass = listener.getClass();
				Method methods[] = listenerClass.getMethods();
				for(Method method : methods)
				{
					if(method.getName().equals("onEvent"))
					{
						Class<?> parameters[] = method.getParameterTypes();
						if(parameters[0] == BaseEvent.class)
							continue;
						
						c = parameters[0];
						break;
					}
				}
			} 
			catch (SecurityException e) 
			{
				e.printStackTrace();
			}
		}
		return c;
	}
	@SuppressWarnings("unchecked")
	public void addEventListener(EventListener listener)
	{
		// A null type is also a valid HashMap key, so such a listener is filed under null.
		Class c = getEventType((EventListener<BaseEvent>)listener);
		
		synchronized (mEventMap)
		{
		List<EventListener<BaseEvent>> eventListeners = mEventMap.get(c);
		if(eventListeners==null)
		{
			eventListeners = new ArrayList<EventListener<BaseEvent>>();
			synchronized (eventListeners) 
			{
				mEventMap.put(c, eventListeners);				
			}
		}
		synchronized (eventListeners) 
		{
			if(!eventListeners.contains(listener))
				eventListeners.add((EventListener<BaseEvent>) listener);
		}
		}
	}
	@SuppressWarnings("unchecked")
	public void removeEventListener(EventListener listener)
	{
		Class c = getEventType((EventListener<BaseEvent>)listener);
		if(c!=null)
		{
			synchronized (mEventMap)
			{
			List<EventListener<BaseEvent>> eventListeners = mEventMap.get(c);
			
			if(eventListeners!=null)
			{
				synchronized (eventListeners) 
				{
					if(eventListeners.contains(listener))
					{
						eventListeners.remove((EventListener<BaseEvent>) listener);
						// Dropping an emptied list keeps stale keys out of the map that cleanup
						// inspects.
						if(eventListeners.isEmpty())
							mEventMap.remove(c);
					}
				}
			}
			}
		}
	}
	
	public void dispatchEventOnUiThread(final BaseEvent event)
	{
		mHandler.post(new Runnable() {
			public void run() {				
				dispatchEvent(event);
			}
		});
	}
	
	public void dispatchEvent(BaseEvent event)
	{
		synchronized (mEventMap)
		{
		Class eventClass = event.getClass();			
		
		List<EventListener<BaseEvent>> eventListeners = mEventMap.get(eventClass);			
		if(eventListeners!=null)
		{
			synchronized (eventListeners) 
			{
				long id = Thread.currentThread().getId();
				if ((Globals.sTrace & 2) != 0)
				{
					Log.d("libLifestream", "(" + id + ")EventManager.dispatchEvent: class=" + event.getClass().toString() + " type=" + event.getType() + " listeners=" + eventListeners.size());
				}	

				// Iterates a copy because a listener that removes itself runs on this thread,
				// which already holds both locks, and would otherwise change the list mid-loop.
				for(EventListener<BaseEvent> eventListener : new ArrayList<EventListener<BaseEvent>>(eventListeners))
				{
					if (((Globals.sTrace & 2) != 0) && (Globals.sLogLevel >= Log.DEBUG))
					{
						Log.v("libLifestream", "(" + id + ")EventManager.dispatchEvent to class=" + eventListener.getClass().toString());
					}
					// Callbacks run with the map locked, so other threads' add, remove and
					// dispatch wait for them.
					eventListener.onEvent(event);
				}
			}			
		}		
		}
	}

	public void cleanup()
	{
		synchronized (mEventMap) 
		{
			if(!mEventMap.isEmpty())
			{
				Log.e("libLifestream", "EventManager.onDestroy event map is not empty");
			}
		}
	}
}
