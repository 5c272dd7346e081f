/*
 * Shows one location's lifestream, with a header of visit counts, description, address,
 * top-visitor stats and a map icon, and lets the user filter the stream through a dialog. onCreate
 * reads the location fields from intent extras, builds the list around an inflated header view,
 * and registers three event listeners on the session's event manager; onDestroy removes them.
 * Header stats are filled only when a lifestream event returns a location whose id matches
 * mLocationId. The filter index lives in the list itself: the dialog copies it in on prepare,
 * writes it back on OK, and onSaveInstanceState carries it across re-creation.
 */
package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.data.lifestream.LifestreamLocationStats;
import com.garrobex.mobile.data.lifestream.LifestreamUserLocationStat;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.ui.MetricsActivity;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.util.List;

public class LocationLifestreamActivity extends MetricsActivity {

	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog to build and
	 * refresh the filter chooser.
	 */
	private static final int FILTER_DIALOG = 100;

	/**
	 * Intent extra keys the caller sets; every value is read with getString, so counts arrive as
	 * text.
	 */
	public static final String LOCATION_ID_PARAM = "locationId";
	public static final String LOCATION_VISIT_COUNT = "locationVisitCount";
	public static final String LOCATION_VISITOR_COUNT = "locationVisitorCount";
	public static final String LOCATION_NAME = "locationName";
	public static final String LOCATION_DESCRIPTION = "locationDescription";
	public static final String LOCATION_ADDRESS = "locationAddress";
	public static final String LOCATION_BUDDY_NAME = "locationBuddyName";

	/**
	 * Copies of the intent extras; they stay null when the intent has no extras bundle, and the
	 * header then shows empty name and address and hides counts and description.
	 */
	private String mLocationId;
	private String mLocationVisitCount;
	private String mLocationVisitorCount;
	private String mLocationName;
	private String mLocationDesc;
	private String mLocationAddress;

	private Session mSession;
	private EventManager mEventManager;
	private ImagePool mImagePool;

	private LifestreamList mLocationLifestreamList;
	private RelativeLayout mHeaderView;
	private TextView mVisitCount;
	private TextView mVisitorCount;
	private TextView mDescriptionView;
	private TextView mNameView;
	private TextView mAddressView;
	private TextView mFirstVisitorLabelView;
	private TextView mFirstVisitorView;
	private TextView mMostVisitsLabelView;
	private TextView mMostVisitsView;
	private TextView mMostPhotosLabelView;
	private TextView mMostPhotosView;

	/**
	 * Choice pending in the open filter dialog; it reaches the list only when OK is pressed, so
	 * cancelling leaves the filter unchanged.
	 */
	private int mSelectedFilterIndex;
	private AlertDialog mFilterDialog;

	private EventListener<LifestreamEvent> mLifestreamEventListener;
	private EventListener<NetworkEvent> mNetworkEventListener;
	private EventListener<SessionEvent> mSessionEventListener;
	
	private ImageView mLocationIcon;

	/**
	 * Last location bound to the header; the icon click handler reads coordinates from here rather
	 * than from the closure.
	 */
	private LifestreamLocation mLocation;
	/**
	 * Display names shown in the header; each is reset to empty on every bind so a stat missing
	 * from a later event hides its row.
	 */
	private String mFirstVisitor;
	private String mMostVisits;
	private String mMostPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session there is no event manager or image pool, so the activity closes before
		// touching either.
		mSession = Globals.getSession();
		if (mSession == null) {
			this.finish();
			return;
		}
		else if (!mSession.isEstablished()) {
			this.finish();
		}

		mEventManager = mSession.getEventManager();
		mImagePool = mSession.getImagePool();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mLocationId = extras.getString(LOCATION_ID_PARAM);
			mLocationVisitCount = extras.getString(LOCATION_VISIT_COUNT);
			mLocationVisitorCount = extras.getString(LOCATION_VISITOR_COUNT);
			mLocationName = extras.getString(LOCATION_NAME);
			mLocationDesc = extras.getString(LOCATION_DESCRIPTION);
			mLocationAddress = extras.getString(LOCATION_ADDRESS);
		}

		setContentView(R.layout.location_lifestream);

		// Inflated with no parent; it is handed to the list in setupUI, and bindLocationStats
		// later fills its child views.
		mHeaderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.location_lifestream_header, null);

		mLocationLifestreamList = new LifestreamList(mLocationId, 4, false, true);
		// Disable the location link      
		mLocationLifestreamList.disableLocationLink();

		// Re-apply the saved filter to the list
		if (savedInstanceState != null && savedInstanceState.containsKey("lsFilterType")) {
			int selectedFilterIndex = savedInstanceState.getInt("lsFilterType");
			mLocationLifestreamList.setFilter(selectedFilterIndex);
		}

		mLocationLifestreamList.setupUI(this, mHeaderView, null);

		mLifestreamEventListener = new EventListener<LifestreamEvent>() {
			@Override
			public boolean onEvent(LifestreamEvent event) {
				// Only location results are handled, and only the entry whose id equals this
				// screen's id is bound; the loop stops at the first match.
				if (event.getType().equals("getLocationLifestreamResult")) {
					List<LifestreamLocation> locations = event.getLocations();
					for (LifestreamLocation location : locations) {
						if (location != null && !StringUtils.isNullOrEmpty(location.getId()) && location.getId().equals(mLocationId)) {
							bindLocationStats(location);
							break;
						}
					}
				}
				return false;
			}
		};

		mEventManager.addEventListener(mLifestreamEventListener);
		
		// The list's view goes into the lifestream_list container of the activity layout.
		LinearLayout ll = (LinearLayout) findViewById(R.id.lifestream_list);
		ll.addView(mLocationLifestreamList.getView());

		mNetworkEventListener = new EventListener<NetworkEvent>() {
			@Override
			public boolean onEvent(NetworkEvent event) {
				updateUIViaNetworkStatus();
				return false;
			}
		};
		mEventManager.addEventListener(mNetworkEventListener);

		mSessionEventListener = new EventListener<SessionEvent>() {
			@Override
			public boolean onEvent(SessionEvent event) {
				// Only state changes of the session refresh the indicator; other session events
				// are ignored.
				if(event.getType().equals("stateChanged")) {
					updateUIViaNetworkStatus();
				}
				return false;
			}
		};
		mEventManager.addEventListener(mSessionEventListener);

		// Sets the network indicator once at start-up, before any network or session event
		// arrives.
		updateUIViaNetworkStatus();
	}

	/**
	 * Shared by both network and session listeners so the indicator is refreshed the same way
	 * whichever event fires.
	 */
	private void updateUIViaNetworkStatus() {
		mSession.updateNetworkStatusIndicator(this);
	}

	/**
	 * Fills the header from the intent extras and the matched location's stats; it runs on every
	 * matching event, so it overwrites whatever an earlier call showed.
	 */
	private void bindLocationStats(LifestreamLocation location) {
		mLocation = location;
		if (location != null) {
			if(!StringUtils.isNullOrEmpty(mLocationVisitCount)) {
				// The count text chooses the singular or plural string: "1" gives "1 " plus
				// location_visit, "7" gives "7 " plus location_visits.
				int visitCount = Integer.parseInt(mLocationVisitCount);
				String visitCountStr;
				if(visitCount == 1) {
					visitCountStr = mLocationVisitCount + " " + Globals.sRes.getString(R.string.location_visit);
				}
				else {
					visitCountStr = mLocationVisitCount + " " + Globals.sRes.getString(R.string.location_visits);
				}

				mVisitCount = (TextView)findViewById(R.id.visit_count);
				mVisitCount.setText(visitCountStr);
			}

			if(!StringUtils.isNullOrEmpty(mLocationVisitorCount)) {
				String visitorCountStr = "";

				// Same singular and plural choice as the visit count, using the visitor strings.
				int visitorCount = Integer.parseInt(mLocationVisitorCount);
				if(visitorCount == 1) {
					visitorCountStr += mLocationVisitorCount + " " + Globals.sRes.getString(R.string.location_visitor);	
				}
				else {
					visitorCountStr += mLocationVisitorCount + " " + Globals.sRes.getString(R.string.location_visitors);
				}
				
				mVisitorCount = (TextView)findViewById(R.id.visitor_count);
				mVisitorCount.setText(visitorCountStr);
			}


			mDescriptionView = (TextView)mHeaderView.findViewById(R.id.description);
			// The description row is hidden when the extra is null or empty, so the header doesn't
			// show a blank line.
			if(StringUtils.isNullOrEmpty(mLocationDesc)) {
				mDescriptionView.setVisibility(View.GONE);
			}
			else {
				mDescriptionView.setVisibility(View.VISIBLE);
				mDescriptionView.setText(mLocationDesc);
			}
			
			
			mNameView = (TextView)mHeaderView.findViewById(R.id.name);
			mNameView.setText(mLocationName);
			mAddressView = (TextView)mHeaderView.findViewById(R.id.address);
			mAddressView.setText(mLocationAddress);

			// Display location stats
			
			LifestreamLocationStats stats = location.getStats();
			mFirstVisitor = "";
			mMostVisits = "";
			mMostPhotos = "";
			if(stats != null) {
				// First visitor
				if(stats.getUserLocationStat() != null && stats.getUserLocationStat().getUser() != null
						&& stats.getUserLocationStat().getUser().getDisplayName() != null) {
						mFirstVisitor = stats.getUserLocationStat().getUser().getDisplayName();
				}
				
				// Most visits
				List<LifestreamUserLocationStat> topVisitors = stats.getTopVisitors();
				if(topVisitors != null) {
					int mostVisitCount = 0;
					int mostVisitIndex = -1;
					for(int i=0;i<topVisitors.size();i++) {
						if(topVisitors.get(i).getVisitInfo() != null) {
							int visitCount = topVisitors.get(i).getVisitInfo().getVisits();
							if(visitCount > mostVisitCount) {
								mostVisitCount = visitCount;
								mostVisitIndex = i;
							}
						}
					}
					if(mostVisitIndex != -1) {
						mMostVisits = topVisitors.get(mostVisitIndex).getUser().getDisplayName();
					}
				}
				
				// Most photos
				List<LifestreamUserLocationStat> topPhotographers = stats.getTopPhotographers();
				if(topPhotographers != null) {
					int topPhotoCount = 0;
					int topPhotoIndex = -1;
					for(int i=0;i<topPhotographers.size();i++) {
						if(topPhotographers.get(i).getVisitInfo() != null) {
							int visitCount = topPhotographers.get(i).getVisitInfo().getPhotos();
							if(visitCount > topPhotoCount) {
								topPhotoCount = visitCount;
								topPhotoIndex = i;
							}
						}
					}
					if(topPhotoIndex != -1) {
						mMostPhotos = topPhotographers.get(topPhotoIndex).getUser().getDisplayName();
					}
				}
				
				
				
			}
			
			mFirstVisitorLabelView = (TextView)mHeaderView.findViewById(R.id.first_visitor_label);
			mFirstVisitorView = (TextView)mHeaderView.findViewById(R.id.first_visitor);
			// Each stat row hides both its label and value when no name was found, and shows both
			// with the label text set otherwise.
			if(StringUtils.isNullOrEmpty(mFirstVisitor)) {
				mFirstVisitorLabelView.setVisibility(View.GONE);
				mFirstVisitorView.setVisibility(View.GONE);
			}
			else {
				mFirstVisitorLabelView.setVisibility(View.VISIBLE);
				mFirstVisitorView.setVisibility(View.VISIBLE);

				mFirstVisitorLabelView.setText(Globals.sRes.getString(R.string.location_first_visitor));
				mFirstVisitorView.setText(mFirstVisitor);
			}
			
			mMostVisitsLabelView = (TextView)mHeaderView.findViewById(R.id.most_visits_label);
			mMostVisitsView = (TextView)mHeaderView.findViewById(R.id.most_visits);
			if(StringUtils.isNullOrEmpty(mMostVisits)) {
				mMostVisitsLabelView.setVisibility(View.GONE);
				mMostVisitsView.setVisibility(View.GONE);
			}
			else {
				mMostVisitsLabelView.setVisibility(View.VISIBLE);
				mMostVisitsView.setVisibility(View.VISIBLE);

				mMostVisitsLabelView.setText(Globals.sRes.getString(R.string.location_most_visits));
				mMostVisitsView.setText(mMostVisits);
			}
			
			mMostPhotosLabelView = (TextView)mHeaderView.findViewById(R.id.most_photos_label);
			mMostPhotosView = (TextView)mHeaderView.findViewById(R.id.most_photos);
			if(StringUtils.isNullOrEmpty(mMostPhotos)) {
				mMostPhotosLabelView.setVisibility(View.GONE);
				mMostPhotosView.setVisibility(View.GONE);
			}
			else {
				mMostPhotosLabelView.setVisibility(View.VISIBLE);
				mMostPhotosView.setVisibility(View.VISIBLE);

				mMostPhotosLabelView.setText(Globals.sRes.getString(R.string.location_most_photos));
				mMostPhotosView.setText(mMostPhotos);
			}

			// Location icon
			mLocationIcon = (ImageView)mHeaderView.findViewById(R.id.location_icon);
			// The map thumbnail is requested only when both coordinates are numbers; otherwise the
			// icon keeps its layout image.
			if (!Double.isNaN(location.getLat()) && !Double.isNaN(location.getLon())) {
				// A small 90 by 90 image for the header; the pool reports the drawable through the
				// callback, which sets it on the icon.
				String mapquestUrl = Utils.getMapquestUrl(location.getLat(), location.getLon(), 12, 90, 90);
				mImagePool.loadImageFromPool(mapquestUrl, mapquestUrl, null, new ImagePool.ImagePoolCallback() {

					@Override
					public void onImageUpdate(String imageId, Drawable drawable) {
						mLocationIcon.setImageDrawable(drawable);
					}
				});
			}
			// The click listener is set even without coordinates, so the handler repeats the NaN
			// check and does nothing when it fails.
			mLocationIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mLocation != null && !Double.isNaN(mLocation.getLat()) && !Double.isNaN(mLocation.getLon())) {
						// A larger 1300 by 800 map of the same place is opened in the browser.
						String mapquestUrl = Utils.getMapquestUrl(mLocation.getLat(), mLocation.getLon(), 12, 1300, 800);
						Utils.openBrowser(LocationLifestreamActivity.this, mapquestUrl, 0);
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case FILTER_DIALOG:
			// Built with no item checked; onPrepareDialog checks the list's current filter each
			// time the dialog is shown.
			mFilterDialog = new AlertDialog.Builder(this).setTitle(R.string.show).setSingleChoiceItems(R.array.entries_show_lifestream, -1, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSelectedFilterIndex = which;
				}
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mLocationLifestreamList.setFilter(mSelectedFilterIndex);
				}
			}).create();
			dialog = mFilterDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case FILTER_DIALOG:
			resetFilterSelection();
			break;
		}
	}

	private void resetFilterSelection() {
		int currentFilterIndex = mLocationLifestreamList.getFilterIndex();
		mSelectedFilterIndex = currentFilterIndex;
		ListView lv = mFilterDialog.getListView();
		// Checks and scrolls to the current index only when it isn't checked already.
		if (!lv.isItemChecked(currentFilterIndex)) {
			lv.setItemChecked(currentFilterIndex, true);
			lv.setSelection(currentFilterIndex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager is null when onCreate returned before fetching it, so there are no listeners
		// to remove.
		if (mEventManager != null) {
			mEventManager.removeEventListener(mLifestreamEventListener);
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mSessionEventListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tells the list whether the screen is visible; onResume sets it back to true.
		mLocationLifestreamList.setForeground(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocationLifestreamList.setForeground(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lifestream_menu, menu);
		menu.removeItem(R.id.menu_signout);// Section does not show sign-out
		return true;
	}

	/**
	 * Returns true for the four handled items and false for any other, leaving those unconsumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = false;

		if (item.getItemId() == R.id.menu_settings) {
			Intent settingsIntent = new Intent(this, AIMPreferencesActivity.class);
			startActivity(settingsIntent);
			eventConsumed = true;
		} else if (item.getItemId() == R.id.menu_help) {
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			eventConsumed = true;
		} else if (item.getItemId() == R.id.menu_show) {
			showDialog(FILTER_DIALOG);
			eventConsumed = true;
		} 
		else if (item.getItemId() == R.id.menu_signout) {
			MenuHandler.signOut(this);
			eventConsumed = true;
		}

		return eventConsumed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the list's filter index under the key onCreate reads back.
		outState.putInt("lsFilterType", mLocationLifestreamList.getFilterIndex());
		super.onSaveInstanceState(outState);
	}
}
