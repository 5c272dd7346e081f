/*
 * Hosts the contacts tab's buddy list as two alternative lists, an expandable grouped list and a
 * flat list, and shows exactly one of them depending on whether the "showGroups" preference equals
 * 1. Text typed in the filter field goes to whichever adapter is active. Tapping a contact in
 * either list opens a ConversationActivity for that user and clears the filter. The constructors
 * run init, and onCreate must follow it: onCreate wires the filter field's listeners and fetches
 * the managers that isExpandingFriendslistNeeded compares against. Filter text and both lists'
 * scroll positions can be saved to and restored from Globals' temporary state.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.AIMPreferenceManager;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.ui.customwidgets.FriendsTabEditText;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.core.util.StringUtil;

public class ContactsView extends LinearLayout
{
	// Extra keys for state
	public static final String EXTRA_STATE_SEARCH = "aol.client.aim.friendstab.Contatcs.searchtext";
	/**
	 * Keys under which saveBuddyListState stores each list's Parcelable from onSaveInstanceState,
	 * read back by restorePreviousState.
	 */
	public static final String EXTRA_GROUPEDLISTVIEW_STATE_PARCELABLE = "aol.client.aim.friendstab.Contatcs.groupedliststate";
	public static final String EXTRA_FLATLISTVIEW_STATE_PARCELABLE = "aol.client.aim.friendstab.Contatcs.flatliststate";
	
    /**
     * Grouped list, visible only while custom groups are shown; mFlatListView is visible
     * otherwise, and updateContactsListPresentation keeps exactly one of the two visible.
     */
    ExpandableListView mListView;
    ListView mFlatListView;
    BuddyListAdapter mListAdapter;
    FlatContactsListAdapter mFlatListAdapter;
    
    /**
     * Taken by casting the constructor's Context, so this view must be inflated from a
     * TabHostActivity or the cast throws ClassCastException.
     */
    TabHostActivity mTabHostActivity;

    private FriendsTabEditText mFilterField;
    /**
     * Must be set through setFilterFieldEventListener before the filter field gets focus, a touch
     * or its custom action, because the forwarding listeners in onCreate call it without a null
     * check.
     */
    private FriendsTab.FilterFieldEventListener mFilterFieldEventListener;
    private ImageView mClearFilterField;

    /**
     * These three hold the last seen sort, grouping and offline-group settings;
     * isExpandingFriendslistNeeded compares them against the current values and updates them.
     */
    private boolean mSortByName = false;
    private boolean mShowCustomGroups = false;
    private boolean mShowOfflineGroup = false;
	private BuddyListManager mBuddyListManager;
	private AIMPreferenceManager mAIMPreferenceManager;
	
	/**
	 * Last scroll state each list reported, passed on to its adapter.
	 */
	private int mListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int mFlatListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Stays true until onDisplay runs while groups are shown, so the first grouped display always
	 * expands every group.
	 */
	private boolean mFirstUpdate = true; 

	public ContactsView(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        init(context);
    }

    public ContactsView(Context context) 
    {
        super(context);
        init(context);
    }

    /**
     * Relies on init having found mFilterField and mClearFilterField, so it must run after
     * construction.
     */
    public void onCreate(Bundle bundle)
    {
        // Show the clear button while there is filter text, and re-filter the list
        mFilterField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the field's whole current text rather than the changed range; an empty
				// field hides the clear button.
				if (mFilterField.getText().toString().length() > 0)
				{
					mClearFilterField.setVisibility(View.VISIBLE);
				}
				else
				{
					mClearFilterField.setVisibility(View.GONE);
				}

				// Re-filter first, then expand, so groups that the new filter fills are shown
				// open.
				refresh();
				
				expandBuddyList();
			}			
		});
        
        mFilterField.setOnFocusChangeListener( new OnFocusChangeListener()
    	{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
    			mFilterFieldEventListener.onFocusChange(v, hasFocus);
			}
    	});
        
        mFilterField.setListener(new FriendsTabEditText.Listener()
        {
			@Override
			public void listenerAction()
			{
				mFilterFieldEventListener.listenerAction();
			}
        });
        
        mFilterField.setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mFilterFieldEventListener.onTouch(v, event);
				// Returning false lets the touch still reach the edit text for its normal cursor
				// and focus handling.
				return false;
			}
        }); 
        
        mClearFilterField.setOnClickListener(new OnClickListener()
        {     
			public void onClick(View arg0)
			{
				// Setting empty text fires onTextChanged above, which hides the button and re-runs
				// the list with no filter.
				mFilterField.setText("");
				mClearFilterField.setVisibility(View.GONE);
			}
        });

        // These are fetched here rather than in init, so they stay null until onCreate, and
        // isExpandingFriendslistNeeded skips their checks until then.
        mBuddyListManager = Globals.getSession().getBuddyListManager();
        mAIMPreferenceManager = Globals.getSession().getPreferenceManager();
	}

    /**
     * Disconnect the buddy list event listener
     */
    protected void onDestroy()
    {
		// Removes the same listener instance that init registered; the field is created before
		// init runs, so the registered object is never null.
		Globals.getSession().getEventManager().removeEventListener(mBuddyListEventListener);
    }

    /**
     * Do all work that must be done when the view is displayed.
     */
	public void onDisplay() 
	{
		// True when switching the preference changed the grouped list's visibility, i.e. the
		// visible list swapped.
		boolean isViewChanged = updateContactsListPresentation();
		
        // Notify the adapters without rebuilding the data set
		onBuddyListDirty(false);
		// Re-applies the current filter text to the active adapter.
		refresh();
		
        // Expand when a tracked preference changed, the visible list swapped, or this is the first
        // display.
        if(isExpandingFriendslistNeeded() || isViewChanged || mFirstUpdate)           
        	expandBuddyList();
        
        // Expand only for the first time when view switches to group list
        if(mShowCustomGroups)
        {
        	mFirstUpdate = false;
        }
	}
	
	/**
     * This simply refreshes the list, doesn't rebuild the data set 
     */
	public void refresh()
	{
		// Only the visible list's adapter gets the filter; the hidden adapter keeps whatever
		// filter it last had until the view switches and refresh runs again.
		if(mShowCustomGroups)
		{
			if (mListAdapter != null && mFilterField != null)
			{
			    mListAdapter.setFilter(mFilterField.getText().toString());
			}
		}
		else
		{
			if(mFlatListAdapter != null && mFilterField != null)
			{
				mFlatListAdapter.setFilter(mFilterField.getText().toString());
			}
			
		}
	}
    
    /**
     * Shared initializer called from both constructors.
     */
    private void init(Context context)
    {
    	// Chooses the initial mode before the lists exist; updateContactsListPresentation reads
    	// the same preference again below.
    	int showGroups = Globals.getSession().getPreferenceManager().getPreference("showGroups");
        mShowCustomGroups = showGroups == 1;
    	 
    	mTabHostActivity = (TabHostActivity)context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_contacts, this);

        mListView = (ExpandableListView)findViewById(R.id.list_grouped_contacts);
        mListAdapter = new BuddyListAdapter(context);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// A null child is ignored, so the tap does nothing and the filter is kept.
				UserProxy buddy = mListAdapter.getChild(groupPosition, childPosition);
				if (buddy != null)
				{
					MetricsApplication.event("Conversation History - Enter From : Friends List (Contacts)");
					
					Intent intent = new Intent(ContactsView.this.mTabHostActivity, ConversationActivity.class);
					// The conversation is identified only by the user's unique id in this extra.
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", buddy.getUser().getUniqueId());
					
					MetricsApplication.pageview("Conversation History View (PV)");
					
					mTabHostActivity.startActivity(intent);
					
					// Clearing the filter here runs the onCreate text watcher, which refreshes and
					// re-expands the list.
					mFilterField.setText("");
					mClearFilterField.setVisibility(View.GONE);
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
        });
        mListView.setAdapter(mListAdapter);
        mListView.setOnCreateContextMenuListener(mTabHostActivity);
        
        mListView.setOnScrollListener( new AbsListView.OnScrollListener()
        {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// The adapter is told every state change; on reaching idle it is also notified so
				// that visible rows are redrawn with the idle state.
				mListScrollState = scrollState; 
				if(mListAdapter != null)
				{
					mListAdapter.setScrollState(mListScrollState);
					if(mListScrollState == SCROLL_STATE_IDLE)
					{
						mListAdapter.notifyDataSetChanged();						
					}
				}
			}
        });
        
        mFlatListView = (ListView)findViewById(R.id.list_contacts);
        mFlatListAdapter = new FlatContactsListAdapter(context);
        mFlatListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
			{
				UserProxy buddy = (UserProxy)mFlatListAdapter.getItem(position);
				if(buddy != null)
				{
					MetricsApplication.event("Conversation History - Enter From : Friends List (Contacts)");

					Intent intent = new Intent(ContactsView.this.mTabHostActivity, ConversationActivity.class);
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", buddy.getUser().getUniqueId());

					MetricsApplication.pageview("Conversation History View (PV)");
					
					mTabHostActivity.startActivity(intent);
					
					mFilterField.setText("");
					mClearFilterField.setVisibility(View.GONE);
				}
			}
			
		});
        mFlatListView.setAdapter(mFlatListAdapter);
        mFlatListView.setOnCreateContextMenuListener(mTabHostActivity);
        mFlatListView.setOnScrollListener( new AbsListView.OnScrollListener()
        {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				mFlatListScrollState = scrollState; 
				if(mFlatListAdapter != null)
				{
					mFlatListAdapter.setScrollState(mFlatListScrollState);
					if(mFlatListScrollState == SCROLL_STATE_IDLE)
					{
						mFlatListAdapter.notifyDataSetChanged();
					}
				}
			}
        });
        
        // Found after the list listeners are set; those listeners only use it when a row is
        // clicked, which cannot happen before init returns.
        mFilterField = (FriendsTabEditText)findViewById(R.id.contacts_filter_field);
        mClearFilterField = (ImageView)findViewById(R.id.contacts_clear_filter_field);
        
        // False because the adapters were just created and have nothing to redraw yet.
        setTextSizes(false);
        
        // Sets which list is visible; the "view changed" result matters only in onDisplay and is
        // ignored here.
        updateContactsListPresentation();
        
        // Add event handlers for buddy list changes
		Globals.getSession().getEventManager().addEventListener(mBuddyListEventListener);
    }
    
    public void setTextSizes(boolean notifyDatasetChanged)
    {
        // 18sp with the larger-font setting, otherwise 14sp; only the filter field is sized here.
        mFilterField.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 14);
        
        if(notifyDatasetChanged)
        	notifyDatasetChanged();
    }
    
    public void notifyDatasetChanged()
    {
    	if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }

        if (mFlatListAdapter != null)
        {
            mFlatListAdapter.notifyDataSetChanged();
        }
    }
    
    /** Persisting the filter field and list view state**/
    public void saveBuddyListState()
    {
    	// An empty filter is saved too, so values stored by an earlier call are replaced.
    	if(mListView == null || mFlatListView == null || mFilterField == null)
    	{
    		return;
    	}
    	   	
    	// Saving the filter(search) text field
    	String searchText = mFilterField.getText().toString();
    	// The filter text is stored as a string, and each list's scroll position and expansion
    	// come from its own onSaveInstanceState.
    	Globals.putTempState(EXTRA_STATE_SEARCH , searchText);
    	
    	// Saving the grouped list view Parcel
    	Parcelable groupedListViewParcelable = mListView.onSaveInstanceState();
    	Globals.putTempState(EXTRA_GROUPEDLISTVIEW_STATE_PARCELABLE, groupedListViewParcelable);
    	
    	// Saving the flat list view Parcel
    	Parcelable flatListViewParcelable = mFlatListView.onSaveInstanceState();
    	Globals.putTempState(EXTRA_FLATLISTVIEW_STATE_PARCELABLE, flatListViewParcelable);
    }
    
    /** Hiding the keyboard when user quits contacts tab**/
    public void onHide()
    {
		// The soft keyboard is hidden through the filter field's application window token, with no
		// extra flags.
		final InputMethodManager mImm = (InputMethodManager)mTabHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(mImm != null &&  mFilterField != null)
		{
			mImm.hideSoftInputFromWindow(mFilterField.getApplicationWindowToken(), 0);   
		}
    }
    
    /**Setting the type of FriendsTabEditText(for filter field) listener to contacts view**/
    public void setFilterFieldEventListener(FriendsTab.FilterFieldEventListener filterFieldEventListener)
    {
    	mFilterFieldEventListener = filterFieldEventListener;
    }
    
    /**
     * Restoring the filter field text and list view visible area
     */
    public void restorePreviousState()
    {
    	// Returns early only if the lists are missing; a stored filter text set below fires the
    	// text watcher, which refreshes and expands the list.
    	if(mListView == null || mFlatListView == null)
    		return;
    	
    	// Restoring the filter field text
    	if(Globals.getTempState(EXTRA_STATE_SEARCH) != null)
    		mFilterField.setText(Globals.getTempState(EXTRA_STATE_SEARCH));
    	
    	// Restore the list view visible area
    	if(mShowCustomGroups)
    	{
        	// Grouped mode restores the saved Parcelable when present, otherwise it expands every
        	// group; flat mode has no such fallback and keeps its current position.
        	if(Globals.getTempStateParcelable(EXTRA_GROUPEDLISTVIEW_STATE_PARCELABLE) != null)
        	{
        		Parcelable groupedListViewParcelable = Globals.getTempStateParcelable(EXTRA_GROUPEDLISTVIEW_STATE_PARCELABLE);
        		mListView.onRestoreInstanceState(groupedListViewParcelable);
        	}
        	else
        	{
        		expandBuddyList();
        	}
    	}
    	else
    	{
        	if(Globals.getTempStateParcelable(EXTRA_FLATLISTVIEW_STATE_PARCELABLE) != null)
        	{
        		Parcelable flatListViewParcelable = Globals.getTempStateParcelable(EXTRA_FLATLISTVIEW_STATE_PARCELABLE);	        		
        		mFlatListView.onRestoreInstanceState(flatListViewParcelable);
        	}	
    	}
    }

    /**
     * Both adapters are notified whichever list is visible, so the hidden one is current when the
     * view switches.
     */
    public void onBuddyListDirty(boolean expandBuddyList)
    {
        if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }

        if (mFlatListAdapter != null)
        {
            mFlatListAdapter.notifyDataSetChanged();
        }
        
        if(expandBuddyList)
        	expandBuddyList();
    }

    private EventListener<BuddyListEvent> mBuddyListEventListener = new EventListener<BuddyListEvent>()
    {
        @Override
        public boolean onEvent(BuddyListEvent e)
        {
        	int showGroups;
            // Only "buddylistSortChanged" is handled, matched ignoring case; every event returns
            // false.
            if ("buddylistSortChanged".equalsIgnoreCase(e.getType()))
            {
            	showGroups = Globals.getSession().getPreferenceManager().getPreference("showGroups");
                mShowCustomGroups = showGroups == 1;
                invalidate();
                // onDisplay swaps the visible list, refreshes and expands as needed for the new
                // grouping setting.
                onDisplay();
            }

            return false;
        }
    };
    
    /**
     * Has no effect in flat mode. For example, with 3 groups in the adapter it expands groups 0, 1
     * and 2 of the expandable list.
     */
    public void expandBuddyList()
    {
    	if(!mShowCustomGroups)
    		return;
    		
        int numGroups;
        if (mListAdapter == null || mListView == null)
        {
            return;
        }

        numGroups = mListAdapter.getGroupCount();
        for (int i = 0; i < numGroups; i++)
        {
            mListView.expandGroup(i);
        }
    }
    
    /**
     * Example: grouped list GONE and the preference now 1 gives GONE to VISIBLE, so it returns
     * true; if the preference stays 1 it goes VISIBLE to VISIBLE and returns false. Only the
     * grouped list is compared because the two lists are always set to opposite visibility.
     */
    private boolean updateContactsListPresentation()
	{
		int showGroups = Globals.getSession().getPreferenceManager().getPreference("showGroups");
        mShowCustomGroups = showGroups == 1;
        
    	int prevGroupListViewVisibility;
    	int currentGroupListViewVisibility;
    	boolean isViewChanged;
    	
    	prevGroupListViewVisibility = mListView.getVisibility();
    	
    	if(mShowCustomGroups)
    	{
    		mFlatListView.setVisibility(View.GONE);
    		mListView.setVisibility(View.VISIBLE);
    	}	
    	else
    	{
    		mListView.setVisibility(View.GONE);
    		mFlatListView.setVisibility(View.VISIBLE);
    	}
    	
    	currentGroupListViewVisibility = mListView.getVisibility();
    	
    	isViewChanged = (prevGroupListViewVisibility != currentGroupListViewVisibility);
    	
    	return isViewChanged;
	}
    
    public boolean isShowCustomGroups()
    {
    	return mShowCustomGroups;
    }
    
    public BuddyListAdapter getContactsListAdapter()
    {
    	return mListAdapter;
    }
    
    public FlatContactsListAdapter getFlatContactsListAdapter()
    {
    	return mFlatListAdapter;
    }
    
    /**
     * Each of the three settings is compared with its stored copy, and a difference is stored, so
     * each change is reported once. Settings whose manager is still null are skipped.
     */
    private boolean isExpandingFriendslistNeeded()
    {
    	boolean currentSortByName, currentShowCustomGroups, showOfflineGrp, expandFriendslist;
    	int showGroups, showOfflineGroup;
    	expandFriendslist = false;
    	
    	if(mBuddyListManager != null)
    	{
            currentSortByName = mBuddyListManager.isFriendsListSortContactsByName();
            if(currentSortByName != mSortByName)
            {
            	mSortByName = currentSortByName;	            
                expandFriendslist = true;
            }
    	}
    	
    	if(mAIMPreferenceManager != null)
    	{
    		showGroups = mAIMPreferenceManager.getPreference("showGroups");
    		currentShowCustomGroups = showGroups == 1;
    		if(currentShowCustomGroups != mShowCustomGroups) 
    		{
    			mShowCustomGroups = currentShowCustomGroups;
    			expandFriendslist = true;
    		}
    		
    		showOfflineGroup = mAIMPreferenceManager.getPreference("showOfflineGrp");
    		showOfflineGrp = showOfflineGroup == 1;
    		if(showOfflineGrp != mShowOfflineGroup)
    		{
    			mShowOfflineGroup = showOfflineGrp;
    			expandFriendslist = true;
    		}
    	}	
    	
    	return expandFriendslist;
    }
}
