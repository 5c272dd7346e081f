/*
 * Shows a filterable list of group chats inside a tab of a TabHostActivity. The constructors
 * inflate the layout, then wire the list, its adapter, row clicks and scroll handling. onCreate
 * then attaches the filter field's text, focus, touch and clear-button listeners. Each text change
 * passes the filter text to the adapter through refresh, and tapping a row opens
 * ConversationActivity for that row's user. Filter text and list scroll state are kept in Globals
 * temp state by saveBuddyListState and read back by restorePreviousState.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.customwidgets.FriendsTabEditText;
import com.garrobex.mobile.aim.ui.data.UserProxy;

public class GroupChatsView extends LinearLayout
{	
	/**
	 * Globals temp-state keys for the list's saved instance state and for the filter text, written
	 * by saveBuddyListState and read by restorePreviousState.
	 */
	public static final String EXTRA_STATE_PARCELABLE = "aol.client.aim.friendstab.GroupChats.liststate";
	public static final String EXTRA_STATE_SEARCH = "aol.client.aim.friendstab.GroupChats.searchtext";
	private TabHostActivity mTabHostActivity;
	GroupChatsListAdapter mListAdapter;
	ListView mListView;
	/**
	 * Latest scroll state reported by the list. It starts idle and is passed on to the adapter
	 * whenever it changes.
	 */
	private int mListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	FriendsTabEditText mFilterField;
	/**
	 * Receives the filter field's focus, touch and action events through the listeners added in
	 * onCreate. It is set through setFilterFieldEventListener and must be set before the field
	 * raises any of those events.
	 */
	private FriendsTab.FilterFieldEventListener mFilterFieldEventListener;
	private ImageView mClearFilterField;
	
	public GroupChatsView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public GroupChatsView(Context context) 
	{
		super(context);
	    init(context);
	}	

	/**
	 * Must run after the constructor, because init is what finds mFilterField and
	 * mClearFilterField.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		mFilterField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable arg0) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The clear button is visible only while the field has text, and every edit
				// re-applies the filter.
				if (mFilterField.getText().toString().length() > 0)
				{
					mClearFilterField.setVisibility(View.VISIBLE);
				}
				else
				{
					mClearFilterField.setVisibility(View.GONE);
				}
				refresh();
			}
		});
		mFilterField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				mFilterFieldEventListener.onFocusChange(v, hasFocus);
				
			}
		});
		mFilterField.setListener(new FriendsTabEditText.Listener()
		{
			public void listenerAction() {
				mFilterFieldEventListener.listenerAction();				
			}				
		});
		mFilterField.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				mFilterFieldEventListener.onTouch(v, event);
				// Returning false leaves the touch unconsumed, so the edit text still handles it
				// itself.
				return false;
			}				
		});
		mClearFilterField.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				// Setting empty text also fires onTextChanged, which hides this button and
				// refreshes with an empty filter.
				mFilterField.setText("");
				mClearFilterField.setVisibility(GONE);
			}
		});
	}
	
	protected void onDestroy() 
	{	
		// Nothing to do currently..
	}
	
	public void onDisplay()
	{
		// Redraws the rows first, then re-applies the current filter text.
		onBuddyListDirty();
		refresh();
	}
	
	public void refresh()
	{
		// The null checks turn refresh into a no-op until both the adapter and the field exist.
		if ( mListAdapter != null && mFilterField != null )
		{
			mListAdapter.setFilter(mFilterField.getText().toString());
		}
	}
	
	private void init(Context context)
	{
		// The context must be a TabHostActivity, or this cast throws. That activity launches
		// conversations and handles the list's context menu.
		mTabHostActivity = (TabHostActivity)context;		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    inflater.inflate(R.layout.view_groupchats, this);

	    mListView = (ListView)findViewById(R.id.list_groupchats);
	    mListAdapter = new GroupChatsListAdapter(context);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent conversationIntent;
				// Rows that yield null are ignored. Otherwise the intent carries the row user's
				// unique id.
				UserProxy buddy = ((UserProxy)mListAdapter.getItem(position));
				if (buddy != null)							
				{
					MetricsApplication.event("Conversation History - Enter From : Friends List (Contacts)");
					conversationIntent = new Intent(mTabHostActivity, ConversationActivity.class);
					
					conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", buddy.getUser().getUniqueId());
					
					MetricsApplication.pageview("Conversation History View (PV)");
					mTabHostActivity.startActivity(conversationIntent);
				}
			}
		});
		mListView.setAdapter(mListAdapter);
		mListView.setOnCreateContextMenuListener(mTabHostActivity);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScroll(AbsListView arg0, int index, int visibleCount, int totalCount)
			{
				// Do nothing..
			}

			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Each scroll state is passed to the adapter. When scrolling returns to idle the
				// rows are redrawn, for example once a fling stops.
				mListScrollState = scrollState;
				if (mListAdapter != null)
				{
					mListAdapter.setScrollState(mListScrollState);
					if ( mListScrollState == SCROLL_STATE_IDLE )
					{
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		mFilterField = (FriendsTabEditText)findViewById(R.id.groupchats_filter_field);
		mClearFilterField = (ImageView)findViewById(R.id.groupchats_clear_filter_field);
		// Has to come after mFilterField is looked up. It passes false so the list is not notified
		// during construction.
		setTextSizes(false);
	}
		
	public void notifyDatasetChanged()
	{
		if ( mListAdapter != null )
		{
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	public void saveBuddyListState()
	{	
		if (mListView != null && mFilterField != null) 
		{					
			// An empty filter is saved too, so a cleared filter stays cleared on restore.
			String searchText = mFilterField.getText().toString();					
			Globals.putTempState(EXTRA_STATE_SEARCH, searchText);
			// The ListView's own saved state holds its scroll position.
			Parcelable p = mListView.onSaveInstanceState();		
			Globals.putTempState(EXTRA_STATE_PARCELABLE, p);
		}		
	}
	
	public void setFilterFieldEventListener(FriendsTab.FilterFieldEventListener filterFieldEventListener)
	{
		this.mFilterFieldEventListener = filterFieldEventListener;
	}

	public void restorePreviousState()
	{
		if ( mListView != null )
		{
			// Each key is applied only when present, so a missing entry leaves the current value
			// alone. Setting the text goes through the text watcher, which refreshes the filter.
			if (Globals.getTempState(EXTRA_STATE_SEARCH) != null)
			{
				mFilterField.setText(Globals.getTempState(EXTRA_STATE_SEARCH));
			}

			if (Globals.getTempStateParcelable(EXTRA_STATE_PARCELABLE) != null)
			{
				Parcelable p = Globals.getTempStateParcelable(EXTRA_STATE_PARCELABLE);
				mListView.onRestoreInstanceState(p);							
			}
		}
	}

	public void onBuddyListDirty()
	{
		if ( mListAdapter != null )
		{
			mListAdapter.notifyDataSetChanged();
		}
	}
	public GroupChatsListAdapter getAdapter()
	{
		return mListAdapter;
	}		
	
	public void onHide()
	{
		InputMethodManager mImm = (InputMethodManager)mTabHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( mImm != null && mFilterField != null)
		{
			// Hides the soft keyboard using the filter field's window token.
			mImm.hideSoftInputFromWindow(mFilterField.getApplicationWindowToken(), 0);
		}
	}

	public void setTextSizes(boolean notifyDataSetChanged)
	{
		// The filter field gets 18sp when Globals.sUseLargerFont is set and 14sp otherwise.
		// Passing true also redraws the list rows.
		mFilterField.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 14);
		if ( notifyDataSetChanged ) mListAdapter.notifyDataSetChanged();
	}
}
