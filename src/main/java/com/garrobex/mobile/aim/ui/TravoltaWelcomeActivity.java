/*
 * Runs a three-page welcome flow held in a view flipper, moved by next buttons or horizontal
 * flings. The first forward or backward move, or the first page's next button, calls completeFTUX,
 * and mCalledCompleteFTUX keeps it from running again. That call stores the client version under
 * the seen key, clears the pending screen name that init saved, and notifies the buddy list
 * manager when one exists. Until then, back presses show a toast instead of leaving. The displayed
 * page index is saved on recreation and restored in onCreate once init has found the flipper.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;

public class TravoltaWelcomeActivity extends MetricsNoActionBarActivity implements OnHorizontalFlingListener
{
	/**
	 * Bundle key for the page that is showing. Its values are the WELCOME_VIEW constants, used as
	 * flipper child positions 0, 1 and 2 when restored.
	 */
	protected static final String DISPLAYED_VIEW = "travolta.view.displayed";
	private static final int WELCOME_VIEW_1 = 0;
	private static final int WELCOME_VIEW_2 = 1;
	private static final int WELCOME_VIEW_3 = 2;
	private MyViewFlipper mFlipper;
    private Animation mSlideLeftIn;
    private Animation mSlideLeftOut;
    private  Animation mSlideRightIn;
    private Animation mSlideRightOut;
    
    private Context mContext;
    
    private RelativeLayout mWelcomeView1;
    private RelativeLayout mWelcomeView2;
    private RelativeLayout mWelcomeView3;
    
    private Button mWelcomeView1NextButton;
    private Button mWelcomeView2NextButton;
    private Button mWelcomeView3NextButton;
    
    /**
     * Set when completeFTUX runs and reset in onCreate, so a recreated activity starts false again
     * even if completion was already stored.
     */
    private boolean mCalledCompleteFTUX;
    
    View.OnClickListener mNextOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onHorizontalFling(true);
    	}
    };
    
    View.OnClickListener mPreviousOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onHorizontalFling(false);
    	}
    };
    
    /**
     * Must run after setContentView, since every lookup here searches the inflated layout.
     */
    private void init()
    {
    	mContext = this;
    	
        // Much better to initialize View Flipper (and other widgets) through XMl
        mFlipper = (MyViewFlipper) findViewById( R.id.flipper );
      
        mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in );
        mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out );
        mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in );
        mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out );
        
        mWelcomeView1 = (RelativeLayout) findViewById( R.id.welcomeView1 );
        mWelcomeView2 = (RelativeLayout) findViewById( R.id.welcomeView2 );
        mWelcomeView3 = (RelativeLayout) findViewById( R.id.welcomeView3 );
        
        HorizontalFlingView hfv = (HorizontalFlingView) findViewById(R.id.fling);
		// Registers this activity so that flings on that view reach onHorizontalFling.
		hfv.addHorizontalFlingListener(this);
		
		mWelcomeView1NextButton = (Button) findViewById(R.id.nextButtonView1);
		mWelcomeView1NextButton.setTypeface(Globals.sAdelleSans_SemiBold);
		
		mWelcomeView2NextButton = (Button) findViewById(R.id.nextButtonView2);
		mWelcomeView2NextButton.setTypeface(Globals.sAdelleSans_SemiBold);
		
		mWelcomeView3NextButton = (Button) findViewById(R.id.nextButtonView3);
		mWelcomeView3NextButton.setTypeface(Globals.sAdelleSans_SemiBold);
		
		mWelcomeView1NextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mark FTUX complete here as soon as user clicks on next button on first screen
				if (!mCalledCompleteFTUX) completeFTUX();
				onHorizontalFling(true);
			}
		});
		
		mWelcomeView2NextButton.setOnClickListener(mNextOnClickListener);
		
		// The last page's button finishes the activity directly, without going through
		// onHorizontalFling, so it never calls completeFTUX itself.
		mWelcomeView3NextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Save Screen Name of current identity in Prefs as pending FTUX completion
		Session currentSession = Globals.getSession();
		// The session, identity manager and current identity may each be null. The screen name is
		// stored only when all three exist, and completeFTUX later overwrites it with an empty
		// string.
		if (currentSession != null) {
			IdentityManager identityManager = currentSession.getIdentityManager();
			
			if (identityManager != null) {
				IdentityPreference currentIdentity = identityManager.getCurrentIdentity();
				
				if (currentIdentity != null) {
					Globals.putPermState("pending_complete_ftux_call_for_screen_name", currentIdentity.getScreenName());
				}
			}
		}
		
		// Apply typefaces to the welcome screen texts
		((TextView) mWelcomeView1.findViewById(R.id.Text1)).setTypeface(Globals.sAdelleSans_Thin);
		((TextView) mWelcomeView1.findViewById(R.id.Text2)).setTypeface(Globals.sRoboto_Regular);
		
		((TextView) mWelcomeView2.findViewById(R.id.Text1)).setTypeface(Globals.sAdelleSans_Thin);
		((TextView) mWelcomeView2.findViewById(R.id.Text2)).setTypeface(Globals.sRoboto_Regular);
		
		((TextView) mWelcomeView3.findViewById(R.id.Text1)).setTypeface(Globals.sAdelleSans_Thin);
		((TextView) mWelcomeView3.findViewById(R.id.Text2)).setTypeface(Globals.sRoboto_Regular);
    }
    
    private void completeFTUX() {
    	mCalledCompleteFTUX = true;
	   	
	   	// Records the current client version under the seen key.
	   	Globals.putPermState("travolta_welcome_screen_been_seen", AIMUtils.getClientVersion(mContext));
	   	
	   	// Reset the pending screen name now that FTUX is being completed
	   	Globals.putPermState("pending_complete_ftux_call_for_screen_name", "");
	   	
	   	// The session may be absent, and so may its buddy list manager, so each is checked before
	   	// completeFtux is called.
	   	if (Globals.getSession() != null) {
			BuddyListManager buddyListManager = Globals.getSession().getBuddyListManager();

			// This can be null
			if (buddyListManager != null) {
				buddyListManager.completeFtux();
			}
		}
    }

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Android requires window features to be requested before setContentView adds content, so
		// this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Cleared before init wires the buttons that read this flag.
		mCalledCompleteFTUX = false;
		setContentView(R.layout.travolta_welcome_activity_view);
		init();
		
        if ( bundle != null )
        {
            if ( bundle.containsKey( DISPLAYED_VIEW ) )
            {
            	// Restores the page saved by onSaveInstanceState. The key is then removed from the
            	// bundle.
            	mFlipper.setDisplayedChild( bundle.getInt( DISPLAYED_VIEW ) );
            	bundle.remove( DISPLAYED_VIEW );
            }
        }
	}
	

   /**
    * Remember the current view displayed
    * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
       super.onSaveInstanceState( outState );
       
       // Skips saving if any view was not found, which avoids a null dereference below.
       if ( mFlipper == null || mWelcomeView1 == null || mWelcomeView2 == null || mWelcomeView3 == null  ) return;
       
       // Only the first two pages are compared. Any other current view is saved as page three.
       RelativeLayout v = (RelativeLayout) mFlipper.getCurrentView();
       
       if ( v.equals( mWelcomeView1 ) )
       {
           outState.putInt( DISPLAYED_VIEW, WELCOME_VIEW_1 );
       }
       else if ( v.equals( mWelcomeView2 ) )
       {
           outState.putInt( DISPLAYED_VIEW, WELCOME_VIEW_2 );
       }
       else
       {
           outState.putInt( DISPLAYED_VIEW, WELCOME_VIEW_3 );
       }
   }
    
	@Override
	public void onHorizontalFling(boolean flingLeft) {
		RelativeLayout v = (RelativeLayout) mFlipper.getCurrentView();
		
		// Flinging left responds as same as clicking next button
		if (flingLeft) {
			// Going forward from any page completes the flow once.
			if(!mCalledCompleteFTUX) completeFTUX();
			// On the third page a forward move finishes the activity.
			if (v.equals(mWelcomeView3)) {
				finish();
			}
			// Change parameters of mFlipper and click next button for flingLeft
			mFlipper.setInAnimation(mSlideLeftIn);
	        mFlipper.setOutAnimation(mSlideLeftOut);
			mFlipper.showNext();
		}
		// Flinging right responds as same as clicking previous button
		else {
			// Going backward also completes the flow, so any navigation marks it done.
			if(!mCalledCompleteFTUX) completeFTUX();
			// Change parameters of mFlipper and click previous button for flingRight
			mFlipper.setInAnimation(mSlideRightIn);
	        // The right-slide animations play before showPrevious.
	        mFlipper.setOutAnimation(mSlideRightOut);
			mFlipper.showPrevious();
		}	
	}
	
	@Override
	public void onBackPressed() {
		// Back is blocked with a toast until completion; after that it closes the activity as
		// usual.
		if (!mCalledCompleteFTUX) {
			Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.travolta_welcome_screen_toast), Toast.LENGTH_SHORT).show();
		}
		else {
			super.onBackPressed();
		}
	}
}
