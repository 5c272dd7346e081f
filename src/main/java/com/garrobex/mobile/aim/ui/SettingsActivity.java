/*
 * Runs the settings screen for the signed-in session. onCreate takes the session's managers from
 * Globals, binds each row of settings_main to a click handler, registers three event listeners,
 * and ends with setFontSizeAndContent, which fills in every row's label, option text and checkbox.
 * Tapping a row flips a field or a Globals flag, saves it through the identity manager, the
 * preference manager, Globals.putPermState or the "wifi_only_pref" shared preferences, and redraws
 * the row. User, member-directory and preference events keep the screen current until onDestroy
 * removes the listeners. The nested TimePickerFragment edits the quiet-hours times.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.MemberDirEvent;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.AIMPreferenceManager;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.net.Monitor;
import com.garrobex.mobile.aim.transactions.SetStatus;
import com.garrobex.mobile.aim.transactions.UploadExpression;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.lifestream.LifestreamUpdateStatusActivity;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.CopyDatabaseToExternalStorage;
import com.garrobex.mobile.core.util.Helper;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Fields hold managers cached from the session, row layouts found once in onCreate, and boolean
 * copies of three host preferences that the checkbox rows read and flip.
 */
public class SettingsActivity extends MetricsActionBarActivity
{
    private IdentityManager mIdentityManager;
    private Session mSession;
    private EventManager mEventManager;

    private LinearLayout mSounds;
    private LinearLayout mLED;
    private LinearLayout mMyName;
    private LinearLayout mSortContactsBy;
    private LinearLayout mShowCustomGroups;
    private LinearLayout mShowOfflineGroup;
    private LinearLayout mGlobalOnTheRecord;
    private LinearLayout mUseLargerFont;
    private LinearLayout mShowSessionNotification;
    private LinearLayout mSendMessageOnEnter;
    private LinearLayout mWifiSettings;
    private View mTwelfthDivider;
    private View mThirteenthDivider;
    private LinearLayout mQuietHours;
    private LinearLayout mQuietHoursFrom;
    private LinearLayout mQuietHoursTo;
    private BuddyListManager mBuddyListManager;
    private User mUser;
    private ImageView mMyBuddyIcon;
    private TextView mStatusText;
    private LinearLayout mPresence;
    private ImageView mImageView;
    /**
     * mShowCustom, mShowOffline and mGlobalOTR mirror the host preferences "showGroups",
     * "showOfflineGrp" and "globalOTR". Each is true only when the stored int is 1.
     * setCheckBoxViewContent reloads them and the click handlers flip them, so a handler must flip
     * the field exactly once per tap.
     */
    private boolean mShowCustom;
    private boolean mShowOffline;
    private boolean mGlobalOTR;
    /**
     * Checkboxes of the Wi-Fi and quiet-hours rows, kept as fields because both the row listener
     * and the checkbox listener read their checked state.
     */
    CheckBox mWifiPrefCheckBox;
    CheckBox mQuietHrPrefCheckBox;
    EventListener<UserEvent> mUserEventListener;
    EventListener<PreferenceEvent> mPreferenceEventListener;
    EventListener<SessionEvent> mSessionEventListener;
    /**
     * Captures the activity instance for anonymous listeners, which cannot use a bare this to mean
     * the activity.
     */
    Activity mActivity = this;
    Button mBtnLogout;
    /**
     * Starts empty, and onCreate appends the current identity's label to it once; each activity
     * instance has its own copy, so the label never accumulates.
     */
    String title ="";
    Toolbar mToolbar;
    AppBarLayout mAppBarLayout;
    SharedPreferences mSharedPreferences ;
    /**
     * Name of the private SharedPreferences file whose only key used here is the "wifi" boolean,
     * read when the Wi-Fi row is drawn and written by enableAimOverWIFI.
     */
    public static final String MyPREFERENCES = "wifi_only_pref" ;
    /**
     * These four codes share one int space for setSettingsContent(int, int). SETTINGS_ON (0) is
     * also the default index that getSoundSetting and getLEDNotificationSetting return, which is
     * the first array entry, the one their dialogs treat as "off".
     */
    private static final int SETTINGS_ON = 0;
    private static final int SETTINGS_OFF = 1;
    private static final int SORT_BY_CONTACTS_NAME_OPTION = 2;
    private static final int SORT_BY_CONTACTS_PRESENCE_OPTION = 3;
    /**
     * Local indices for setPresence that choose an icon only; the strings sent to the server are
     * passed separately in showPresenceDialog.
     */
    private static final int PRESENCE_AVAILABLE = 0;
    private static final int PRESENCE_BUSY = 1;
    private static final int PRESENCE_INVISIBLE = 2;
    /**
     * Row tags that the switches in setSettingsContent, getSettingsLayoutOfIndex and
     * setCheckBoxViewContent dispatch on, so each value must stay distinct. Only 1, 2 and 4 can be
     * resolved to a layout by getSettingsLayoutOfIndex.
     */
    private static final int LAYOUT_SOUNDS = 1;
    private static final int LAYOUT_LED = 2;
    private static final int LAYOUT_CHAT_SERVICES = 3;
    private static final int LAYOUT_SORT_CONTACTS_BY = 4;
    private static final int LAYOUT_BLOCK_LIST = 5;
    private static final int LAYOUT_MY_NAME = 6;
    private static final int LAYOUT_CUSTOM_GROUPS = 7;
    private static final int LAYOUT_OFFLINE_GROUP = 8;
    private static final int LAYOUT_ON_THE_RECORD = 9;
    private static final int LAYOUT_USE_LARGER_FONT = 10;
    private static final int LAYOUT_SHOW_SESSION_NOTIFICATION = 11;
    private static final int LAYOUT_SEND_MESSAGE_ON_ENTER = 12;
    private static final int LAYOUT_WIFI_SETTING = 13;
    private static final int LAYOUT_QUIET_HOURS = 14;
    private static final int LAYOUT_QUIET_HOURS_TIME_PICKER_FROM = 15;
    private static final int LAYOUT_QUIET_HOURS_TIME_PICKER_TO = 16;
    private AIMPreferenceManager mAIMPrefrenceManager;
    /**
     * Picker kinds stored in TimePickerFragment's arguments under "type"; the fragment's field
     * default of 0 matches neither, so until the arguments are read no branch of its switches
     * runs.
     */
    private static final int FROM_QUIET_HOUR_TIME_PICKER=1;
    private static final int TO_QUIET_HOUR_TIME_PICKER=2;

    /**
     * Set to true by updateBuddyIcon when the current identity isAIM and never set back to false
     * here. It gates the buddy-icon tap and the edit-buddy menu item.
     */
    private boolean mSignedInViaAIM = false;

    /**
     * First and last name arrive only through member-directory events. Until then both stay empty,
     * and the my-name row falls back to the user's label.
     */
    private String mLastName = "";
    private String mFirstName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.action_back_icon);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        mBtnLogout = (Button)findViewById(R.id.btn_sign_out);
        // MODE_PRIVATE keeps the Wi-Fi preference file readable only by this app.
        mSharedPreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        // The session from Globals is dereferenced at once, so this screen needs a live session;
        // its event, buddy-list and identity managers are cached for all later handlers.
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
        mBuddyListManager = mSession.getBuddyListManager();
        mIdentityManager = mSession.getIdentityManager();
        // A null identity manager or current identity leaves the toolbar title empty instead of
        // failing.
        IdentityPreference idPref = (mIdentityManager == null ? null : mIdentityManager.getCurrentIdentity());
        if(idPref != null){
            title += idPref.getLabel();
        }
        mToolbar.setTitle( title);
        mToolbar.showOverflowMenu();
        setSupportActionBar(mToolbar);
        TextView tv;
        tv = (TextView) findViewById(R.id.help_terms_of_service);
        // LinkMovementMethod makes the links in the terms and privacy texts respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv = (TextView) findViewById(R.id.help_privacy_policy);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        String versionName;
        try {
            // Looking up this package's own version; if the lookup fails, the "unavailable" string
            // is shown in its place.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = getResources().getString(R.string.unavailable);
        }
        tv = (TextView) findViewById(R.id.help_version);
        tv.setText(getResources().getString(R.string.help_version) + " " + versionName);

        mAIMPrefrenceManager = mSession.getPreferenceManager();
        // Handles two user event types: "myInfoUpdateResult" runs the profile refresh in onMyinfo,
        // and "statusMsgClearResult" empties the status label. Every branch returns false.
        mUserEventListener = new EventListener<UserEvent> ()
        {
            @Override
            public boolean onEvent(UserEvent event) {
                String eventType = event.getType();
                if(eventType.equals("myInfoUpdateResult"))
                {
                    User user = event.getUser();
                    onMyinfo(user);
                }
                else if (eventType.equals("statusMsgClearResult"))
                {
                    if (mStatusText != null)
                    {
                        mStatusText.setText("");
                    }
                }
                return false;
            }
        };
        // On "preferencesUpdated", redraws the three rows backed by host preferences, which also
        // reloads mShowCustom, mShowOffline and mGlobalOTR from the preference manager.
        mPreferenceEventListener = new EventListener<PreferenceEvent> ()
        {
            @Override
            public boolean onEvent(PreferenceEvent event) {
                String eventType = event.getType();
                if(eventType.equals("preferencesUpdated"))
                {
                    setCheckBoxViewContent(mShowCustomGroups, LAYOUT_CUSTOM_GROUPS);
                    setCheckBoxViewContent(mShowOfflineGroup, LAYOUT_OFFLINE_GROUP);
                    setCheckBoxViewContent(mGlobalOnTheRecord, LAYOUT_ON_THE_RECORD);
                }
                return false;
            }
        };

        // mMemberDirListener is a field initializer, so it already exists here. onDestroy removes
        // the same three instances, so these fields must not be reassigned while registered.
        mEventManager.addEventListener(mUserEventListener);
        mEventManager.addEventListener(mMemberDirListener);
        mEventManager.addEventListener(mPreferenceEventListener);
        // May be null if the profile has not arrived yet; onDisplay and onMyinfo fill it in later.
        mUser = mSession.getMyInfo();
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sign-out result code is set before finish so the caller receives it.
                setResult(TabHostActivity.FROM_PREFEFENCES_SIGNOUT_REQUEST);
                finish();
            }
        });
        mPresence = (LinearLayout) findViewById(R.id.presence);
        mImageView = (ImageView) findViewById(R.id.id_img_presence);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The presence picker opens only while connected; otherwise a short toast built
                // from the application context reports that there is no connectivity.
                if(mSession.isConnected())
                {
                    showPresenceDialog();
                }
                else
                {
                    Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.no_connectivity_toast),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        mStatusText = (TextView) findViewById(R.id.statusText);
        mStatusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent updateStatusIntent = new Intent(
                        SettingsActivity.this,
                        LifestreamUpdateStatusActivity.class);
                startActivity(updateStatusIntent);
            }
        });
        mMyBuddyIcon = (ImageView) findViewById(R.id.buddyIcon);
        mMyBuddyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Before updateBuddyIcon has seen an isAIM identity, this tap does nothing. With a
                // camera, a dialog offers a choice of source; without one, the gallery opens
                // directly, and onActivityResult handles the picked image under
                // IMAGE_GALLERY_ACTIVITY.
                if (mSignedInViaAIM)
                {
                    if(mSession.isConnected())
                    {
                        if (Globals.sHasCamera)
                        {
                            Dialogs.showAndStyleAlertDialog(Dialogs.uploadPhotoDialog(mActivity));
                        }
                        else
                        {
                            AIMUtils.selectPicturesFromMediaStore(SettingsActivity.this, TabHostActivity.IMAGE_GALLERY_ACTIVITY, null);
                        }
                    }
                    else
                    {
                        Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.no_connectivity_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Fills status, icon and presence from the cached profile. updateBuddyIcon runs only on
        // this path, so mSignedInViaAIM stays false here when mUser is null.
        if (mUser != null)
        {
            if(!StringUtil.isNullOrEmpty(mUser.getStatusMessage()))
            {
                setStatusText(mUser.getStatusMessage());
            }
            updateBuddyIcon(true);
            if (!StringUtil.isNullOrEmpty(mUser.getState())) {
                updateState(mUser.getState());
                if (Globals.tracing())
                    Log.d("aim","AIMPresence ############## Updating state to "+mUser.getState());
            }
        }
        // The sounds, LED, my-name and sort rows each open a single-choice or edit dialog that
        // saves the choice and rewrites the row's option text.
        mSounds = (LinearLayout) findViewById(R.id.sounds);
        mSounds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSoundsDialog();
            }
        });
        mLED = (LinearLayout) findViewById(R.id.led);
        mLED.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showLEDDialog();
            }
        });
        mMyName = (LinearLayout) findViewById(R.id.myname);
        mMyName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showUpdateNameDialog();
            }
        });
        mSortContactsBy = (LinearLayout) findViewById(R.id.sortContactsBy);
        mSortContactsBy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSortContactsByDialog();
            }
        });
        mShowCustomGroups = (LinearLayout)findViewById(R.id.showCustomGroups);
        // Each checkbox row is reachable two ways. Tapping the row sets the box by hand, then
        // calls the handler. Tapping the box lets the widget toggle itself, then calls the same
        // handler. Either way the handler flips the stored flag once.
        mShowCustomGroups.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                CheckBox showCustomCheckView = (CheckBox) mShowCustomGroups.findViewById(R.id.checkBox);
                // Sets the box to the value the flag will have once onShowCustomGroupsClicked
                // flips it.
                showCustomCheckView.setChecked(!mShowCustom);
                onShowCustomGroupsClicked();
            }
        });
        CheckBox showCustomCheckView = (CheckBox) mShowCustomGroups.findViewById(R.id.checkBox);
        showCustomCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onShowCustomGroupsClicked();
            }
        });
        mShowOfflineGroup = (LinearLayout)findViewById(R.id.showOfflineGroup);
        mShowOfflineGroup.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                CheckBox offlineCheckView = (CheckBox)mShowOfflineGroup.findViewById(R.id.checkBox);
                offlineCheckView.setChecked(!mShowOffline);
                onShowOfflineGroupClicked();
            }
        });
        CheckBox offlineCheckView = (CheckBox)mShowOfflineGroup.findViewById(R.id.checkBox);
        offlineCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onShowOfflineGroupClicked();
            }
        });

        mGlobalOnTheRecord = (LinearLayout)findViewById(R.id.onTheRecord);
        mGlobalOnTheRecord.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                CheckBox gotrCheckView = (CheckBox)mGlobalOnTheRecord.findViewById(R.id.checkBox);
                // The box shows the inverse of mGlobalOTR, so setting it to mGlobalOTR is the
                // toggle. Example: flag false, box checked; the tap unchecks the box, then
                // onGOTRClicked makes the flag true, and the box again shows its inverse.
                gotrCheckView.setChecked(mGlobalOTR);
                onGOTRClicked();
            }
        });
        CheckBox gotrCheckView = (CheckBox)mGlobalOnTheRecord.findViewById(R.id.checkBox);
        gotrCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onGOTRClicked();
            }
        });
        mUseLargerFont = (LinearLayout)findViewById(R.id.useLargerFont);
        mUseLargerFont.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // setUseLargerFont flips the Globals flag and redraws every row first; the
                // checkbox is then set from the new flag. On the checkbox path the widget toggles
                // itself and the redraw sets the same value.
                setUseLargerFont();
                CheckBox useLargerFontCheckView = (CheckBox)mUseLargerFont.findViewById(R.id.checkBox);
                useLargerFontCheckView.setChecked(Globals.sUseLargerFont);
            }
        });
        CheckBox useLargerFontCheckView = (CheckBox)mUseLargerFont.findViewById(R.id.checkBox);
        useLargerFontCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                setUseLargerFont();
            }
        });
        mShowSessionNotification = (LinearLayout)findViewById(R.id.showSessionNotification);
        mShowSessionNotification.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The session-notification and send-on-enter rows follow the same order: flip and
                // save the Globals flag, then copy it into the box.
                setShowSessionNotification();
                CheckBox showSessionNotification = (CheckBox)mShowSessionNotification.findViewById(R.id.checkBox);
                showSessionNotification.setChecked(Globals.sShowSessionNotification);
            }
        });
        CheckBox showSessionNotificationCheckView = (CheckBox)mShowSessionNotification.findViewById(R.id.checkBox);
        showSessionNotificationCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                setShowSessionNotification();
            }
        });
        mSendMessageOnEnter = (LinearLayout)findViewById(R.id.sendMessageOnEnter);
        mSendMessageOnEnter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                setSendMessageOnEnter();
                CheckBox sendMessageOnEnter= (CheckBox)mSendMessageOnEnter.findViewById(R.id.checkBox);
                sendMessageOnEnter.setChecked(Globals.sSendMessageOnEnter);
            }
        });
        CheckBox sendMessageOnEnterCheckView = (CheckBox)mSendMessageOnEnter.findViewById(R.id.checkBox);
        sendMessageOnEnterCheckView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                setSendMessageOnEnter();
            }
        });
        mWifiSettings=(LinearLayout)findViewById(R.id.show_wifi_setting);
        mWifiPrefCheckBox=(CheckBox)mWifiSettings.findViewById(R.id.checkBox);
        mWifiSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row tap toggles the box and then saves its new state; the checkbox tap saves
                // the state the widget has already toggled to.
                mWifiPrefCheckBox.setChecked(!mWifiPrefCheckBox.isChecked());
                enableAimOverWIFI(mWifiPrefCheckBox.isChecked());
            }
        });
        mWifiPrefCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                enableAimOverWIFI(mWifiPrefCheckBox.isChecked());
            }
        });
        mTwelfthDivider=findViewById(R.id.twelfthDivider);
        mThirteenthDivider=findViewById(R.id.thirteenthDivider);
        mQuietHours= (LinearLayout) findViewById(R.id.id_notification_mute);
        mQuietHrPrefCheckBox=(CheckBox)mQuietHours.findViewById(R.id.checkBox);
        mQuietHours.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuietHrPrefCheckBox.setChecked(!mQuietHrPrefCheckBox.isChecked());
                // The preference is stored before the time rows are shown or hidden. When
                // enabling, the scroll is posted so that it runs after this handler returns, after
                // setViewVisibility has revealed the time rows, letting the scroll reach the new
                // bottom.
                mAIMPrefrenceManager.setQuietHoursPreference("quiet_hr",mQuietHrPrefCheckBox.isChecked());
                if(mQuietHrPrefCheckBox.isChecked())
                {
                    final NestedScrollView mScrollView = (NestedScrollView) findViewById(R.id.scroll_view);
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, mScrollView.getBottom());
                        }
                    });
                }
                setViewVisibility(mQuietHrPrefCheckBox.isChecked()?View.VISIBLE : View.GONE);
            }
        });
        mQuietHrPrefCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox path saves the widget's state and reads it back from the preference
                // manager to decide whether to scroll and show the rows.
                mAIMPrefrenceManager.setQuietHoursPreference("quiet_hr",mQuietHrPrefCheckBox.isChecked());
                if(mAIMPrefrenceManager!=null) {
                    boolean isQuietHoursEnable=mAIMPrefrenceManager.getQuietHoursPreference("quiet_hr");
                    if(isQuietHoursEnable) {
                        final NestedScrollView mScrollView = (NestedScrollView)findViewById(R.id.scroll_view);
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, mScrollView.getBottom());
                            }
                        });
                    }
                    setViewVisibility(isQuietHoursEnable?View.VISIBLE : View.GONE);
                }
            }
        });
        mQuietHoursFrom= (LinearLayout) findViewById(R.id.id_quit_hr_time_from);
        mQuietHoursFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerFromQuietHours();
            }
        });
        mQuietHoursTo= (LinearLayout) findViewById(R.id.id_quit_hr_time_to);
        mQuietHoursTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerToQuietHours();
            }
        });
        // The time rows start shown or hidden from the stored preference. setViewVisibility logs
        // an enabled or disabled metrics event, so merely opening the screen records one.
        if(mAIMPrefrenceManager!=null){
            boolean isQuietHoursEnable=mAIMPrefrenceManager.getQuietHoursPreference("quiet_hr");
            setViewVisibility(isQuietHoursEnable?View.VISIBLE : View.GONE);
        }
        // Runs last because the row renderers, through onShowCustomGroups, touch mShowOfflineGroup
        // and mSortContactsBy, which must already be assigned.
        setFontSizeAndContent();
    }
    /**
     * Takes a View visibility constant and applies it to both time rows and their two dividers.
     * Every call, including the one from onCreate, logs one metrics event.
     */
    void setViewVisibility(int isVisible){
        mQuietHoursFrom.setVisibility(isVisible);
        mQuietHoursTo.setVisibility(isVisible);
        mTwelfthDivider.setVisibility(isVisible);
        mThirteenthDivider.setVisibility(isVisible);
        if(isVisible==View.VISIBLE){
            MetricsApplication.event("Quiet Hours Enabled");
        }
        else{
            MetricsApplication.event("Quiet Hours Disabled");
        }
    }
    /**
     * Both pickers share the fragment tag "TimePicker"; the type argument alone decides which
     * stored time the dialog reads and writes.
     */
    private void timePickerFromQuietHours(){
        DialogFragment newFragment = new TimePickerFragment(FROM_QUIET_HOUR_TIME_PICKER);
        newFragment.show(getSupportFragmentManager(), "TimePicker");
    }
    private void timePickerToQuietHours(){
        DialogFragment newFragment = new TimePickerFragment(TO_QUIET_HOUR_TIME_PICKER);
        newFragment.show(getSupportFragmentManager(), "TimePicker");
    }
    /**
     * commit() writes synchronously, so the new "wifi" value is stored before
     * fireNetworkEventOnWifiSeting is called, and one metrics event records the new state.
     */
    private void enableAimOverWIFI(boolean status){
        SharedPreferences.Editor editor=mSharedPreferences.edit();
        editor.putBoolean("wifi", status);
        editor.commit();
        Monitor.getSharedInstance().fireNetworkEventOnWifiSeting();

        if(status){
            MetricsApplication.event("Wifi Only Enabled");
        }
        else{
            MetricsApplication.event("Wifi Only Disabled");
        }
    }
    /**
     * Redraws every row from current state. Sizes follow Globals.sUseLargerFont: labels 16 or 14
     * sp, hints 15 or 13 sp, and status text 18 or 16 sp. Called from onCreate and after the font
     * and session-notification toggles.
     */
    private void setFontSizeAndContent()
    {
        setSettingsContent(mSounds, LAYOUT_SOUNDS);
        // On a Kindle Fire, the LED row and the divider above it are hidden, and the LED row is
        // not filled in.
        if (Helper.isKindleFire())
        {
            mLED.setVisibility(View.GONE);
            findViewById(R.id.secondDivider).setVisibility(View.GONE);
        }
        else
        {
            setSettingsContent(mLED, LAYOUT_LED);
        }
        LinearLayout mBlockedList = (LinearLayout) findViewById(R.id.blockedList);
        // setOnClickListener replaces the previous listener, so redrawing again does not stack
        // handlers on the blocked-list row.
        mBlockedList.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                MetricsApplication.event("Settings - Blocked Users");
                Intent guestIntent =new Intent(mActivity,BlockedListActivity.class);
                mActivity.startActivity(guestIntent);
            }
        });
        setSettingsContent(mBlockedList, LAYOUT_BLOCK_LIST);
        setSettingsContent(mMyName, LAYOUT_MY_NAME);
        // Sends a member-directory request; the reply reaches mMemberDirListener, which stores the
        // names and redraws the my-name row drawn just above.
        getMemberDir();
        // Drawing the sort row also saves the current sort setting again and re-sorts the buddy
        // list when it is ready, so every full redraw has that side effect.
        setSettingsContent(mSortContactsBy, LAYOUT_SORT_CONTACTS_BY);
        setCheckBoxViewContent(mShowCustomGroups, LAYOUT_CUSTOM_GROUPS);
        setCheckBoxViewContent(mShowOfflineGroup, LAYOUT_OFFLINE_GROUP);
        setCheckBoxViewContent(mGlobalOnTheRecord, LAYOUT_ON_THE_RECORD);
        setCheckBoxViewContent(mUseLargerFont, LAYOUT_USE_LARGER_FONT);
        setCheckBoxViewContent(mShowSessionNotification, LAYOUT_SHOW_SESSION_NOTIFICATION);
        setCheckBoxViewContent(mSendMessageOnEnter, LAYOUT_SEND_MESSAGE_ON_ENTER);
        setCheckBoxViewContent(mWifiSettings, LAYOUT_WIFI_SETTING);
        setCheckBoxViewContent(mQuietHours, LAYOUT_QUIET_HOURS);
        setCheckBoxViewContent(mQuietHoursFrom, LAYOUT_QUIET_HOURS_TIME_PICKER_FROM);
        setCheckBoxViewContent(mQuietHoursTo, LAYOUT_QUIET_HOURS_TIME_PICKER_TO);
        mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont) ? 18 : 16);
    }

    /**
     * The font-changed result code is set on every toggle, even when two taps return to the
     * original size. The new value is saved under "use_larger_font" before the redraw picks it up.
     */
    private void setUseLargerFont()
    {
        setResult(TabHostActivity.FROM_PREFEFENCES_FONT_SIZE_CHANGED);
        Globals.sUseLargerFont = !Globals.sUseLargerFont;
        Globals.putPermState("use_larger_font", Globals.sUseLargerFont);
        setFontSizeAndContent();
    }

    /**
     * Saved under "show_session_notification"; the notification manager is then asked to update
     * its session-state notification.
     */
    private void setShowSessionNotification()
    {
        Globals.sShowSessionNotification = !Globals.sShowSessionNotification;
        Globals.putPermState("show_session_notification", Globals.sShowSessionNotification);
        Globals.getSession().getNotificationManager().setSessionStateNotification();
        setFontSizeAndContent();
    }

    /**
     * Only flips and saves the flag under "send_message_on_enter"; the caller updates the
     * checkbox, and no row is redrawn.
     */
    private void setSendMessageOnEnter()
    {
        Globals.sSendMessageOnEnter = !Globals.sSendMessageOnEnter;
        Globals.putPermState("send_message_on_enter", Globals.sSendMessageOnEnter);
    }

    /**
     * Index 0 of sortContactsByOptions is taken as "by name" and 1 as "by presence", and the
     * identity's current setting preselects one. Without a current identity the dialog is not
     * shown.
     */
    private void showSortContactsByDialog()
    {
        if (mIdentityManager == null || mIdentityManager.getCurrentIdentity() == null) return;

        int selected = 0;
        if (!mIdentityManager.getCurrentIdentity().isSortByName())
        {
            selected = 1;
        }
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.sort_contacts_by_header)
                .setSingleChoiceItems(R.array.sortContactsByOptions,
                        selected, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int option) {
                        BuddyListManager blm = Globals.getSession().getBuddyListManager();
                        BuddyListProxy buddyList = (blm != null ? blm.getBuddyList() : null);

                        // The chosen option rewrites the row text, saves the setting and re-sorts
                        // the list if it exists. "buddylistSortChanged" is dispatched for any
                        // option, and the dialog closes itself.
                        switch (option) {
                            case 0:
                                setSettingsContent(LAYOUT_SORT_CONTACTS_BY, SORT_BY_CONTACTS_NAME_OPTION);
                                if (mIdentityManager != null)
                                {
                                    mIdentityManager.saveSortByNameSettings(true);
                                    if (buddyList != null) buddyList.updateSortByPseudoGroups();
                                }
                                break;

                            case 1:
                                setSettingsContent(LAYOUT_SORT_CONTACTS_BY, SORT_BY_CONTACTS_PRESENCE_OPTION);
                                if (mIdentityManager != null)
                                {
                                    mIdentityManager.saveSortByNameSettings(false);
                                    if (buddyList != null) buddyList.updateSortByPseudoGroups();
                                }
                                break;
                            default:
                                break;
                        }
                        Globals.getSession().getEventManager().dispatchEventOnUiThread(
                                new BuddyListEvent("buddylistSortChanged"));
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.settings_dialog_cancel,
                new DialogInterface.OnClickListener()
                {
                    // The empty listener is enough for Cancel, because the dialog closes on a
                    // button press by itself.
                    public void onClick(DialogInterface dialog,
                                        int option) {}}).create();
        Dialogs.showAndStyleAlertDialog(dlg);
    }

    /**
     * Each of the three rows closes the dialog, sets the local icon at once, and sends the
     * matching presence string; busy is sent as "away".
     */
    private void showPresenceDialog()
    {
        View v = getLayoutInflater().inflate(R.layout.dialog_presences, null);

        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Presence")
                .setView(v).create();

        LinearLayout onLine = (LinearLayout)v.findViewById(R.id.available);
        onLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
                setPresence(PRESENCE_AVAILABLE);
                mBuddyListManager.setMyPresence("online");
            }
        });

        LinearLayout busy = (LinearLayout)v.findViewById(R.id.busy);
        busy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
                setPresence(PRESENCE_BUSY);
                mBuddyListManager.setMyPresence("away");
            }
        });

        LinearLayout invisible = (LinearLayout)v.findViewById(R.id.invisible);
        invisible.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
                setPresence(PRESENCE_INVISIBLE);
                mBuddyListManager.setMyPresence("invisible");
            }
        });
        Dialogs.showAndStyleAlertDialog(dlg);
    }

    private void showUpdateNameDialog()
    {
        final View v = LayoutInflater.from(this).inflate(R.layout.update_name, null);
        ((EditText) v.findViewById(R.id.first_name)).setText(mFirstName);
        ((EditText) v.findViewById(R.id.last_name)).setText(mLastName);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.edit_name)
                .setView(v).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which)
                        {
                            if ((mIdentityManager != null) && (mIdentityManager.getCurrentIdentity() != null) )
                            {
                                String fName = ((EditText) v.findViewById(R.id.first_name)).getText().toString();
                                String lName = ((EditText) v.findViewById(R.id.last_name)).getText().toString();

                                // Saves only if at least one field is non-empty and something
                                // changed. Example: stored "Ann"/"" and entered "Ann"/"" does
                                // nothing; entered "Ann"/"Lee" saves; clearing both fields gives a
                                // total length of 0 and is ignored.
                                if ((fName.length() + lName.length() > 0) && (!fName.equals(mFirstName) || !lName.equals(mLastName)))
                                {
                                    MetricsApplication.event("Settings - Update My Name");
                                    Session session = Globals.getSession();
                                    // The member directory is updated only while signed on, but
                                    // the names are written to the local identity and saved either
                                    // way.
                                    if (session != null && session.isSignedOn())
                                    {
                                        BuddyListManager blm = session.getBuddyListManager();
                                        if (blm != null)
                                        {
                                            blm.updateMemberDir(fName,lName);
                                        }
                                    }
                                    mIdentityManager.getCurrentIdentity().setFirstName(fName);
                                    mIdentityManager.getCurrentIdentity().setLastName(lName);
                                    mIdentityManager.save();
                                }
                            }
                        }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {}}).create();
        Dialogs.showAndStyleAlertDialog(dlg);
    }

    /**
     * getSoundSetting preselects an entry. Option 0 disables sounds while still saving the default
     * sound name; any other entry is passed to the conversation manager's testSound and then saved
     * with sounds enabled.
     */
    private void showSoundsDialog()
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setCustomTitle(View.inflate(this, R.layout.sounds_title_view, null))
                .setSingleChoiceItems(R.array.sounds, getSoundSetting(),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int option) {
                        String[] array = getResources().getStringArray(R.array.sounds);
                        // The row text is updated from the chosen array entry before the setting
                        // is saved.
                        setSettingsContent(LAYOUT_SOUNDS, array[option]);
                        boolean enabled = true;
                        String sound = getResources().getString(R.string.sounds_default);
                        switch (option) {
                            case 0:
                                enabled = false;
                                break;
                            default:
                                sound = array[option];
                                break;
                        }
                        if (enabled)
                        {
                            if (Globals.getSession() != null)
                            {
                                ConversationManager conversationManager = Globals.getSession().getConversationManager();
                                conversationManager.testSound(sound);
                            }
                        }
                        setSoundSetting(enabled, sound);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.settings_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int option) {}}).create();
        Dialogs.showAndStyleAlertDialog(dlg);
    }

    /**
     * Same pattern as the sounds dialog without a test: option 0 disables the LED with the default
     * color, and any other entry's text is saved as the color.
     */
    private void showLEDDialog()
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setCustomTitle(View.inflate(this, R.layout.led_title_view, null))
                .setSingleChoiceItems(R.array.ledNotifications, getLEDNotificationSetting(),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int option) {
                                String[] array = getResources().getStringArray(R.array.ledNotifications);
                                setSettingsContent(LAYOUT_LED, array[option]);
                                boolean enabled = true;
                                String color = getResources().getString(R.string.led_notification_default_color);
                                switch (option)
                                {
                                    case 0:
                                        enabled = false;
                                        break;
                                    default:
                                        color = array[option];
                                        break;
                                }
                                setLEDNotificationSetting(enabled, color);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.settings_dialog_cancel, new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog,int option) {}}).create();
        Dialogs.showAndStyleAlertDialog(dlg);
    }
    /**
     * The local flag is flipped and the dependent rows are re-greyed first. The host preference is
     * stored as 1 or 0, then the list is re-sorted and "buddylistSortChanged" tells the contacts
     * list. Without a preference manager, only the local state changes.
     */
    private void onShowCustomGroupsClicked()
    {
        mShowCustom = !mShowCustom;
        onShowCustomGroups(mShowCustom);
        if (mAIMPrefrenceManager != null)
        {
            mAIMPrefrenceManager.setHostPreference("showGroups", (mShowCustom ? 1 : 0));
            Session session = Globals.getSession();
            if (session != null)
            {
                BuddyListManager buddyListManager = session.getBuddyListManager();
                if (buddyListManager != null)
                {
                    BuddyListProxy buddyListProxy = buddyListManager.getBuddyList();
                    if (buddyListProxy != null)
                    {
                        buddyListProxy.updateSortByPseudoGroups();
                        session.getEventManager().dispatchEventOnUiThread(
                                new BuddyListEvent("buddylistSortChanged"));
                    }
                }
            }
        }
    }
    /**
     * The local flag is flipped, the host preference is stored as 1 or 0, and the buddy list is
     * re-sorted if it exists and the contacts list told with "buddylistSortChanged".
     */
    private void onShowOfflineGroupClicked()
    {
        mShowOffline = !mShowOffline;
        if (mAIMPrefrenceManager != null)
        {
            mAIMPrefrenceManager.setHostPreference("showOfflineGrp", (mShowOffline ? 1 : 0));
            Session session = Globals.getSession();
            if (session != null)
            {
                BuddyListManager buddyListManager = session.getBuddyListManager();
                if (buddyListManager != null)
                {
                    BuddyListProxy buddyListProxy = buddyListManager.getBuddyList();
                    if (buddyListProxy != null)
                    {
                        buddyListProxy.updateSortByPseudoGroups();
                        session.getEventManager().dispatchEventOnUiThread(
                                new BuddyListEvent("buddylistSortChanged"));
                    }
                }
            }
        }
    }
    /**
     * Only stores "globalOTR" as 1 or 0; the caller has already updated the checkbox, which shows
     * the inverse.
     */
    private void onGOTRClicked()
    {
        mGlobalOTR = !mGlobalOTR;
        if (mAIMPrefrenceManager != null)
        {
            mAIMPrefrenceManager.setHostPreference("globalOTR", (mGlobalOTR ? 1 : 0));
        }
    }
    /**
     * Finds the row for the sounds, LED or sort tag, looking it up again if the field is null; any
     * other tag yields null. Callers pass only these three tags.
     */
    private LinearLayout getSettingsLayoutOfIndex(int layoutIndex)
    {
        LinearLayout mLayout = null;
        switch (layoutIndex) {
            case LAYOUT_SOUNDS:
                if (mSounds != null)
                    mLayout = mSounds;
                else {
                    mSounds = (LinearLayout) findViewById(R.id.sounds);
                    mLayout = mSounds;
                }
                break;
            case LAYOUT_LED:
                if (mLED != null)
                    mLayout = mLED;
                else {
                    mLED = (LinearLayout) findViewById(R.id.led);
                    mLayout = mLED;
                }
                break;
            case LAYOUT_SORT_CONTACTS_BY:
                if (mSortContactsBy != null)
                    mLayout = mSortContactsBy;
                else {
                    mSortContactsBy = (LinearLayout) findViewById(R.id.sortContactsBy);
                    mLayout = mSortContactsBy;
                }
                break;
            default:
                break;
        }
        return mLayout;
    }
    /**
     * With two ints, this overload is chosen over the LinearLayout one. The second int is an
     * option code, not a row tag; the row's child 0 is the label and child 1 the option text.
     */
    private void setSettingsContent(int layoutIndex, int id) {
        LinearLayout mLayout = getSettingsLayoutOfIndex(layoutIndex);
        TextView mSettingsLabel = (TextView) mLayout.getChildAt(0);
        mSettingsLabel.setTypeface(Globals.sAdelleSans_SemiBold);
        TextView mSettingsOption = (TextView) mLayout.getChildAt(1);
        switch (id) {
            case SETTINGS_ON:
                mSettingsOption.setText("On");
                break;
            case SETTINGS_OFF:
                mSettingsOption.setText("Off");
                break;
            case SORT_BY_CONTACTS_NAME_OPTION:
                mSettingsOption
                        .setText(R.string.sort_contacts_by_name);
                break;
            case SORT_BY_CONTACTS_PRESENCE_OPTION:
                mSettingsOption
                        .setText(R.string.sort_contacts_by_presence);
                break;
            default:
                break;
        }
    }
    /**
     * Writes arbitrary text, such as a chosen sounds or LED entry, into the option view of a row
     * found by tag.
     */
    private void setSettingsContent(int layoutIndex, String value)
    {
        LinearLayout mLayout = getSettingsLayoutOfIndex(layoutIndex);
        TextView mSettingsLabel = (TextView) mLayout.getChildAt(0);
        mSettingsLabel.setTypeface(Globals.sAdelleSans_SemiBold);
        TextView mSettingsOption = (TextView) mLayout.getChildAt(1);
        mSettingsOption.setText(value);
    }
    /**
     * Full row renderer: sets typeface and size, then fills label and option text for the given
     * row tag. Tags not listed, such as the checkbox rows, get only the styling.
     */
    private void setSettingsContent(LinearLayout layout, int id)
    {
        TextView mSettingsLabel = (TextView) layout.getChildAt(0);
        mSettingsLabel.setTypeface(Globals.sAdelleSans_SemiBold);
        mSettingsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont) ? 16 : 14);
        TextView mSettingsOption = (TextView) layout.getChildAt(1);
        mSettingsOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont) ? 16 : 14);
        switch (id)
        {
            case LAYOUT_SOUNDS:
            {
                mSettingsLabel.setText(R.string.sounds);
                // The index comes from getSoundSetting, whose loop stays within the same array, so
                // it is always a valid position as long as the array is not empty.
                int SoundsOption = getSoundSetting();
                String[] soundsArray = getResources().getStringArray(R.array.sounds);
                mSettingsOption.setText(soundsArray[SoundsOption]);
                break;
            }
            case LAYOUT_LED: {
                mSettingsLabel.setText(R.string.led_notification);
                int LEDOption = getLEDNotificationSetting();
                String[] LEDArray = getResources().getStringArray(R.array.ledNotifications);
                mSettingsOption.setText(LEDArray[LEDOption]);
                break;
            }
            case LAYOUT_CHAT_SERVICES: {
                mSettingsLabel.setText(R.string.chat_services);
                mSettingsOption.setText("");

                break;
            }
            case LAYOUT_SORT_CONTACTS_BY: {
                // With no current identity the label and option text stay as they were, though the
                // size and typeface above are already applied.
                if ((mIdentityManager == null) || (mIdentityManager.getCurrentIdentity() == null)) break;

                mSettingsLabel.setText(R.string.sort_contacts_by_header);
                // Re-saves the identity's own value and re-sorts only once the buddy list manager
                // reports the list is ready to show.
                if (mIdentityManager.getCurrentIdentity().isSortByName())
                {
                    mSettingsOption.setText(R.string.sort_contacts_by_name);
                    mIdentityManager.saveSortByNameSettings(true);
                    if (Globals.getSession().getBuddyListManager().isReadyToShowBuddyList())
                    {
                        Globals.getSession().getBuddyListManager().getBuddyList().updateSortByPseudoGroups();
                    }
                }
                else
                {
                    mSettingsOption.setText(R.string.sort_contacts_by_presence);
                    mIdentityManager.saveSortByNameSettings(false);
                    if (Globals.getSession().getBuddyListManager().isReadyToShowBuddyList())
                    {
                        Globals.getSession().getBuddyListManager().getBuddyList().updateSortByPseudoGroups();
                    }
                }
                break;
            }
            case LAYOUT_MY_NAME:
                mSettingsLabel.setText(R.string.my_name);
                // If both names are empty, the user's label is shown when signed on, otherwise
                // nothing. Example: "Ann" and "Lee" give "Ann Lee"; "Ann" alone gives "Ann " with
                // a trailing space; "Lee" alone gives "Lee".
                if (StringUtil.isNullOrEmpty(mFirstName) && StringUtil.isNullOrEmpty(mLastName))
                {
                    if (mSession != null && mSession.isSignedOn() && mUser != null)
                        mSettingsOption.setText(mUser.getLabel());
                    else
                        mSettingsOption.setText("");
                }
                else
                {
                    String Name = "";
                    if (!StringUtil.isNullOrEmpty(mFirstName)) Name = mFirstName + " ";
                    if (!StringUtil.isNullOrEmpty(mLastName)) Name += mLastName;
                    mSettingsOption.setText(Name);
                }
                break;
            case LAYOUT_BLOCK_LIST:
                mSettingsLabel.setText(R.string.block_list);
                mSettingsOption.setText("");
                break;
        }

    }
    /**
     * Both "getMemberDir" and "setMemberDir" replies carry the names; they are stored before the
     * my-name row is redrawn, because the renderer reads the fields. Null events or types are
     * ignored.
     */
    private EventListener<MemberDirEvent> mMemberDirListener = new EventListener<MemberDirEvent>()
    {
        @Override
        public boolean onEvent(MemberDirEvent event) {
            if (event != null) {
                String eventType = event.getType();
                if (!StringUtil.isNullOrEmpty(eventType)) {
                    if (event.getType().equals("getMemberDir")
                            || event.getType().equals("setMemberDir")) {
                        mLastName = event.getLastName();
                        mFirstName = event.getFirstName();

                        if (mMyName != null)
                            setSettingsContent(mMyName, LAYOUT_MY_NAME);
                    }
                }
            }
            return false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners are removed by the same instances that onCreate added, so nothing keeps
        // calling into this finished activity.
        if (mEventManager != null) {
            mEventManager.removeEventListener(mUserEventListener);
            mEventManager.removeEventListener(mMemberDirListener);
            mEventManager.removeEventListener(mPreferenceEventListener);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = null;
            String selectedImageUrl = null;
            if (requestCode == TabHostActivity.IMAGE_GALLERY_ACTIVITY) {
                selectedImageUri = data.getData();
            } else if (requestCode == TabHostActivity.IMAGE_CAMERA_ACTIVITY) {
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                // insertImage returns the new image's Uri as a string, or null when the insert
                // fails, in which case no icon is set.
                String strUri = MediaStore.Images.Media.insertImage(getContentResolver(),bm,null,null);

                if (!StringUtil.isNullOrEmpty(strUri))
                {
                    selectedImageUri = Uri.parse(strUri);
                }
            }
            if (selectedImageUri != null)
            {
                // A false return means the icon could not be set; that is only logged, and only
                // when tracing is on.
                if (!mBuddyListManager.setMyBuddyIcon(selectedImageUri,this)) {
                    if (Globals.tracing()) Log.d("aim","SettingsTab: Unable to Set BuddyIcon");
                }
            } else if (!StringUtil.isNullOrEmpty(selectedImageUrl)) {
                if(!mBuddyListManager.setMyBuddyIcon(selectedImageUrl,
                        new BuddyListManager.SetMyBuddyIconListener() {
                            @Override
                            public void onComplete(Bitmap bitmap) {
                                if (bitmap != null) {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG,
                                            100, bytes);
                                    UploadExpression upload = new UploadExpression(
                                            bytes.toByteArray());
                                    upload.execute();
                                }
                            }

                            @Override
                            public void onFailed() {
                            }
                        })) {}
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (getResources().getBoolean(R.bool.bool_qa_settings)) {
            inflater.inflate(R.menu.settings_qa_menu, menu);
        } else {
            inflater.inflate(R.menu.settings_menu, menu);
        }

        if (!mSignedInViaAIM) {
            menu.removeItem(R.id.settings_menu_editbuddy);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int optionSelected = item.getItemId();
        boolean handled = false;
        switch (optionSelected) {
            case android.R.id.home:
                // Goes to the parent activity declared for this screen within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.menu_qa_settings:
                    Intent intent = new Intent(this, QAPreferencesActivity.class);
                    startActivity(intent);
                    return true;
            case R.id.settings_menu_editbuddy:
                if(mSession.isConnected())
                {
                    if (Globals.sHasCamera) {
                        Dialogs.showAndStyleAlertDialog(Dialogs
                                .uploadPhotoDialog(this));
                    } else {
                        AIMUtils.selectPicturesFromMediaStore(SettingsActivity.this,TabHostActivity.IMAGE_GALLERY_ACTIVITY,null);
                    }
                }
                else
                {
                    Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.no_connectivity_toast),
                            Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.settings_menu_editstatus:
                Intent updateStatusIntent = new Intent(this,LifestreamUpdateStatusActivity.class);
                startActivity(updateStatusIntent);
                return true;

            case R.id.settings_menu_clearstatus:
                clearAimStatus();
                return true;

            case R.id.settings_menu_help:
                Intent helpIntent = new Intent(this,HelpActivity.class);
                MetricsApplication.pageview("Help (PV)");
                startActivity(helpIntent);
                return true;

            case R.id.settings_menu_signout:
                setResult(TabHostActivity.FROM_PREFEFENCES_SIGNOUT_REQUEST);
                finish();
                return true;

            case R.id.settings_menu_copy_dbs:
                // Each database file name gets its own copier instance.
                new CopyDatabaseToExternalStorage(this).execute("saved_conversations.db");
                new CopyDatabaseToExternalStorage(this).execute("buddy_lists.db");
                return true;

            case R.id.settings_menu_copy_logcat:
                try {
                    // "logcat -dv long" dumps the current log in long format and exits, so the
                    // read loop ends when the output closes; any failure shows the error toast
                    // instead.
                    java.lang.Process process = Runtime.getRuntime().exec("logcat -dv long");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        log.append(line);
                    }

                    Globals.appendLog(log.toString());
                    Toast.makeText(mActivity, "logcat written to " + Globals.getLocalFileLocation(),
                            2000).show();
                } catch (Exception e) {
                    Toast.makeText(mActivity, "unable to write logcat to " + Globals.getLocalFileLocation(),
                            2000).show();
                }
                return true;

            case R.id.settings_menu_soft_restart:
                AIMUtils.freeMemoryAndRestart();
                return true;

            case R.id.settings_menu_clear_usage:
                // Resets the global counters of data sent to and received from the host.
                Globals.sTotalHostDataSent = 0;
                Globals.sTotalHostDataReceived = 0;
                Log.d("HOST_DATA", "totals reset");
                return true;

            case R.id.settings_menu_app_rater:
                AppRater.dialogDebug(mActivity);
                return true;
        }
        return handled;
    }

    /**
     * Refresh hook: loads the profile if it is still missing, reloads the icon, and rereads the
     * three host-preference rows.
     */
    public void onDisplay() {
        if (mSession != null) {
            if (mUser == null) {
                mUser = mSession.getMyInfo();
                onMyinfo(mUser);
            }

            updateBuddyIcon(true);
        }
        setCheckBoxViewContent(mShowCustomGroups, LAYOUT_CUSTOM_GROUPS);
        setCheckBoxViewContent(mShowOfflineGroup, LAYOUT_OFFLINE_GROUP);
        setCheckBoxViewContent(mGlobalOnTheRecord, LAYOUT_ON_THE_RECORD);
    }

    public void onMyinfo(User user) {
        if (user != null) {
            // The icon reloads only when the new URL is non-empty and there was no previous user,
            // or the previous URL was non-null and different. updateBuddyIcon(false) still updates
            // mSignedInViaAIM.
            boolean updateIcon = false;
            String newBuddyIconURL = user.getBuddyIconURL();

            if (!StringUtil.isNullOrEmpty(newBuddyIconURL)) {
                if (mUser == null) {
                    updateIcon = true;
                } else if ((mUser.getBuddyIconURL() != null)
                        && !mUser.getBuddyIconURL().equals(newBuddyIconURL)) {
                    updateIcon = true;
                }
            }

            mUser = user;

            updateBuddyIcon(updateIcon);
            // A null message leaves the label alone, while an empty one clears it through
            // setStatusText.
            if (user.getStatusMessage() != null) {
                setStatusText(user.getStatusMessage());
            }

            if (!StringUtil.isNullOrEmpty(mUser.getState())) {
                updateState(mUser.getState());
            }
        }
    }

    void setStatusText(String text) {
        if (StringUtil.isNullOrEmpty(text)) {
            mStatusText.setText("");
        } else {

            // The message is shown after conversion to plain text.
            mStatusText.setText(AIMUtils.convertToPlainText(text));
        }
    }
    /**
     * Loads the icon with a placeholder only when asked to and a URL exists, then marks
     * mSignedInViaAIM if the current identity isAIM.
     */
    private void updateBuddyIcon(boolean updateIcon)
    {
        if (updateIcon && (mUser != null)
                && !StringUtil.isNullOrEmpty(mUser.getBuddyIconURL()))
        {
            AIMUtils.loadUrlIntoImageViewWithPlaceholder(mUser.getBuddyIconURL(),
                    mMyBuddyIcon, R.drawable.placeholderbuddy);
        }

        if (mIdentityManager != null) {
            IdentityPreference current = mIdentityManager.getCurrentIdentity();
            if ((current != null) && current.isAIM()) {
                mSignedInViaAIM = true;
            }
        }
    }
    /**
     * Returns the index of the stored sound in R.array.sounds, comparing case-insensitively
     * against entries with spaces removed. The loop starts at 1 to skip the "off" entry; disabled,
     * empty or unmatched sounds return 0.
     */
    private int getSoundSetting() {
        int option = SETTINGS_ON;
        if (mIdentityManager != null) {
            IdentityPreference current = mIdentityManager.getCurrentIdentity();
            if ((current != null) && current.isSoundEnabled()) {
                String sound = current.getSound();
                if (!StringUtil.isNullOrEmpty(sound)) {
                    String[] array = getResources().getStringArray(R.array.sounds);
                    for (int i = 1; i < array.length; ++i) {
                        String soundStr = AIMUtils.removeSpaces(array[i]);
                        if (StringUtil.equalsIgnoreCase(sound, soundStr)) {
                            option = i;
                            break;
                        }
                    }
                }
            }
        }
        return option;
    }
    private void setSoundSetting(boolean enabled, String sound) {
        if (mIdentityManager != null) {
            mIdentityManager.saveSoundSettings(enabled, sound);
        }
    }
    /**
     * Same lookup for the LED color against R.array.ledNotifications, but compared without
     * removing spaces; no match returns 0, the "off" entry.
     */
    private int getLEDNotificationSetting() {
        int option = SETTINGS_ON;
        if (mIdentityManager != null) {
            IdentityPreference current = mIdentityManager.getCurrentIdentity();
            if ((current != null) && current.isLEDNotificationEnabled()) {
                String color = current.getLEDNotificationColor();
                if (!StringUtil.isNullOrEmpty(color)) {
                    String[] array = getResources().getStringArray(
                            R.array.ledNotifications);
                    for (int i = 1; i < array.length; ++i) {
                        if (StringUtil.equalsIgnoreCase(color, array[i])) {
                            option = i;
                            break;
                        }
                    }
                }
            }
        }
        return option;
    }
    private void setLEDNotificationSetting(boolean enabled, String color) {
        if (mIdentityManager != null) {
            mIdentityManager.saveLEDNotificationSettings(enabled, color);
        }
    }
    /**
     * "online" and "mobile" show available; "busy", "away", "occupied" and "idle" show busy; any
     * other non-empty state shows invisible; an empty state leaves the icon unchanged.
     */
    private void updateState(String state) {
        if (!StringUtil.isNullOrEmpty(state)) {
            if ((state.equalsIgnoreCase("online")) || (state.equalsIgnoreCase("mobile"))) {
                setPresence(PRESENCE_AVAILABLE);
            } else if ((state.equalsIgnoreCase("busy")) || (state.equalsIgnoreCase("away"))
                    || (state.equalsIgnoreCase("occupied"))
                    || (state.equalsIgnoreCase("idle"))) {
                setPresence(PRESENCE_BUSY);
            } else if (state.equalsIgnoreCase("invisible")) {
                setPresence(PRESENCE_INVISIBLE);
            } else {
                setPresence(PRESENCE_INVISIBLE);
            }
        }
    }
    private void setPresence(int id) {
        if (mPresence == null) {
            mPresence = (LinearLayout) findViewById(R.id.presence);
        }
        // Child 0 of the presence layout is the icon whose image changes; an unknown id leaves it
        // as is.
        ImageView presenceIcon = (ImageView) mPresence.getChildAt(0);
        switch (id) {
            case PRESENCE_AVAILABLE:
                presenceIcon.setImageResource(R.drawable.status_available);
                break;
            case PRESENCE_BUSY:
                presenceIcon.setImageResource(R.drawable.status_away);
                break;
            case PRESENCE_INVISIBLE:
                presenceIcon.setImageResource(R.drawable.status_offline);
                break;
            default:
                break;
        }
    }
    /**
     * Styles a checkbox row by view id, reloads the matching mirror field from the preference
     * manager where one applies, and sets the box. It always ends by re-enabling or disabling the
     * rows that depend on the custom-groups setting.
     */
    private void setCheckBoxViewContent(LinearLayout layout, int id)
    {
        TextView labelView = (TextView) layout.findViewById(R.id.label);
        labelView.setTypeface(Globals.sAdelleSans_SemiBold);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont) ? 16 : 14);
        TextView hintView = (TextView) layout.findViewById(R.id.hintText);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont) ? 15 : 13);

        boolean checked = false;
        switch (id)
        {
            case LAYOUT_CUSTOM_GROUPS:
                labelView.setText(R.string.show_custom_groups);
                hintView.setText(R.string.show_custom_groups_hint);
                if (mAIMPrefrenceManager != null)
                {
                    // Any stored value other than 1, including a missing one, counts as off.
                    mShowCustom = (mAIMPrefrenceManager.getPreference("showGroups") == 1);
                }
                checked = mShowCustom;
                break;
            case LAYOUT_OFFLINE_GROUP:
                labelView.setText(R.string.show_offline_group);
                hintView.setText(R.string.show_offline_group_hint);
                if (mAIMPrefrenceManager != null)
                {
                    mShowOffline = (mAIMPrefrenceManager.getPreference("showOfflineGrp") == 1);
                }
                checked = mShowOffline;
                break;
            case LAYOUT_ON_THE_RECORD:
                labelView.setText(R.string.global_on_the_record);
                hintView.setText(R.string.global_on_the_record_hint);
                if (mAIMPrefrenceManager != null)
                {
                    mGlobalOTR = (mAIMPrefrenceManager.getPreference("globalOTR") == 1);
                }
                // the checkbox shows the inverse of the stored flag
                checked = (mGlobalOTR ? false : true);
                break;
            case LAYOUT_USE_LARGER_FONT:
                labelView.setText(R.string.set_larger_font);
                hintView.setText(R.string.set_larger_font_hint);
                checked = Globals.sUseLargerFont;
                break;
            case LAYOUT_SHOW_SESSION_NOTIFICATION:
                labelView.setText(R.string.session_notification_pref);
                hintView.setText(R.string.session_notification_pref_hint);
                checked = Globals.sShowSessionNotification;
                break;
            case LAYOUT_SEND_MESSAGE_ON_ENTER:
                labelView.setText(R.string.send_message_on_enter_pref);
                hintView.setText(R.string.send_message_on_enter_pref_hint);
                checked = Globals.sSendMessageOnEnter;
                break;
            case LAYOUT_WIFI_SETTING:
                labelView.setText(R.string.wifi_label);
                hintView.setText(R.string.wifi_hint);
                checked=mSharedPreferences.getBoolean("wifi", false);
                break;
            case LAYOUT_QUIET_HOURS:
                labelView.setText(R.string.quiet_hr);
                hintView.setText(R.string.quiet_hr_desc);
                checked=mAIMPrefrenceManager.getQuietHoursPreference("quiet_hr");
                break;
            case LAYOUT_QUIET_HOURS_TIME_PICKER_FROM:
                labelView.setText("Start from");
                if(mAIMPrefrenceManager!=null){
                    try {
                        // The stored time is read as 24-hour text and shown in 12-hour form with
                        // the default locale's AM/PM marker, for example "22:30" as "10:30 PM". If
                        // parsing fails, the hint keeps its previous text.
                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                        Date _24HourDt = _24HourSDF.parse(mAIMPrefrenceManager.getQuietHoursFrom("quiet_hr_from"));
                        hintView.setText(_12HourSDF.format(_24HourDt));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case LAYOUT_QUIET_HOURS_TIME_PICKER_TO:
                labelView.setText("End at");
                if(mAIMPrefrenceManager!=null){
                    try {

                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                        Date _24HourDt = _24HourSDF.parse(mAIMPrefrenceManager.getQuietHoursTo("quiet_hr_to"));
                        hintView.setText(_12HourSDF.format(_24HourDt));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // A row without a checkBox view gets no checked state.
        final CheckBox prefCheckBox = (CheckBox) layout.findViewById(R.id.checkBox);
        if (prefCheckBox != null)
        {
            prefCheckBox.setChecked(checked);
        }
        // Runs on every row render, so the offline and sort rows always follow mShowCustom.
        onShowCustomGroups(mShowCustom);
    }
    /**
     * Turns the offline-group row and the sort row on or off together, including clickability and
     * focus. It needs mShowOfflineGroup and mSortContactsBy assigned, and mSortContactsBy to have
     * two TextView children.
     */
    private void onShowCustomGroups(boolean enable)
    {
        TextView offlineLabelView = (TextView) mShowOfflineGroup.findViewById(R.id.label);
        TextView offlineHintView = (TextView) mShowOfflineGroup.findViewById(R.id.hintText);
        CheckBox offlineCheckView = (CheckBox) mShowOfflineGroup.findViewById(R.id.checkBox);
        TextView settingsLabel = (TextView) mSortContactsBy.getChildAt(0);
        TextView settingsOption = (TextView) mSortContactsBy.getChildAt(1);

        settingsLabel.setTypeface(Globals.sAdelleSans_SemiBold);

        offlineLabelView.setEnabled(enable);
        offlineHintView.setEnabled(enable);
        settingsLabel.setEnabled(enable);
        settingsOption.setEnabled(enable);
        mShowOfflineGroup.setClickable(enable);
        mShowOfflineGroup.setEnabled(enable);
        mShowOfflineGroup.setFocusable(enable);
        mSortContactsBy.setClickable(enable);
        mSortContactsBy.setEnabled(enable);
        mSortContactsBy.setFocusable(enable);
        offlineCheckView.setClickable(enable);
        offlineCheckView.setEnabled(enable);
        offlineCheckView.setFocusable(enable);
    }
    /**
     * Asks the buddy list manager for the member-directory entry only when signed on with a known
     * user id; the reply arrives as a MemberDirEvent.
     */
    public void getMemberDir()
    {
        if (   (mSession != null) && mSession.isSignedOn()
                && (mBuddyListManager != null)
                && (mUser != null) && !StringUtil.isNullOrEmpty(mUser.getAimId())
                )
        {
            mBuddyListManager.getMemberDir(mUser.getAimId());
        }
    }

    /**
     * Sends an empty status and clears the label at once, without waiting for
     * "statusMsgClearResult", which clears it again.
     */
    private void clearAimStatus()
    {
        new SetStatus("", "aim").execute();
        if (mStatusText != null)
        {
            mStatusText.setText("");
        }
    }

    /**
     * Shows a TimePickerDialog for the quiet-hours start or end time and saves the chosen time
     * back through the activity's preference manager.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * Stays 0 until onCreateDialog reads it from the arguments; onTimeSet relies on that, and
         * the dialog is always created before a time can be set.
         */
        int type=0;
        // Static and public with a no-argument constructor, as the support library's FragmentManager
        // requires to recreate it; the type is kept in its arguments, and what it uses of the
        // screen is taken from the screen it is shown on.
        private AIMPreferenceManager mAIMPrefrenceManager;
        private LinearLayout mQuietHoursFrom;
        private LinearLayout mQuietHoursTo;
        public TimePickerFragment(){
        }
        /**
         * Puts the type in the arguments instead of a field, so it survives when the fragment
         * manager recreates the fragment through the no-argument constructor.
         */
        TimePickerFragment(int type){
            Bundle arguments=new Bundle();
            arguments.putInt("type", type);
            setArguments(arguments);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment must be shown from SettingsActivity; the cast gives it the preference
            // manager and the two time rows it updates.
            SettingsActivity settings=(SettingsActivity) getActivity();
            type=getArguments().getInt("type");
            mAIMPrefrenceManager=settings.mAIMPrefrenceManager;
            mQuietHoursFrom=settings.mQuietHoursFrom;
            mQuietHoursTo=settings.mQuietHoursTo;
            int hour=0,minute=0;
            // When quiet hours are off, both pickers start at the current time instead of the
            // stored one.
            boolean isQuietHoursEnable=mAIMPrefrenceManager.getQuietHoursPreference("quiet_hr");
            final Calendar c = Calendar.getInstance();
            switch (type){
                case FROM_QUIET_HOUR_TIME_PICKER:
                    if(isQuietHoursEnable){
                        try {
                            // Stored text such as "22:30" splits into hour 22 and minute 30. A
                            // null stored value raises NullPointerException, and the current time
                            // is used instead.
                            hour = Integer.parseInt(mAIMPrefrenceManager.getQuietHoursFrom("quiet_hr_from").split(":")[0]);
                            minute = Integer.parseInt(mAIMPrefrenceManager.getQuietHoursFrom("quiet_hr_from").split(":")[1]);
                        }
                        catch (NullPointerException e){
                            hour=c.get(Calendar.HOUR_OF_DAY);
                            minute=c.get(Calendar.MINUTE);
                        }
                    }
                    else {
                        hour=c.get(Calendar.HOUR_OF_DAY);
                        minute=c.get(Calendar.MINUTE);
                    }
                    break;
                case TO_QUIET_HOUR_TIME_PICKER:
                    if(isQuietHoursEnable){
                        try{
                            hour = Integer.parseInt(mAIMPrefrenceManager.getQuietHoursTo("quiet_hr_to").split(":")[0]);
                            minute = Integer.parseInt(mAIMPrefrenceManager.getQuietHoursTo("quiet_hr_to").split(":")[1]);
                        }
                        catch (NullPointerException e){
                            hour=c.get(Calendar.HOUR_OF_DAY);
                            minute=c.get(Calendar.MINUTE);
                        }

                    }
                    else {
                        hour=c.get(Calendar.HOUR_OF_DAY);
                        minute=c.get(Calendar.MINUTE);
                    }

                    break;
            }
            // A dark device-default theme; 24-hour mode follows the device's setting.
            return new TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK, this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The time is built without zero padding, so 9:05 is stored as "9:5". Parsing with
            // "HH:mm" still accepts it, giving a hint of "09:05 AM", and the split in
            // onCreateDialog reads 9 and 5.
            String str=String.valueOf(hourOfDay)+":"+String.valueOf(minute);
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
            switch (type) {
                case FROM_QUIET_HOUR_TIME_PICKER:
                // Stores the start time first, then writes the 12-hour form straight into the
                // activity's start row, so the screen updates without a full redraw.
                mAIMPrefrenceManager.setQuietHoursFrom("quiet_hr_from",str);
                    try {
                        Date _24HourDt = _24HourSDF.parse(str);
                        TextView hintView=(TextView) mQuietHoursFrom.findViewById(R.id.hintText);
                        hintView.setText(_12HourSDF.format(_24HourDt));
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                        break;
                case TO_QUIET_HOUR_TIME_PICKER:
                    // The end time follows the same path and updates the end row.
                    mAIMPrefrenceManager.setQuietHoursTo("quiet_hr_to",str);
                    try {
                        Date _24HourDt = _24HourSDF.parse(str);
                        TextView hintView=(TextView) mQuietHoursTo.findViewById(R.id.hintText);
                        hintView.setText(_12HourSDF.format(_24HourDt));
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    break;
            }
        }
    }
}
