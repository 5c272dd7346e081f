/*
 * Routes events to listeners by event class. Each listener is filed under the parameter class of
 * its onEvent, found by reflection, and dispatchEvent delivers an event only to the list filed
 * under its exact runtime class, so listeners for a superclass never get it.
 * dispatchEventOnUiThread posts the same delivery to the given Handler's thread. The map lock is
 * held for the whole dispatch, so add or remove calls from other threads wait for it to finish.
 */
package com.garrobex.mobile.aim.models;

import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.BaseEvent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager
{

	/**
	 * Each list holds distinct listeners, and removeEventListener drops a class's entry once its
	 * list is empty.
	 */
	private HashMap<Class<BaseEvent>, CopyOnWriteArrayList<EventListener<BaseEvent>>> mEventMap;
	private Handler mHandler;

	public EventManager(Handler handler)
	{
		mHandler = handler;
		mEventMap = new HashMap<Class<BaseEvent>, CopyOnWriteArrayList<EventListener<BaseEvent>>>();
	}

	// Event class taken from the parameter type of the listener's onEvent method
	private Class getEventType( EventListener<BaseEvent> listener )
	{
		Class eventType = null;
		try
		{
			if ( listener != null )
			{
				// getMethods also lists the erased onEvent(BaseEvent) signature, so that one is
				// skipped and the first onEvent with a narrower parameter decides the key. A null
				// listener, or one typed only on BaseEvent, yields null.
				Class c = listener.getClass();
				Method[] methods = c.getMethods();
				for ( Method method : methods )
				{
					if ( method.getName().equals( "onEvent" ) )
					{
						Class<?>[] paramTypes = method.getParameterTypes();
						if ( paramTypes[0] != BaseEvent.class )
						{
							eventType = paramTypes[0];
							break;
						}
					}
				}
			}
		}
		catch ( SecurityException e )
		{
			e.printStackTrace();
		}

		return eventType;
	}

	/**
	 * Adding the same listener twice keeps one entry. A listener whose key is null is stored but
	 * can never match an event class in dispatchEvent.
	 */
	public void addEventListener(EventListener listener )
	{
		Class mEventType = getEventType( listener );

		CopyOnWriteArrayList<EventListener<BaseEvent>> listeners = null;
		synchronized ( mEventMap )
		{
			listeners = mEventMap.get( mEventType );
			if ( listeners == null )
			{
				listeners = new CopyOnWriteArrayList<EventListener<BaseEvent>>();
				synchronized ( listeners )
				{
					mEventMap.put( mEventType, listeners );
			
				}
			}
			synchronized( listeners )
			{
				if ( !listeners.contains( listener ) )
					listeners.add( listener );
			}
		}
	}

	public void removeEventListener(EventListener listener )
	{
		if( listener != null )
		{
			Class mEventType = getEventType( listener );

			if ( mEventType != null )
			{
				CopyOnWriteArrayList<EventListener<BaseEvent>> listeners = null;
				synchronized ( mEventMap )
				{
					listeners = mEventMap.get( mEventType );
					if ( listeners != null )
					{
						synchronized ( listeners )
						{
							if ( listeners.contains( listener ) )
							{
								listeners.remove( listener );
								if ( listeners.isEmpty() )
									mEventMap.remove( mEventType );
							}
						}
					}
				}
			}
		}
	}

	public void dispatchEventOnUiThread( final BaseEvent event )
	{
		mHandler.post( new Runnable() {
			public void run() {
				dispatchEvent( event );
			}
		} );
		
	}
	
	public void dispatchEvent( BaseEvent event )
	{
		Class eventType = event.getClass();

		List<EventListener<BaseEvent>> listeners = null;
		synchronized ( mEventMap )
		{
			listeners = mEventMap.get( eventType );

			if ( listeners != null )
			{
				synchronized ( listeners )
				{
					long tid = Thread.currentThread().getId();
					if ( Globals.tracing(2) )
						Log.i( "aim", "EventManager#dispatchEvent(tid:" + tid +"): " + event.getClass().getSimpleName() + " type=" + event.getType() + " listeners=" + listeners.size() );
					// The copy-on-write list iterates over a snapshot, so a listener that adds or
					// removes listeners during onEvent does not disturb this loop. Java locks are
					// reentrant, so such calls on this thread do not block.
					for ( EventListener listener : listeners )
					{
						if ( Globals.tracing(2) && Globals.sLogLevel >= 3 )
							Log.i( "aim", "EventManager#dispatchEvent(tid:" + tid + ") to class=" + listener.getClass().getSimpleName() );
						listener.onEvent( event );
					}
				}
			}
		}
	}

	/**
	 * Logs an error if any listener is still registered, then drops all of them anyway.
	 */
	public void cleanup( )
	{
		synchronized (mEventMap) {
			if ( !mEventMap.isEmpty() )
			{

				if ( Globals.tracing() )
				{
					Log.e( "aim", "EventManager#cleanup(tid:" + Thread.currentThread().getId() + ".onDestroy event map is not empty" );
				}

			}
			if ( Globals.tracing() )
				Log.w( "aim", "EventManager#cleanup() Removing all listeners" );

			mEventMap.clear();
		}
	}

}
