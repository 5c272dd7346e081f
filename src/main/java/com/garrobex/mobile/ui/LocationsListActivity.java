/*
 * Shows a paged list of locations near a latitude and longitude taken from the launching intent,
 * and lets the user filter them with search text, pick one, clear the current pick, or add a new
 * location through a dialog. Picks and clears are stored as the lifestream manager's selected
 * status location, and the activity then finishes with RESULT_OK. Searches and additions go
 * through the lifestream manager, which returns a request id; results come back as events on the
 * session's event manager, and only the event whose id matches mRequestId is acted on. A page is
 * requested from mStartOffset, and the next page is requested when the adapter renders its last
 * row. Loaded rows are kept in Globals across a saved instance state, and footer and near-text
 * state are kept in a State object across configuration changes.
 */
package com.garrobex.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.lifestream.LifestreamFindLocationsResult;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.events.LifestreamFindLocationsEvent;
import com.garrobex.mobile.events.LifestreamLocationEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LocationsListActivity extends MetricsActivity {

	/**
	 * Dialog ids handed to showDialog; each one must stay distinct, because onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	public static final int ERROR_DIALOG = 100;
	public static final int ADD_LOCATION_DIALOG = 110;

	private static final int DIALOG_LOCATION_OUTSIDE_REGION = 120;

	/**
	 * FILTER_TEXT, IS_MORE and IS_LOADING are keys in the saved-state bundle; LATITUDE and
	 * LONGITUDE are read from the launching intent's extras.
	 */
	public static final String FILTER_TEXT_PARAM = "filter_text";
	public static final String LATITUDE_PARAM = "lat";
	public static final String LONGITUDE_PARAM = "lon";
	public static final String IS_MORE_PARAM = "is_more";
	private static final String IS_LOADING_PARAM = "is_loading";

	private Button mSearchButton;

	private Geocoder mGeocoder;
	private Address mCurrentAddress;
	private LifestreamLocation mReverseGeo;
	private LifestreamManagerBase mLifestreamManager;
	/**
	 * Id of the single request whose result is awaited. Find and add requests share it, so
	 * starting either one replaces the id that incoming events are matched against.
	 */
	private int mRequestId;
	private boolean mIsConnected;
	/**
	 * mIsLoading blocks a second page request while one is pending; mIsMore holds the last
	 * result's flag for whether more pages exist.
	 */
	private boolean mIsLoading;
	private boolean mIsMore;
	/**
	 * Stays NaN unless the intent carries extras; with extras present but a key absent, getDouble
	 * gives 0.0.
	 */
	private double mLat = Double.NaN;
	private double mLon = Double.NaN;
	private String mFilterText;
	/**
	 * Count of rows already loaded, used as the offset of the next page; for example, after a
	 * first page of 20 rows it is 20.
	 */
	private int mStartOffset;
	private Session mSession;
	private EventManager mEventManager;
	private EventListener<LifestreamFindLocationsEvent> mLifestreamFindLocationsEventListener;
	private EventListener<LifestreamLocationEvent> mLifestreamLocationEventListener;
	private EventListener<NetworkEvent> mNetworkEventListener;
	private EventListener<SessionEvent> mSessionEventListener;
	private String mErrorString;
	private EnhancedListView mListLocations;
	private EditText mSearchText;
	private TextView mErrorText;
	private EditText mLocationName;
	private EditText mLocationStreet;
	private EditText mLocationCity;
	private EditText mLocationState;
	private EditText mLocationZip;
	private EditText mLocationPhone;
	private TextView mNearText;
	private boolean mIsOkEnabled;
	/**
	 * Set only in onSaveInstanceState, and read in onDestroy to decide whether the cached rows in
	 * Globals are kept.
	 */
	private boolean bStateIsSaved;
	private AlertDialog mAddLocationDialog;
	private Button mOkButton;
	private LinearLayout mAddNewLocationFooter;
	private LocationsListAdapter mLocationsListAdapter;
	private TextView mHeaderView;
	LayoutInflater mInflater;
	/**
	 * Survives configuration changes through onRetainNonConfigurationInstance; it records whether
	 * the add-location footer is shown and the near text.
	 */
	private State mState = new State();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no session the activity ends at once, before any manager or listener is set up.
		mSession = Globals.getSession();
		if (mSession == null) {
			finish();
			return;
		} else if (!mSession.isEstablished())
			finish();

		// The cast requires Globals.getSession2() to be a Session2Base.
		mLifestreamManager = ((Session2Base) Globals.getSession2()).getLifestreamManagerBase();
		mEventManager = mSession.getEventManager();

		mGeocoder = new Geocoder(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mLat = extras.getDouble(LATITUDE_PARAM);
			mLon = extras.getDouble(LONGITUDE_PARAM);

			mStartOffset = 0;
		}

		setContentView(R.layout.lifestream_locations);

		mInflater = LayoutInflater.from(this);

		// The list view is built in code and placed into location_list_layout further down, once
		// its headers are attached.
		mListLocations = new EnhancedListView(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		mListLocations.setLayoutParams(lp);

		mHeaderView = (TextView) mInflater.inflate(R.layout.matching_locations, null);
		// Headers are added before the adapter is set, as ListView on older platforms requires.
		mListLocations.addHeaderView(mHeaderView);

		LifestreamLocation location = mLifestreamManager.getSelectedStatusLocation();
		if (location != null) {
			// The clear row appears only when a selected location with a non-empty name exists.
			// Its click stores null and returns RESULT_OK.
			if (!StringUtils.isNullOrEmpty(location.getName())) {
				TextView clearLocationView = (TextView) mInflater.inflate(R.layout.clear_set_location, null);
				mListLocations.addHeaderView(clearLocationView);
				clearLocationView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mLifestreamManager.setSelectedStatusLocation(null);
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}

		// Inflated once and then added or removed only through addAddNewLocationFooter and
		// removeAddNewLocationFooter, so mState.addNewLocationIsShown stays in step with the list.
		mAddNewLocationFooter = (LinearLayout) mInflater.inflate(R.layout.add_new_location, null);
		mAddNewLocationFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ADD_LOCATION_DIALOG);
			}
		});

		LinearLayout ll = (LinearLayout) findViewById(R.id.location_list_layout);
		ll.addView(mListLocations);

		mNearText = (TextView) findViewById(R.id.near_text);
		Object state = getLastNonConfigurationInstance();
		// A retained State means a configuration change, so the previous near text and footer
		// visibility are restored instead of waiting for a new result.
		if (state != null) {
			mState = (State) state;
			mNearText.setText(mState.currentAddressText);
			if (mState.addNewLocationIsShown)
				addAddNewLocationFooter();

		}

		mListLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				LifestreamLocation location = null;

				// The location is read from the row's ViewWrapper tag instead of from position, so
				// the header rows do not shift the index. A header row has no such tag, and
				// clicking it stores null as the selection.
				ViewWrapper wrapper = (ViewWrapper) view.getTag();
				if (wrapper != null)
					location = wrapper.location;

				mLifestreamManager.setSelectedStatusLocation(location);
				setResult(RESULT_OK);
				finish();
			}
		});

		mLocationsListAdapter = new LocationsListAdapter(this);
		mListLocations.setAdapter(mLocationsListAdapter);
		// The progress footer starts hidden and is shown only while a find request is pending.
		mListLocations.showProgressFooter(false);

		mLocationsListAdapter.setOnScrollToBottomListener(new LocationsListAdapter.OnScrollToBottomListener() {
			@Override
			public void onScrollToBottom(int position) {
				// The next page is requested only when no request is pending, the last result
				// reported more pages, and the network is connected. It uses the current filter
				// and the offset built up by bind.
				if (!mIsLoading) {
					if (mIsMore && mIsConnected) {
						mIsLoading = true;
						mListLocations.showProgressFooter(true);
						mRequestId = mLifestreamManager.findLocations(mFilterText, mLat, mLon, mStartOffset);
					}
				}
			}
		});

		/*
		 * Create event listener
		 */
		mLifestreamFindLocationsEventListener = new EventListener<LifestreamFindLocationsEvent>() {
			public boolean onEvent(LifestreamFindLocationsEvent event) {

				// Results whose id differs from mRequestId are dropped, so a result from an
				// earlier search cannot be mixed into the rows of a newer one.
				if (event.getType().equals("findLocationsResult")) {
					if (event.getRequestId() == mRequestId)
						onFindLocationsResult(event);
				}

				return false;
			}
		};

		/*
		 * Register event listener
		 */
		mEventManager.addEventListener(mLifestreamFindLocationsEventListener);

		/*
		 * Create event listener
		 */
		mLifestreamLocationEventListener = new EventListener<LifestreamLocationEvent>() {
			public boolean onEvent(LifestreamLocationEvent event) {

				// An add result is handled only when it answers the addLocation call whose id is
				// in mRequestId.
				if (event.getType().equals("addLocationResult")) {
					if (event.getRequestId() == mRequestId)
						onAddLocationResult(event);
				}

				return false;
			}
		};

		/*
		 * Register event listener
		 */
		mEventManager.addEventListener(mLifestreamLocationEventListener);

		// When restoring, the cached rows and paging flag are reused, and a request is issued only
		// if one was in flight.
		// Otherwise the first page is requested after the listeners above are registered, so its
		// result has a listener to go to.
		if (savedInstanceState != null) {
			// Restored rows come from the Globals cache instead of the bundle. The offset is set
			// to their count so that paging continues after them; for example, 35 cached rows make
			// the next request start at 35.
			mFilterText = savedInstanceState.getString(FILTER_TEXT_PARAM);
			mIsMore = savedInstanceState.getBoolean(IS_MORE_PARAM);
			List<LifestreamLocation> locationsList = Globals.getLocationsList();
			if (locationsList != null) {
				mLocationsListAdapter.addAll(locationsList);
				mStartOffset = locationsList.size();
			}
			if (savedInstanceState.getBoolean(IS_LOADING_PARAM)) {
				mListLocations.showProgressFooter(true);
				mIsLoading = true;
				mRequestId = mLifestreamManager.findLocations(mFilterText, mLat, mLon, mStartOffset);
			}
		} else {

			mListLocations.showProgressFooter(true);
			mIsLoading = true;
			// First load with no saved state: mFilterText is still null here and the offset is 0.
			mRequestId = mLifestreamManager.findLocations(mFilterText, mLat, mLon, mStartOffset);
		}

		mSearchButton = (Button) findViewById(R.id.btn_location_search);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

		mSearchText = (EditText) findViewById(R.id.location_search_text);
		mSearchText.setText(mFilterText);
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The search button is rechecked after every edit, so it follows whether the text
				// is blank.
				setSearchButtonState();
			}
		});

		mSearchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A key-up of Enter, or of the other listed key code, runs the search only if the
				// button is enabled. Returning false lets the key still reach the EditText.
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == 23))
					if (mSearchButton.isEnabled()) {
						performSearch();
					}
				return false;
			}
		});

		// mIsConnected is still false at this point, so this call changes nothing; the real state
		// is set by updateUIViaNetworkStatus at the end of onCreate.
		setSearchButtonState();

		/*
		 * Create event listener
		 */
		mNetworkEventListener = new EventListener<NetworkEvent>() {
			public boolean onEvent(NetworkEvent event) {
				updateUIViaNetworkStatus();
				return false;
			}
		};

		/*
		 * Register event listener
		 */
		mEventManager.addEventListener(mNetworkEventListener);

		/*
		 * Create event listener
		 */
		mSessionEventListener = new EventListener<SessionEvent>() {
			public boolean onEvent(SessionEvent event) {
				// Only "stateChanged" session events trigger a recheck of the network state.
				if (event.getType().equals("stateChanged"))
					updateUIViaNetworkStatus();
				return false;
			}
		};
		/*
		 * Register event listener
		 */
		mEventManager.addEventListener(mSessionEventListener);
		// Runs after every view and listener exists, setting mIsConnected and both buttons for the
		// first time.
		updateUIViaNetworkStatus();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The near text is read at retain time because it comes from results and cannot be rebuilt
		// from the bundle.
		mState.currentAddressText = mNearText.getText().toString();
		return mState;
	}

	private void addAddNewLocationFooter() {
		// The footer is added as not selectable, so list item clicks skip it; its own click
		// listener opens the add dialog instead.
		mListLocations.addFooterView(mAddNewLocationFooter, null, false);
		mState.addNewLocationIsShown = true;
	}

	private void removeAddNewLocationFooter() {
		mListLocations.removeFooterView(mAddNewLocationFooter);
		mState.addNewLocationIsShown = false;
	}

	private void updateUIViaNetworkStatus() {
		// While disconnected, both buttons are forced off whatever text has been entered; once
		// connected, each follows its own field.
		mIsConnected = mSession.updateNetworkStatusIndicator(this);
		if (mIsConnected) {
			setSearchButtonState();
			updateOkButton();
		} else {
			setSearchStateButton(false);
			updateOkButton(false);
		}
	}

	private void setSearchButtonState() {
		// Does nothing while disconnected, leaving the button as updateUIViaNetworkStatus set it.
		if (mIsConnected) {
			String searchText = mSearchText.getText().toString();
			if (searchText.trim().length() > 0)
				setSearchStateButton(true);
			else
				setSearchStateButton(false);
		}
	}

	private void setSearchStateButton(boolean enabled) {
		mSearchButton.setEnabled(enabled);
		// Focusability is toggled along with enabled, so a disabled button is skipped by keyboard
		// focus.
		mSearchButton.setFocusable(enabled);
	}

	private void performSearch() {
		// The filter is stored untrimmed; only the button's enabled check looks at trimmed text.
		mFilterText = mSearchText.getText().toString();
		reloadLocations();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(FILTER_TEXT_PARAM, mFilterText);
		outState.putBoolean(IS_MORE_PARAM, mIsMore);
		// The loading flag is saved so that the restored activity reissues a request that was in
		// flight.
		outState.putBoolean(IS_LOADING_PARAM, mIsLoading);
		/*
		 * cache the list of locations found so far.
		 */
		Globals.setLocationsList(mLocationsListAdapter.getLocations());
		// Marks the rows cached just above as wanted, so onDestroy leaves them in Globals.
		bStateIsSaved = true;

		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

		case ERROR_DIALOG:
			// The error dialog is created once; mErrorText is kept so that onPrepareDialog can set
			// the message on each showing.
			View layout = mInflater.inflate(R.layout.error, null);
			mErrorText = (TextView) layout.findViewById(R.id.error_text);

			AlertDialog dlg = new AlertDialog.Builder(LocationsListActivity.this).setTitle(R.string.error)
					.setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			dialog = dlg;
			break;

		case ADD_LOCATION_DIALOG:
			View addLocationlayout = mInflater.inflate(R.layout.add_location_dialog, null);
			mLocationName = (EditText) addLocationlayout.findViewById(R.id.location_name);
			mLocationStreet = (EditText) addLocationlayout.findViewById(R.id.location_street);
			mLocationCity = (EditText) addLocationlayout.findViewById(R.id.location_city);
			mLocationState = (EditText) addLocationlayout.findViewById(R.id.location_state);
			mLocationZip = (EditText) addLocationlayout.findViewById(R.id.location_zip);
			mLocationPhone = (EditText) addLocationlayout.findViewById(R.id.location_phone);

			// On OK, a LifestreamLocation is built at mLat/mLon with the trimmed name. Street,
			// city, state, zip and phone are set only when non-blank after trimming, and the phone
			// goes through StringUtils.stripNonDigits first.
			mAddLocationDialog = new AlertDialog.Builder(LocationsListActivity.this).setTitle(R.string.add_location)
					.setView(addLocationlayout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							String name = mLocationName.getText().toString().trim();
							LifestreamLocation lifestreamLocation = new LifestreamLocation(Double.valueOf(mLat),
									Double.valueOf(mLon), name);

							String street = mLocationStreet.getText().toString().trim();
							if (street.length() > 0)
								lifestreamLocation.setAddress(street);

							String city = mLocationCity.getText().toString().trim();
							if (city.length() > 0)
								lifestreamLocation.setCity(city);

							String state = mLocationState.getText().toString().trim();
							if (state.length() > 0)
								lifestreamLocation.setState(state);

							String zip = mLocationZip.getText().toString().trim();
							if (zip.length() > 0)
								lifestreamLocation.setZip(zip);

							String phone = mLocationPhone.getText().toString().trim();
							if (phone.length() > 0) {
								phone = StringUtils.stripNonDigits(phone);
								lifestreamLocation.setPhone(phone);
							}

							// The returned id is stored so that onAddLocationResult can match the
							// result of this request.
							mRequestId = mLifestreamManager.addLocation(lifestreamLocation);
						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			dialog = mAddLocationDialog;
			break;
		case DIALOG_LOCATION_OUTSIDE_REGION:
			// Confirming this dialog closes the whole activity, not just the dialog.
			dialog = new AlertDialog.Builder(LocationsListActivity.this).setMessage(R.string.region_not_supported)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case ERROR_DIALOG:
			// Set on every showing, because the same dialog instance is reused with whatever
			// mErrorString holds now.
			mErrorText.setText(mErrorString);
			break;
		case ADD_LOCATION_DIALOG:

			// The cached dialog keeps earlier input, so every field is cleared here, and city,
			// state and zip are prefilled from the last reverse-geocode result when it has them.
			mLocationName.requestFocus();
			mLocationName.setText("");
			mLocationStreet.setText("");
			mLocationCity.setText("");
			mLocationState.setText("");
			mLocationZip.setText("");
			mLocationPhone.setText("");

			if (mReverseGeo != null) {
				String city = mReverseGeo.getCity();
				if (!StringUtils.isNullOrEmpty(city))
					mLocationCity.setText(city);

				String state = mReverseGeo.getState();
				if (!StringUtils.isNullOrEmpty(state))
					mLocationState.setText(state);

				String zip = mReverseGeo.getZip();
				if (!StringUtils.isNullOrEmpty(zip))
					mLocationZip.setText(zip);
			}

			mOkButton = mAddLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// OK starts disabled and is enabled by the name watcher only when the name has
			// non-blank text and the network is connected.
			mIsOkEnabled = false;
			mOkButton.setEnabled(mIsOkEnabled);

			mLocationName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (mIsConnected)
						updateOkButton();
					else
						updateOkButton(false);
				}
			});

			break;
		}
	}

	private void updateOkButton() {
		// Does nothing until the add dialog has been prepared, since mOkButton is null before
		// that; it enables OK only for a non-blank name.
		if (mOkButton != null) {
			String name = mLocationName.getText().toString();
			if (name.trim().length() > 0)
				updateOkButton(true);
			else
				updateOkButton(false);
		}
	}

	private void updateOkButton(boolean enabled) {
		// mIsOkEnabled remembers the last applied state, so repeated calls with the same value
		// skip setEnabled.
		if (mOkButton != null && enabled != mIsOkEnabled) {
			mIsOkEnabled = enabled;
			mOkButton.setEnabled(enabled);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mEventManager is null when onCreate returned early for lack of a session, and then no
		// listeners were registered.
		if (mEventManager != null) {
			mEventManager.removeEventListener(mLifestreamFindLocationsEventListener);
			mEventManager.removeEventListener(mLifestreamLocationEventListener);
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mSessionEventListener);
		}

		// don't cache, if this screen was finished by the user, e.g. pressed back
		if (!bStateIsSaved) {
			Globals.setLocationsList(null);
		}
	}

	private void onFindLocationsResult(LifestreamFindLocationsEvent event) {
		// The progress footer and loading flag are cleared before the id check, so paging can
		// resume once any find result arrives.
		mListLocations.showProgressFooter(false);
		mIsLoading = false;
		if (event != null && event.getRequestId() == mRequestId) {
			bind(event);
			// Resetting the id to 0 keeps a repeated event with the same id from being bound
			// twice.
			mRequestId = 0;
		}
	}

	private void onAddLocationResult(LifestreamLocationEvent event) {
		if (event != null && event.getRequestId() == mRequestId) {

			// A status other than 200 shows the server's status text inside the
			// error_adding_location string; the list is reloaded either way.
			if (event.getStatusCode() != 200) {
				String error = Globals.sRes.getString(R.string.error_adding_location);
				error = MessageFormat.format(error, event.getStatusText());
				showErrorDialog(error);
			}

			reloadLocations();
		}
	}

	/**
	 * Starts a new search from scratch: the paging state is reset, the not-found message and add
	 * footer are removed, the rows are cleared, and the first page is requested at offset 0.
	 */
	private void reloadLocations() {
		mStartOffset = 0;
		mIsMore = false;
		mListLocations.showNotFound(false);
		removeAddNewLocationFooter();

		mListLocations.showProgressFooter(true);
		mLocationsListAdapter.clear();
		mIsLoading = true;
		mRequestId = mLifestreamManager.findLocations(mFilterText, mLat, mLon, mStartOffset);
	}

	private void showErrorDialog(String error) {
		mErrorString = error;
		showDialog(ERROR_DIALOG);
	}

	private void bind(LifestreamFindLocationsEvent event) {

		// On an error the rows are emptied, the error's message is shown as the not-found text,
		// and adding a location is offered.
		if (event.getError() != null) {
			mLocationsListAdapter.clear();
			String msg = event.getError().getMessage();
			mListLocations.showNotFound(true, msg);
			addAddNewLocationFooter();
		} else {

			boolean bDisplayLocations = true;

			LifestreamFindLocationsResult result = event.getLifestreamFindLocationsResult();
			if (result != null && result.getLocations() != null) {

				mReverseGeo = result.getReverseGeo();
				if (mReverseGeo != null) {
					// A reverse-geocode country other than "us" (ignoring case) opens the region
					// dialog, and this page of rows is not shown; getCountry must not return null
					// here.
					if (!mReverseGeo.getCountry().equalsIgnoreCase("us")) {
						bDisplayLocations = false;
						showDialog(DIALOG_LOCATION_OUTSIDE_REGION);
					} else {
						// The near text is built from the non-empty parts. For example, address "1
						// Main St", city "Springfield", an empty state and zip "12345" give the
						// near string, two spaces, then "1 Main St, Springfield, 12345".
						StringBuilder sb = new StringBuilder();
						sb.append(Globals.sRes.getString(R.string.near) + "  ");
						String address = mReverseGeo.getAddress();
						if (!StringUtils.isNullOrEmpty(address)) {
							sb.append(address);
							sb.append(", ");
						}
						String city = mReverseGeo.getCity();
						if (!StringUtils.isNullOrEmpty(city)) {
							sb.append(city);
							sb.append(", ");
						}
						String state = mReverseGeo.getState();
						if (!StringUtils.isNullOrEmpty(state)) {
							sb.append(state);
							sb.append(", ");
						}
						String zip = mReverseGeo.getZip();
						if (!StringUtils.isNullOrEmpty(zip))
							sb.append(zip);

						mNearText.setText(sb);
					}
				} else { // Fall back to Geocoder
					setNearTextFromGeocoder();
				}

				if (bDisplayLocations) {
					// For example, an offset of 20 plus a page of 15 rows gives 35 for the next
					// request. When no more pages remain, the add footer is shown after the last
					// row.
					mIsMore = result.isMore();
					mStartOffset += result.getLocations().size();
					mLocationsListAdapter.addAll(result.getLocations());

					if (!mIsMore)
						addAddNewLocationFooter();
				}

			} else {
				// A result without a locations list still gets a near text from the Geocoder and
				// offers adding a location.
				setNearTextFromGeocoder();
				addAddNewLocationFooter();
			}

		}
	}

	private void setNearTextFromGeocoder() {
		try {
			// Asks the platform Geocoder for at most one address at mLat/mLon. If it throws, the
			// exception is logged and the near text is left unchanged; an empty list also leaves
			// it unchanged.
			List<Address> addresses = mGeocoder.getFromLocation(mLat, mLon, 1);
			if (addresses.size() > 0) {
				mCurrentAddress = addresses.get(0);

				StringBuilder sb = new StringBuilder();
				sb.append(Globals.sRes.getString(R.string.near) + "  ");
				String address = mCurrentAddress.getAddressLine(0);
				if (!StringUtils.isNullOrEmpty(address)) {
					sb.append(address);
					sb.append(", ");
				}
				String city = mCurrentAddress.getLocality();
				if (!StringUtils.isNullOrEmpty(city)) {
					sb.append(city);
					sb.append(", ");
				}
				String state = mCurrentAddress.getAdminArea();
				if (!StringUtils.isNullOrEmpty(state)) {
					sb.append(state);
					sb.append(", ");
				}
				String zip = mCurrentAddress.getPostalCode();
				if (!StringUtils.isNullOrEmpty(zip))
					sb.append(zip);

				mNearText.setText(sb);
			}
		} catch (Exception e) {
			Log.e("libLifestream", e.toString());
		}
	}

	/**
	 * Holder kept as each row's tag. It looks up the label views once per row and carries the
	 * row's location for the click handler; the sublabel is made visible the first time it is
	 * fetched.
	 */
	private static class ViewWrapper {
		View base;
		TextView label = null;
		TextView sublabel = null;
		LifestreamLocation location;

		ViewWrapper(View base) {
			this.base = base;
		}

		TextView getLabel() {
			if (label == null)
				label = (TextView) base.findViewById(R.id.row_text);
			return label;
		}

		TextView getSubLabel() {
			if (sublabel == null) {
				sublabel = (TextView) base.findViewById(R.id.row_subtext_left);
				sublabel.setVisibility(View.VISIBLE);
			}
			return sublabel;
		}

	}

	/**
	 * Adapter over mLocationsList. Rendering the last row calls the scroll-to-bottom listener,
	 * which is how the activity knows to load the next page.
	 */
	private static class LocationsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<LifestreamLocation> mLocationsList = new ArrayList<LifestreamLocation>();
		private List<LifestreamLocation> mFilteredLocationsList = new ArrayList<LifestreamLocation>();
		private OnScrollToBottomListener mScrollToBottomListener;

		public interface OnScrollToBottomListener {
			void onScrollToBottom(int position);
		}

		public void setOnScrollToBottomListener(OnScrollToBottomListener scrollToBottomListener) {
			mScrollToBottomListener = scrollToBottomListener;
		}

		public LocationsListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public List<LifestreamLocation> getLocations() {
			return mLocationsList;
		}

		/**
		 * A null collection is ignored and returns false; otherwise the rows are appended and the
		 * list is told to redraw.
		 */
		public boolean addAll(Collection<? extends LifestreamLocation> collection) {
			boolean res = false;
			if (collection != null) {
				res = mLocationsList.addAll(collection);
				notifyDataSetChanged();
			}

			return res;
		}

		public void clear() {
			mLocationsList.clear();
			mFilteredLocationsList.clear();
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return mLocationsList == null ? 0 : mLocationsList.size();
		}

		@Override
		public Object getItem(int position) {
			Object res = null;
			// Positions outside the list give null, which getView then treats as a row with no
			// location.
			if (mLocationsList != null && (position >= 0 && position < mLocationsList.size())) {
				res = mLocationsList.get(position);
			}
			return res;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is cleared and refilled.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewWrapper tag; a new row is inflated and tagged
			// once.
			View row = convertView;
			ViewWrapper wrapper = null;

			// check to see if the row already exists
			if (row == null) {
				row = mInflater.inflate(R.layout.custom_list_row, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			LifestreamLocation location = (LifestreamLocation) getItem(position);
			// Set even when null, so a recycled row never keeps the location of the row it showed
			// before.
			wrapper.location = location;

			// populate the text
			if (location != null) {
				String text = StringUtils.nonNullString(location.getName());
				wrapper.getLabel().setText(text);

				// The subtitle joins the non-empty address, city, state and zip with ". "; for
				// example "1 Main St. Springfield. 12345".
				StringBuffer sb = new StringBuffer();
				if (!StringUtils.isNullOrEmpty(location.getAddress())) {
					sb.append(location.getAddress());
					sb.append(". ");
				}
				if (!StringUtils.isNullOrEmpty(location.getCity())) {
					sb.append(location.getCity());
					sb.append(". ");
				}
				if (!StringUtils.isNullOrEmpty(location.getState())) {
					sb.append(location.getState());
					sb.append(". ");
				}
				if (!StringUtils.isNullOrEmpty(location.getZip())) {
					sb.append(location.getZip());
				}

				wrapper.getSubLabel().setText(sb.toString());
			}

			// Fires every time the last row is bound, including redraws; the activity's
			// mIsLoading, mIsMore and mIsConnected checks decide whether a request is actually
			// made.
			if (position == mLocationsList.size() - 1 && mScrollToBottomListener != null) {
				mScrollToBottomListener.onScrollToBottom(position);
			}

			return row;
		}
	}

	/**
	 * Passed whole through onRetainNonConfigurationInstance. The fields are public so the activity
	 * can read and write them directly.
	 */
	private static class State {
		public boolean addNewLocationIsShown;
		public String currentAddressText;
	}

}
