/*
 * Concrete session2 that owns one each of the buddy list, conversation, lifestream, notification
 * and preference managers. init builds them and cleanup tears them down in turn. The getters hand
 * out those same instances, and the Base overrides expose them through the base types. Help
 * activity and navigation controller objects are built fresh on every call.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;

import com.garrobex.mobile.aim.ui.HelpActivity;
import com.garrobex.mobile.aim.ui.NavigationController;
import com.garrobex.mobile.models.AIMPreferenceManagerBase;
import com.garrobex.mobile.models.BuddyListManagerBase;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.ui.HelpActivityBase;
import com.garrobex.mobile.ui.NavigationControllerBase;

public class Session2 extends Session2Base {

    private BuddyListManager mBuddyListManager;
    private ConversationManager mConversationManager;
    private LifestreamManager mLifestreamManager;
    private AimNotificationManager mAimNotificationManager;
    private AIMPreferenceManager mAimPreferenceManager;
    
	public Session2() {
	}

	@Override
	public void init(){
				
		mBuddyListManager = new BuddyListManager();
		mAimNotificationManager = new AimNotificationManager();
		mAimPreferenceManager = new AIMPreferenceManager();
		
		mConversationManager = new ConversationManager();		
		
		// mSession is inherited and dereferenced here, so it must be set before init runs. The
		// lifestream manager is the only one given the session's handler, and it alone needs a
		// second init call.
		mLifestreamManager = new LifestreamManager(mSession.getHandler());           
		mLifestreamManager.init();
		
	
	}

	@Override
	public void cleanup() {

		// Every field is dereferenced, so calling cleanup before init throws NullPointerException.
		// The fields are not cleared afterwards, so the getters still return the cleaned-up
		// managers.
		mBuddyListManager.cleanup();
		mConversationManager.cleanup();
		mLifestreamManager.cleanup();
		mAimNotificationManager.cleanup();
		mAimPreferenceManager.cleanup();

	}

    public BuddyListManager getBuddyListManager(){
        return mBuddyListManager;
    }
    
    public ConversationManager getConversationManager(){
        return mConversationManager;
    }
    
    public LifestreamManager getLifestreamManager(){
        return mLifestreamManager;
    }

    public AimNotificationManager getNotificationManager(){
        return mAimNotificationManager;
    }

     public AIMPreferenceManager getPreferenceManager(){
        return mAimPreferenceManager;
    }
    
    
    @Override
    public LifestreamManagerBase getLifestreamManagerBase() {
        return mLifestreamManager;
    }

    @Override
    public AIMPreferenceManagerBase getPreferenceManagerBase() {
        return mAimPreferenceManager;
    }

    @Override
    public BuddyListManagerBase getBuddyListManagerBase(){
        return mBuddyListManager;
    }

    @Override
    public HelpActivityBase getHelpActvitiyBase(){
        // A new HelpActivity is built on every call rather than kept.
        return new HelpActivity();
    }

    @Override
    public NavigationControllerBase getNavigationController(Context context) {
        return new NavigationController(context);
    }

}
