/*
 * Shows a paged list of lifestream activities in a ListView, fed by a LifestreamDisplay and
 * refreshed by result events from the shared EventManager. The constructor registers a listener
 * that calls update() only when an event's request id equals mRequestId, which every fetch
 * overwrites. setupUI must run before results can render, because update() returns early while
 * mContext is null and uses views built there. EfficientAdapter turns the display's activity list
 * into rows, with an optional "more" row that drives the next page request. Subclasses supply
 * icons, the details Intent and extra UI setup, and onDestroy unregisters the listener.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.libwim.transactions.LifestreamGetActivity;
import com.garrobex.mobile.libwim.transactions.Transaction;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.TimestampManager;
import com.garrobex.mobile.utils.Utils;

import java.util.List;

public abstract class LifestreamListBase implements LifestreamDisplay.Callback
{
	protected Context mContext;
	protected ListView mListView;

	/**
	 * Id of the latest lifestream request; -1 until a request is issued or set, and result events
	 * with any other id are ignored.
	 */
	protected int mRequestId = -1;

	/**
	 * Row cap applied in getCount; -1 means no cap.
	 */
	private int mMaxActivitiesToDisplay = -1;
	private Session mSession;
	protected ImagePool mImagePool;
	private EventManager mEventManager;
	protected LifestreamManagerBase mLifestreamManager;
	private EventListener<LifestreamEvent> mLifestreamEventListener;
	private EfficientAdapter mAdapter;
	private TextView mFilterView;

	protected LifestreamDisplay mLifestreamDisplay;

	public static final int LIFESTREAM_LIST_TYPE_UNDEFINED = 0;
	public static final int LIFESTREAM_LIST_TYPE_ACTIVITIES = 1;
	public static final int LIFESTREAM_LIST_TYPE_NOTIFICATIONS = 2;
	public static final int LIFESTREAM_LIST_TYPE_TOPIC = 3;
	public static final int LIFESTREAM_LIST_TYPE_LOCATION = 4;
	public static final int LIFESTREAM_LIST_TYPE_UPDATES = 5;
	public static final int LIFESTREAM_LIST_TYPE_USER = 6;

	public static final String BUNDLE_LIST_FILTER_TYPE = "lsFilterType";

	protected int mListType;

	protected String mActivityFilterId;

	protected View mMoreLink;
	protected View mMoreUpdatesView;
	protected LinearLayout mLoadingLayout;
	private boolean mDisplayMoreLink;

	/**
	 * 1-based page counter, raised by onGetMoreUpdates and reset to 1 by clearActivities.
	 */
	protected int mCurrentPage = 1;
	/**
	 * Passed as the third argument of every manager fetch and also used as the highest page the
	 * "more" row may lead to.
	 */
	private static final int MAX_PAGES = 10; 

	protected int mFilterIndex = 0;

	private LayoutInflater mInflater;
	private boolean mAnnounceUnreadCounts;

	protected LinearLayout mFooterView;

	protected LinearLayout mMissingActivityView;
	protected TextView mMissingActivityText;
	protected ProgressBar mProgressBar;
	protected LifestreamUserDetailsBase mLifestreamUserDetails;

	/**
	 * For id-filtered lists, stays false until the first page of results arrives; while false,
	 * update() does not show the empty-list message.
	 */
	private boolean mActivityFilteredIdFirstPageRetrieved;

	/**
	 * Makes getActivities ask the display to retrieve only once until clearActivities resets it.
	 */
	private boolean mGetActivityInvoked;

	protected boolean mLocationLinkDisabled = false;

	protected OnDialogListener mDialogListener;

	/**
	 * Pending single-activity fetch, kept so cancelFetchAndShowActivity can cancel it.
	 */
	private Transaction mLifestreamGetActivityTransaction = null;

	private View mParentView;

	public interface OnDialogListener
	{
		void onShowDialog( int dialogId );

		void onDismissDialog( int dialogId );
	}

	public LifestreamListBase( String activityFilterId, int listType, boolean announceUnreadCounts, boolean displayMoreLink )
	{
		this( activityFilterId, listType, announceUnreadCounts, displayMoreLink, true );
	}

	/**
	 * Wires the session-wide image pool, event manager and lifestream manager, then optionally
	 * applies an id filter, which issues the first request when issueRetrieve is true.
	 */
	public LifestreamListBase( String activityFilterId, int listType, boolean announceUnreadCounts, boolean displayMoreLink,
			boolean issueRetrieve )
	{
		mSession = Globals.getSession();
		mImagePool = mSession.getImagePool();
		mEventManager = mSession.getEventManager();

		Session2Base session2 = (Session2Base) Globals.getSession2();
		mLifestreamManager = session2.getLifestreamManagerBase();

		mListType = listType;
		mAnnounceUnreadCounts = announceUnreadCounts;
		mDisplayMoreLink = displayMoreLink;

		mLifestreamDisplay = new LifestreamDisplay( this, listType, mAnnounceUnreadCounts );

		mLifestreamEventListener = new EventListener<LifestreamEvent>() {

			@Override
			public boolean onEvent( LifestreamEvent event )
			{
				String eventType = event.getType();

				// Topic, location and user lists each react only to their own result type and mark
				// the first page as arrived regardless of request id; onGetResult still ignores
				// ids that differ from mRequestId.
				if( mListType == LIFESTREAM_LIST_TYPE_TOPIC && eventType.equals( "searchResult" ) )
				{
					mActivityFilteredIdFirstPageRetrieved = true;

					onGetResult( event );
				}
				else if( mListType == LIFESTREAM_LIST_TYPE_LOCATION && eventType.equals( "getLocationLifestreamResult" ) )
				{
					mActivityFilteredIdFirstPageRetrieved = true;

					onGetResult( event );
				}
				else if( mListType == LIFESTREAM_LIST_TYPE_USER && eventType.equals( "getUserLifestreamResult" ) )
				{
					mActivityFilteredIdFirstPageRetrieved = true;

					onGetResult( event );
				}
				else if( eventType.equals( "getAggregatedResult" ) )
				{
					onGetResult( event );
				}
				else if( eventType.equals( "getSingleLifestreamResult" ) )
				{
					// A single-lifestream result only counts as the first filtered page when it
					// answers the current request and this list has an id filter.
					if( mListType != LIFESTREAM_LIST_TYPE_NOTIFICATIONS && mActivityFilterId != null
							&& event.getRequestId() == mRequestId )
					{
						mActivityFilteredIdFirstPageRetrieved = true;
					}

					onGetResult( event );
				}

				return false;
			}
		};

		mEventManager.addEventListener( mLifestreamEventListener );

		// Notification lists ignore the filter id, so mActivityFilterId stays null for them and
		// update() treats them as unfiltered.
		if( mListType != LIFESTREAM_LIST_TYPE_NOTIFICATIONS && activityFilterId != null )
		{
			mActivityFilterId = activityFilterId;
			mRequestId = mLifestreamDisplay.setFilter( activityFilterId, issueRetrieve );
		}
	}
	/**
	 * Builds the view tree: the optional header goes above the list, and the optional footer is
	 * nested in a footer layout that also holds the empty-list and progress views. The adapter is
	 * attached last, after setupUIExtended, and the display is asked to update the UI.
	 */
	public void setupUI( Context context, View headerView, View footerView )
	{
		if( ( Globals.sTrace & 0x100 ) != 0 && Globals.sLogLevel >= Log.DEBUG )
		{
			long tid = Thread.currentThread().getId();

			Log.v( "libLifestream", "(" + tid + ")LifestreamList.setupUI invoked" );
		}

		mContext = context;
		mInflater = LayoutInflater.from( context );

		mParentView = mInflater.inflate( R.layout.lifestream_list, null );
		mFilterView = (TextView) mParentView.findViewById( R.id.filter );
		mFilterView.setVisibility( View.GONE );

		mListView = (ListView) mParentView.findViewById( R.id.activity_list );
		mListView.setItemsCanFocus( true );

		if( headerView != null )
			mListView.addHeaderView( headerView, null, false );

		mFooterView = (LinearLayout) mInflater.inflate( R.layout.lifestream_list_footer, null );

		if( footerView != null )
			mFooterView.addView( footerView );

		// The footer is always added, since update() and showNoActivitiesUI use its
		// missing-activity views.
		mListView.addFooterView( mFooterView, null, true );

		mMissingActivityView = (LinearLayout) mFooterView.findViewById( R.id.missing_activities );
		mProgressBar = (ProgressBar) mFooterView.findViewById( R.id.progress_large );
		mMissingActivityText = (TextView) mFooterView.findViewById( R.id.missing_text );

		if( mListType == LIFESTREAM_LIST_TYPE_NOTIFICATIONS )
			mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, // The ListView
						View view, // The item that was clicked
						int position, // The position of the view in the list
						long id // The row id of the item that was clicked
				)
				{
					EfficientAdapter.Holder holder = (EfficientAdapter.Holder) view.getTag();

					if( holder == null )
						return;

					String type = holder.mLifestreamActivity.getType();

					if( type == null )
						return;

					// Invite notifications are stored as the manager's current invite before the
					// subclass handles the click.
					if( type.equalsIgnoreCase( "gtalk_invite" ) )
					{
						mLifestreamManager.setCurrentInvite( holder.mLifestreamActivity );

						onBuddyAddedNotificationItemClick();
					}
					else
					{
						String activityId = holder.mLifestreamActivity.getSourceId();

						// if we gotta notification without a source id, lets
						// grab the url and open browser with it

						if( StringUtils.isNullOrEmpty( activityId ) )
						{
							String titleHTML = holder.mLifestreamActivity.getTitleHTML();

							if( !StringUtils.isNullOrEmpty( titleHTML ) )
							{
								Spanned spanned = Html.fromHtml( titleHTML );

								URLSpan[] urls = spanned.getSpans( 0, spanned.length(), URLSpan.class );

								if( urls.length > 0 )
								{
									String url = urls[ 0 ].getURL();

									Utils.openBrowser( mContext, url );
								}
							}
						}
						else
						{
							LifestreamActivity activity = mLifestreamManager.getActivityById( activityId );

							// Activities not held by the manager are fetched first;
							// fetchAndShowActivity opens the details only if the fetch succeeds.
							if( activity == null )
							{
								fetchAndShowActivity( activityId );
							}
							else
								showActivityDetails( activity, false );
						}
					}

				}
			} );
		else
			mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, // The ListView
						View view, // The item that was clicked
						int position, // The position of the view in the list
						long id // The row id of the item that was clicked
				)
				{
					LifestreamUserDetailsBase.ViewHolder holder = (LifestreamUserDetailsBase.ViewHolder) view.getTag();

					// Did the user click on a series item or the "more?" at the
					// bottom?
					if( holder == null )
					{
						onGetMoreUpdates();
					}
					else
					{
						LifestreamActivity activity = holder.mLifestreamActivity;
						boolean isTemp = false;

						// Activities unknown to the manager are registered as temporary so the
						// details screen can find them by id, and the Intent is marked with the
						// temp extra.
						if( mLifestreamManager.getActivityById( activity.getId() ) == null )
						{
							mLifestreamManager.addTempActivity( activity );
							isTemp = true;
						}

						// Show the activity details.

						showActivityDetails( activity, isTemp );
					}
				}
			} );

		setupUIExtended();

		mAdapter = new EfficientAdapter();
		mListView.setAdapter( mAdapter );

		mLifestreamDisplay.updateUI();
	}

	/**
	 * Drops events for stale requests; for example, after setFilter issues a new request, late
	 * results of the earlier one no longer redraw the list.
	 */
	private void onGetResult( LifestreamEvent event )
	{
		if( event.getRequestId() == mRequestId )
		{
			update();
		}
	}

	private void getActivities()
	{
		if( !mGetActivityInvoked )
		{
			mLifestreamDisplay.retrieveActivities();

			mGetActivityInvoked = true;
		}
	}

	/**
	 * Resetting the page and the retrieve guard lets a following getActivities start again from
	 * page 1.
	 */
	private void clearActivities()
	{
		mLifestreamDisplay.clearAllActivities();
		mCurrentPage = 1;
		mGetActivityInvoked = false;
	}

	/**
	 * Going to the foreground triggers the one-time retrieve through getActivities.
	 */
	public void setForeground( boolean foreground )
	{
		mLifestreamDisplay.setForeground( foreground );

		if( foreground )
			getActivities();
	}

	public int getFilterIndex()
	{
		return mFilterIndex;
	}

	/**
	 * Does nothing when the index is unchanged. Topic, location and user lists drop temporary
	 * activities and go back to the loading state before requesting page 1 with the new filter
	 * type. Other lists request only for a non-zero index, and every list then retrieves through
	 * the display.
	 */
	public void setFilter( int filterIndex )
	{
		if( filterIndex != mFilterIndex )
		{
			clearActivities();
			mLifestreamDisplay.setFilter( filterIndex );

			mFilterIndex = filterIndex;

			if( mListType == LIFESTREAM_LIST_TYPE_TOPIC || mListType == LIFESTREAM_LIST_TYPE_LOCATION || mListType == LIFESTREAM_LIST_TYPE_USER )
			{
				mActivityFilteredIdFirstPageRetrieved = false;

				mLifestreamDisplay.clearTempActivities();

				retrieveMoreUpdates( mCurrentPage );
			}
			else if( mFilterIndex != 0 )
			{
				retrieveMoreUpdates( mCurrentPage );
			}

			getActivities();
		}
	}

	/**
	 * Picks the manager call from the list type and id filter and stores its request id, so only
	 * its answer updates the list: topic searches, location and user lists pass the filter type,
	 * an unfiltered list uses an aggregated query, and any other id-filtered list fetches that
	 * single lifestream.
	 */
	private void retrieveMoreUpdates( int pageIndex )
	{
		if( mListType == LIFESTREAM_LIST_TYPE_TOPIC )
		{
			mRequestId = mLifestreamManager.searchLifestream( mActivityFilterId, mLifestreamDisplay.getFilterType(), MAX_PAGES, pageIndex );
		}
		else if( mListType == LIFESTREAM_LIST_TYPE_LOCATION )
		{
			mRequestId = mLifestreamManager.getLocationLifestream( mActivityFilterId, mLifestreamDisplay.getFilterType(), MAX_PAGES,
					pageIndex );
		}
		else if( mListType == LIFESTREAM_LIST_TYPE_USER )
		{
			mRequestId = mLifestreamManager.getUserLifestream( mActivityFilterId, mLifestreamDisplay.getFilterType(), MAX_PAGES, pageIndex );
		}
		else if( mActivityFilterId == null )
		{
			LifestreamSearchQuery lifestreamSearchQuery = new LifestreamSearchQuery( null, mLifestreamDisplay.getFilterType(), false, false );

			mRequestId = mLifestreamManager.getAggregatedLifestream( lifestreamSearchQuery, MAX_PAGES, pageIndex );
		}
		else
		{
			mRequestId = mLifestreamManager.getSingleLifestream( mActivityFilterId, MAX_PAGES, pageIndex );

		}
	}

	/**
	 * Redraws the footer state, the filter label and the rows. Topic, location and user lists show
	 * "loading" until their first page arrives. Other id-filtered lists wait silently, and the
	 * rest show the empty-list message when the adapter has no rows or hide it otherwise.
	 */
	@Override
	public void update()
	{
		long tid = Thread.currentThread().getId();

		if( ( Globals.sTrace & 0x100 ) != 0 && Globals.sLogLevel >= Log.DEBUG )
		{
			Log.v( "libLifestream", "(" + tid + ")LifestreamList.update mContext=" + mContext );
		}

		// Results that arrive before setupUI are skipped, since no views exist yet.
		if( mContext == null )
			return;

		boolean updateProgressBar = true;

		// For lists filtered by an id, keep the loading indicator until the
		// first page of results has arrived.

		if( mListType == LIFESTREAM_LIST_TYPE_TOPIC || mListType == LIFESTREAM_LIST_TYPE_LOCATION || mListType == LIFESTREAM_LIST_TYPE_USER )
		{
			if( !mActivityFilteredIdFirstPageRetrieved )
			{
				mMissingActivityView.setVisibility( View.VISIBLE );
				mProgressBar.setVisibility( View.VISIBLE );

				mMissingActivityText.setText( Globals.sRes.getString( R.string.loading_ ) );

				updateProgressBar = false;
			}
		}
		else if( mListType != LIFESTREAM_LIST_TYPE_NOTIFICATIONS && mActivityFilterId != null )
		{
			if( !mActivityFilteredIdFirstPageRetrieved )
			{
				updateProgressBar = false;
			}
		}

		if( updateProgressBar )
		{
			int currentAdaptedActivityCount =  mAdapter.getCount();

			if( currentAdaptedActivityCount == 0 )
			{
				showNoActivitiesUI();
			}
			else
			{
				mMissingActivityView.setVisibility( View.GONE );
			}
		}

		if( ( Globals.sTrace & 0x100 ) != 0 && Globals.sLogLevel >= Log.DEBUG )
			Log.v( "libLifestream", "(" + tid + ")LifestreamList.update updateProgressBar=" + updateProgressBar );

		// Build the string to indicate which filter we're using.

		if( mFilterIndex == 0 )
		{
			mFilterView.setVisibility( View.GONE );
		}
		else
		{
			// The filter index selects an entry of the filter names array, so index 2 shows "Show:
			// " followed by the third entry.
			String[] filterDisplayName = Globals.sRes.getStringArray( R.array.entries_show_lifestream );
			String s = Globals.sRes.getString( R.string.show ) + ": " + filterDisplayName[ mFilterIndex ];

			mFilterView.setText( s );
			mFilterView.setVisibility( View.VISIBLE );
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Acts only once the "more" row has been built: it swaps the link for the loading layout and
	 * requests the next page.
	 */
	protected void onGetMoreUpdates()
	{
		if( mMoreUpdatesView != null )
		{
			mLoadingLayout.setVisibility( View.VISIBLE );
			mMoreLink.setVisibility( View.GONE );

			mCurrentPage++;

			retrieveMoreUpdates( mCurrentPage );
		}
	}

	/**
	 * Requests page 1 without changing mCurrentPage and scrolls back to the first row.
	 */
	public void refresh()
	{
		retrieveMoreUpdates( 1 );

		mListView.setSelection( 0 );
	}

	/**
	 * The subclass supplies the Intent; the activity id is always added, and the temp flag only
	 * for activities registered as temporary.
	 */
	private void showActivityDetails( LifestreamActivity activity, boolean isTemp )
	{
		Intent intent = getDetailsActivityIntent();

		if( isTemp )
			intent.putExtra( "temp", true );

		intent.putExtra( "id", activity.getId() );

		mContext.startActivity( intent );
	}

	public class EfficientAdapter extends BaseAdapter
	{
		/**
		 * Opens the profile URL stored in the clicked view's tag, if any, and reports the click in
		 * either case.
		 */
		private View.OnClickListener mFollowDisplayName = new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				String profileUrl = (String) v.getTag();

				if( StringUtils.isNullOrEmpty( profileUrl ) == false )
					Utils.openBrowser( mContext, profileUrl );

				Session session = Globals.getSession();
				session.reportAction( "LST:NotificationSnClick" );
			}
		};

		/**
		 * Counts the display's activities and, for non-notification lists with the more link on,
		 * adds one row for "more" when the current pages look full. With mCurrentPage 2, 20
		 * activities give 21 rows and 19 give 19; on page 10 no row is added. The optional cap is
		 * applied last, so a cap of 5 leaves 5 rows and hides the "more" row.
		 */
		@Override
		public int getCount()
		{
			int count = 0;

			List<LifestreamActivity> activities = mLifestreamDisplay.getActivities();

			if( activities != null )
			{
				count = activities.size();

				if( mListType != LIFESTREAM_LIST_TYPE_NOTIFICATIONS && mDisplayMoreLink  )
				{
					// if this page have 10 elements, and is less then 10th page, then
					// do display more button.

					if( count >= ( mCurrentPage * MAX_PAGES ) && ( mCurrentPage < MAX_PAGES ) )
					{
						count++;
					}
				}
				if( mMaxActivitiesToDisplay > -1 )
					count = Math.min( mMaxActivitiesToDisplay, count );
			}

			return count;
		}

		@Override
		public Object getItem( int position )
		{
			List<LifestreamActivity> activities = mLifestreamDisplay.getActivities();

			// Positions past the activity list belong to the "more" row and get a placeholder
			// object.
			if( position >= activities.size() )
				return new Object();

			return activities.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		/**
		 * Rows past the activity list return the shared "more" view. A recycled view whose tag is
		 * null carries no holder to rebind, so a new row is built: notification rows get a Holder,
		 * and other rows are inflated by mLifestreamUserDetails.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View v = convertView;

			List<LifestreamActivity> activities = mLifestreamDisplay.getActivities();

			int maxItems = 0;

			if( mListType != LIFESTREAM_LIST_TYPE_NOTIFICATIONS )
			{
				maxItems = activities.size();

				if( position >= maxItems )
				{
					v = getMoreUpdatesView();

					return v;
				}
			}

			LifestreamActivity activity = activities.get( position );

			if( v == null || v.getTag() == null )
			{
				if( mListType == LIFESTREAM_LIST_TYPE_NOTIFICATIONS )
				{
					v = mInflater.inflate( R.layout.lifestream_notification_list_entry, null );

					Holder holder = new Holder();

					holder.mIcon = (ImageView) v.findViewById( R.id.icon );
					holder.mName = (TextView) v.findViewById( R.id.name );
					holder.mTitle = (TextView) v.findViewById( R.id.title );
					holder.mBody = (TextView) v.findViewById( R.id.body );
					holder.mTimestamp = (TextView) v.findViewById( R.id.timestamp );

					v.setTag( holder );

				}
				else
				{
					v = mLifestreamUserDetails.inflateView( activity );
				}
			}

			if( mListType == LIFESTREAM_LIST_TYPE_NOTIFICATIONS )
			{
				build( activity, v );
			}
			else
			{
				mLifestreamUserDetails.build( activity, v, false );
			}

			return v;
		}

		/**
		 * Builds the "more" row on first use and stores its parts in the outer fields used by
		 * onGetMoreUpdates. Each later display resets it to show the link again while pages
		 * remain, so the loading state set by a click ends once the list is redrawn.
		 */
		private View getMoreUpdatesView()
		{
			if( mMoreUpdatesView == null )
			{
				mMoreUpdatesView = mInflater.inflate( R.layout.lifestream_list_more_entry, null );

				mLoadingLayout = (LinearLayout) mMoreUpdatesView.findViewById( R.id.loading_msg_layout );
				mLoadingLayout.setVisibility( View.GONE );

				mMoreLink = (TextView) mMoreUpdatesView.findViewById( R.id.load_more_updates );
			}

			if( mDisplayMoreLink && mCurrentPage < MAX_PAGES )
			{
				mLoadingLayout.setVisibility( View.GONE );
				mMoreLink.setVisibility( View.VISIBLE );
			}

			return mMoreUpdatesView;
		}

		/**
		 * Fills a notification row from its activity and keeps the activity in the Holder for the
		 * click listener. Invites get the placeholder icon and no profile tag, while other rows
		 * fetch the user's icon through the subclass and tag the icon and name with the profile
		 * URL.
		 */
		private void build( LifestreamActivity activity, View v )
		{
			Holder holder = (Holder) v.getTag();

			holder.mLifestreamActivity = activity;

			if( activity != null && activity.getType() != null && activity.getType().equals( "gtalk_invite" ) )
			{
				if( activity.getUser() != null )
				{
					holder.mName.setText( activity.getUser().getDisplayName() );
				}

				holder.mIcon.setImageResource( R.drawable.placeholderbuddy );

				Utils.setText( activity.getTitle(), holder.mTitle, null );
				Utils.setText( activity.getBody(), holder.mBody, null );

				String ts = TimestampManager.getRelativeTimestamp( activity.getTimestamp() );
				holder.mTimestamp.setText( ts );
			}
			else
			{
				LifestreamUser user = activity.getUser();

				if( user != null )
				{
					String displayName = user.getDisplayName();
					fetchBuddyIcon( user, v );

					holder.mName.setText( displayName );
				}

				String profileUrl = user != null ? user.getProfileUrl() : null;

				holder.mIcon.setTag( profileUrl );
				holder.mIcon.setOnClickListener( mFollowDisplayName );
				holder.mName.setTag( profileUrl );

				Utils.setText( activity.getTitle(), holder.mTitle, null );

				Utils.setText( activity.getBody(), holder.mBody, null );

				String ts = TimestampManager.getRelativeTimestamp( activity.getTimestamp() );
				holder.mTimestamp.setText( ts );
			}
		}

		/**
		 * Row view cache; mLifestreamActivity is what the notification click listener acts on.
		 */
		public class Holder
		{
			public ImageView mIcon;
			public TextView mName;
			public TextView mTitle;
			public TextView mBody;
			public TextView mTimestamp;
			public LifestreamActivity mLifestreamActivity;
		}
	}

	/**
	 * Subclass loads the user's icon into the given row view.
	 */
	protected abstract void fetchBuddyIcon( LifestreamUser user, View v );

	/**
	 * Called after an invite notification has been stored as the current invite.
	 */
	protected abstract void onBuddyAddedNotificationItemClick();

	protected abstract void setupUIExtended();

	/**
	 * Must return a new Intent on each call; showActivityDetails adds its extras to it.
	 */
	protected abstract Intent getDetailsActivityIntent();

	public void setDialogListener( OnDialogListener dialogListener )
	{
		mDialogListener = dialogListener;
	}

	/**
	 * Handles the single-activity fetch: it always dismisses dialog 3, shows the details only when
	 * the returned activity has the requested id, and asks for dialog 4 on failure.
	 */
	private class LifestreamGetActivityListener implements LifestreamGetActivity.OnResultListener
	{
		private String mActivityId;

		public LifestreamGetActivityListener( String activityId )
		{
			mActivityId = activityId;
		}

		@Override
		public void onResult( LifestreamGetActivity.Result result )
		{
			if( mDialogListener != null )
				mDialogListener.onDismissDialog( 3 );

			if( result.succeeded() )
			{
				// Show the activity only if its ID is still the one that was requested.

				LifestreamActivity activity = result.getLifestreamActivity();

				if( activity != null && !StringUtils.isNullOrEmpty( mActivityId ) && mActivityId.equals( activity.getId() ) )
				{
					mLifestreamManager.addTempActivity( activity );

					showActivityDetails( activity, true );
				}
			}
			else
			{
				if( mDialogListener != null )
					mDialogListener.onShowDialog( 4 );
			}
		}
	}

	/**
	 * Asks the dialog listener to show dialog 3 while the fetch runs, then keeps the transaction
	 * so it can be cancelled.
	 */
	private void fetchAndShowActivity( String activityId )
	{
		if( mDialogListener != null )
			mDialogListener.onShowDialog( 3 );

		mLifestreamGetActivityTransaction = mLifestreamManager.getLifestreamActivity( activityId, new LifestreamGetActivityListener( activityId ) );
	}

	/**
	 * Cancels the pending fetch, if any, and forgets it, so a second call does nothing.
	 */
	public void cancelFetchAndShowActivity()
	{
		if( mLifestreamGetActivityTransaction != null )
		{
			mLifestreamGetActivityTransaction.cancel();
			mLifestreamGetActivityTransaction = null;
		}
	}

	/**
	 * A non-zero filter index always gives the filter message; otherwise the text depends on the
	 * list type, and the activity and location types use the general message. The progress bar is
	 * hidden so only the text shows.
	 */
	protected void showNoActivitiesUI()
	{
		Resources res = Globals.sRes;
		String textToShow;

		if( mFilterIndex != 0 )
		{
			textToShow = res.getString( R.string.no_activities_due_to_filter );
		}
		else
		{
			switch(mListType)
			{
				case LIFESTREAM_LIST_TYPE_NOTIFICATIONS:
					textToShow = res.getString( R.string.no_notifications );
					break;

				case LIFESTREAM_LIST_TYPE_TOPIC:
					textToShow = res.getString( R.string.search_no_results );
					break;

				case LIFESTREAM_LIST_TYPE_UPDATES:
					textToShow = res.getString( R.string.no_updates );
					break;

				case LIFESTREAM_LIST_TYPE_USER:
					textToShow = res.getString( R.string.person_no_activities );
					break;

				default:
					textToShow = res.getString( R.string.no_activities );
					break;
			}
		}

		mProgressBar.setVisibility( View.GONE );
		mMissingActivityView.setVisibility( View.VISIBLE );

		mMissingActivityText.setText(textToShow);
	}

	/**
	 * Unregisters the event listener so this list stops receiving results after it is destroyed.
	 */
	public void onDestroy()
	{
		if( mLifestreamDisplay != null )
			mLifestreamDisplay.onDestroy();

		if( mLifestreamEventListener != null )
			mEventManager.removeEventListener( mLifestreamEventListener );
	}

	public View getView()
	{
		return mParentView;
	}

	public View getListView()
	{
		return mListView;
	}

	/**
	 * Always 0 unless the list was built with announceUnreadCounts.
	 */
	public int getUnreadCount()
	{
		int unreadCount = 0;

		if( mAnnounceUnreadCounts )
			unreadCount = mLifestreamDisplay.getUnreadCount();

		return unreadCount;
	}

	/**
	 * Any value below 0 turns the cap off; 0 leaves the list with no rows.
	 */
	public void setMaxActivitiesToDisplay( int maxActivitiesToDisplay )
	{
		mMaxActivitiesToDisplay = maxActivitiesToDisplay;
	}

	public int getLifestreamListType()
	{
		return mListType;
	}

	public void enableLocationLink()
	{
		mLocationLinkDisabled = false;
	}

	public void disableLocationLink()
	{
		mLocationLinkDisabled = true;
	}

	/**
	 * Replaces the request id that result events must match.
	 */
	public void setRequestId(int requestId)
	{
		mRequestId = requestId;
	}

	public void setIgnoreMyUpdatesActivities( boolean ignore )
	{

		mLifestreamDisplay.setIgnoreMyUpdatesActivities( ignore );
	}
}
