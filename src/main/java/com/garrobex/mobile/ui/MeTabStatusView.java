/*
 * Runs the screen where the user writes a status message and posts it with optional photos, a
 * location and cross-post services. onCreate binds the views in initControls, registers event
 * listeners on the session's EventManager and asks the lifestream manager for the available
 * services. Text edits, photo changes, location changes, service changes and network events all
 * lead to updatePostState, which decides whether the set-status button is enabled. Posting is two
 * steps when photos are attached: finishEditingStatus uploads them, the upload-result event
 * supplies media IDs, and only then does sendStatusReqIfPossible send the status. The
 * status-result event clears the chosen location and finishes the activity.
 */
package com.garrobex.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.lifestream.LifestreamGetServicesResult;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.events.LifestreamGetServicesEvent;
import com.garrobex.mobile.events.LifestreamPhotoEvent;
import com.garrobex.mobile.events.LocationDetectorEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.BuddyListManagerBase;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.IdentityManager;
import com.garrobex.mobile.models.IdentityPreference;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.CSVList;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MeTabStatusView extends MetricsActivity {
    /**
     * Request codes for startActivityForResult. They stay distinct from the IMAGE_* codes (0 to
     * 2), so onActivityResult can switch on all of them in one place.
     */
    private static final int          LIFESTREAM_LOCATIONS                 = 3;
    private static final int          CROSS_POST_SERVICE_LIST              = 4;

    /**
     * IMAGE_CAMERA writes a full-size file to a known path. IMAGE_CAMERA_SMALL is used when that
     * directory cannot be made, and the camera then returns only a bitmap in the "data" extra.
     */
    private static final int          IMAGE_GALLERY                        = 0;
    private static final int          IMAGE_CAMERA                         = 1;
    private static final int          IMAGE_CAMERA_SMALL                   = 2;

    public static final String REPORT_STATUS_MESSAGE = "BLBTN:InlineStatusMessage";

    /**
     * Dialog IDs passed to showDialog and switched on in onCreateDialog and onPrepareDialog. They
     * are a separate namespace from the request codes, so equal values such as 3 do not clash.
     */
    private static final int          DIALOG_ATTACH_PHOTO                  = 3;
    private static final int          DIALOG_CHARACTER_COUNTER_HELP        = 8;
    private static final int          DIALOG_UPLOAD_PHOTO                  = 2;
    private static final int     DIALOG_SET_ICON                      = 1;
    private static final int     DIALOG_DETECTING_LOCATION            = 4;
    private static final int     DIALOG_LOCATION_SERVICE_STATE        = 5;
    private static final int     DIALOG_LOCATION_COULD_NOT_BE_DETERMINED = 6;
    private static final int          DIALOG_PROGRESS_FOR_POST             = 7;
    /**
     * Once this many photos are attached, updatePhotoPreview disables the add button in the attach
     * dialog.
     */
    private static final int          MAX_UPLOAD_PHOTOS                    = 5;

    /**
     * Key in Globals temp state, not in the Bundle, under which the chosen camera output path is
     * stored while the camera runs. onActivityResult reads it and then removes it.
     */
    private static final String KEY_STATE_IMAGE_FILENAME               = "aol.client.metabstatusview.filename";

    /**
     * Bundle key for the attached photos. Each URI is saved as its full string, and onCreate
     * parses it back into the same URI.
     */
    public static final String extrasStatePackage                      = "aol.client.metabstatusview.uris";
    /**
     * Bundle key for mOpenedLSPhotoDialog, so a camera result after recreation is still attached.
     */
    private static final String KEY_STATE_OPENED_LS_PHOTO_DIALOG       = "aol.client.metabstatusview.openedlsphoto";
    /**
     * 10,000 ms, which is how long LocationDetectTimeout waits after detection starts before it
     * gives up.
     */
    private static final int LOCATION_WAIT_TIMEOUT                     = 1000 * 10;

    /**
     * Photos chosen but not yet uploaded. The list is saved and restored across recreation, and it
     * is cleared when the upload result arrives.
     */
    private ArrayList<Uri> mPhotoUrisToUpload                        = new ArrayList<Uri>();
    /**
     * Media IDs from the last upload result. sendStatusReqIfPossible copies them into the request
     * and then clears them.
     */
    private ArrayList<String> mMediaIdsToPost                          = new ArrayList<String>();
    /**
     * Services the user has selected for cross-posting. showServiceCap loads them from the
     * manager, and the CrossPostServiceListActivity result replaces them.
     */
    private ArrayList<String> mCrossPostServiceList                    = new ArrayList<String>();
    /**
     * Filled by the getServicesResult event and handed to the service-selection activity. It stays
     * empty until that event arrives.
     */
    private ArrayList<String> mCrossPostableServices                   = new ArrayList<String>();
    /**
     * Only services in this list are ever added to or removed from the ignore list by
     * setStatusCrossPostPreference.
     */
    private ArrayList<String> mSyncedServiceList                       = new ArrayList<String>();

    private EditText             mStatusMsg;
    private Button               mSetStatusButton;
    private Button               mAddLocationButton;
    private Button               mPostToButton;
    private ImageView            mCrossPostToLifestream;
    private ImageView            mCrossPostToFacebook;
    private ImageView            mCrossPostToTwitter;
    private ImageView            mCrossPostToMyspace;
    private ImageView            mCrossPostToFoursquare;
    private Button               mAttachPhotoAdd;

    private View                 mAttachPhotoLayout;

    private LinearLayout         mAttachPhotoThumbs;

    private CharacterCountBar    mCharacterCountBar;
    private ImageView            mCharacterCountHelpIcon;

    private ImageView            mThumbnail;
    private TextView             mThumbnailLabel;

    /**
     * Set to true when the upload chooser is prepared and to false for the set-icon chooser.
     * postProcessCamera attaches a camera photo only while it is true.
     */
    private boolean              mOpenedLSPhotoDialog;

    private Session              mSession;
    private LifestreamManagerBase mLifestreamManager;
    private EventListener<LifestreamPhotoEvent>                mLifestreamPhotoEventListener;
    private EventManager         mEventManager;
    private EventListener<UserEvent>                           mUserEventListener;
    private EventListener<LocationDetectorEvent>               mLocationDetectorEventListener;
    /**
     * The most recently posted timeout runnable. It is cancelled when detection reports back, when
     * the progress dialog is cancelled, when a new detection starts, or on destroy.
     */
    private LocationDetectTimeout  mLocationDetectTimeout;
    /**
     * True from the start of a photo upload until its result arrives. While it is true,
     * sendStatusReqIfPossible sends nothing.
     */
    private boolean              mPendingPhotoUploads;

    private BuddyListManagerBase   mBuddyListManager;

    /**
     * Services the user has turned off for cross-posting. It is reloaded from the current identity
     * in updateServiceIcons, edited per service, and then handed back to the lifestream manager.
     */
    private CSVList mServiceIgnoreList;

    private IdentityManager      mIdentityManager;
    private IdentityPreference   mCurrentIdentity;

    /**
     * Last value returned by updateNetworkStatusIndicator. While it is false, every action button
     * stays disabled.
     */
    private boolean             mIsConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mSession = Globals.getSession();
        // With no session, the activity closes before anything is bound. finish() does not return,
        // so when a session exists but is not established, the rest of this setup still runs
        // before the activity closes.
        if (mSession == null) {
            finish();
            return;
        } else if (mSession.isEstablished() == false) finish();

        mIdentityManager = mSession.getIdentityManager();
        mCurrentIdentity = mIdentityManager.getCurrentIdentity();

        // The layout must be set before initControls, because that method looks up every view in
        // it.
        setContentView(R.layout.metab_status);

        initControls();

        mEventManager = mSession.getEventManager();
        mEventManager.addEventListener(mNetworkEventListener);
        mEventManager.addEventListener(mSessionEventListener);
        // Runs after initControls, so mSetStatusButton is bound and the button states are applied
        // right away.
        checkNetworkStatus();
        // The listener is registered before the request, so a result delivered through the event
        // manager is not missed.
        mEventManager.addEventListener(mLifestreamGetServicesEventListener);
        mLifestreamManager.getServices(null);
        // Sets the service icons from what the manager already holds. The getServices result only
        // updates mCrossPostableServices.
        showServiceCap();
        // Restores the attached photos and the chooser flag. The list is replaced only when a
        // saved array is present.
        if (savedInstanceState != null) {
            mOpenedLSPhotoDialog = savedInstanceState.getBoolean(KEY_STATE_OPENED_LS_PHOTO_DIALOG);
            String[] uriNames = savedInstanceState.getStringArray(extrasStatePackage);
            if (uriNames != null) {
                mPhotoUrisToUpload.clear();
                for (int i = 0; i < uriNames.length; i++) {
                    mPhotoUrisToUpload.add(Uri.parse(uriNames[i]));
                }
            }
        }
        // An upload result continues the post with the returned media IDs. An upload error closes
        // the progress dialog and the screen without sending the status.
        mLifestreamPhotoEventListener = new EventListener<LifestreamPhotoEvent>() {
            public boolean onEvent(LifestreamPhotoEvent event) {
                String eventType = event.getType();
                if (eventType.equals("photosUploadResult")) {
                    onUploadPhotosToLifestream(event);
                }
                if (eventType.equals("photoUploadError")) {
                    dismissProgressDialog(R.string.saving_please_wait);
                    finish();
                }

                return false;
            }
        };
        mEventManager.addEventListener(mLifestreamPhotoEventListener);
        // The status update result means the post is done, so the chosen location is cleared for
        // the next compose and the screen closes.
        mUserEventListener = new EventListener<UserEvent>() {
            public boolean onEvent(UserEvent event) {
                if (event.getType().equals("statusMsgUpdateResult")) {
                    mLifestreamManager.setSelectedStatusLocation(null);
                    finish();
                }
                return false;
            }
        };
        mEventManager.addEventListener(mUserEventListener);
        // One-shot listener that removes itself on the first detector event. It is added only by
        // showLifestreamLocations. A null location leads to the dialog offering location settings,
        // and a real one opens the place list for those coordinates.
        mLocationDetectorEventListener = new EventListener<LocationDetectorEvent>() {
            public boolean onEvent(LocationDetectorEvent event) {
                mEventManager.removeEventListener(mLocationDetectorEventListener);
                resetDetectingLocationDialog();
                Location location = event.getLocation();
                if (mLocationDetectTimeout != null) {
                    mLocationDetectTimeout.cancel();
                }
                if (location != null) {
                    displayLifestreamLocations(location.getLatitude(), location.getLongitude());
                } else {
                    showDialog(DIALOG_LOCATION_SERVICE_STATE);
                }
                return false;
            }
        };
        // Shows the name of a location the manager already has selected, for example one that
        // survived recreation.
        refreshAddLocationButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Each URI is stored as its string form, in list order, so onCreate rebuilds the same
        // list.
        String[] uriNames = new String[mPhotoUrisToUpload.size()];
        for (int i = 0; i < mPhotoUrisToUpload.size(); i++) {
            uriNames[i] = mPhotoUrisToUpload.get(i).toString();
        }
        outState.putStringArray(extrasStatePackage, uriNames);
        outState.putBoolean(KEY_STATE_OPENED_LS_PHOTO_DIALOG, mOpenedLSPhotoDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Detaches every listener this screen registered, so events after destruction never touch
        // these views.
        if (mEventManager != null) {
            mEventManager.removeEventListener(mUserEventListener);
            mEventManager.removeEventListener(mLifestreamPhotoEventListener);
            mEventManager.removeEventListener(mNetworkEventListener);
            mEventManager.removeEventListener(mSessionEventListener);
            mEventManager.removeEventListener(mLifestreamGetServicesEventListener);
            mEventManager.removeEventListener(mLocationDetectorEventListener);
        }

        // The timeout runnable stays queued on the session handler, so it is cancelled here and
        // does nothing if it still runs.
        if (mLocationDetectTimeout != null) {
            mLocationDetectTimeout.cancel();
        }

        dismissProgressDialog(R.string.saving_please_wait);
        super.onDestroy();
    }

    /**
     * Only saving_please_wait maps to a dialog, and any other message ID is ignored.
     * dismissProgressDialog follows the same rule.
     */
    public void showProgressDialog(int msgId) {
        if (msgId == R.string.saving_please_wait) {
            showDialog(DIALOG_PROGRESS_FOR_POST);
        }
    }

    public void dismissProgressDialog(int msgId) {
        if (msgId == R.string.saving_please_wait) {
            removeDialog(DIALOG_PROGRESS_FOR_POST);
        }
    }

    private void showDetectingLocationProgressDialog() {
        showDialog(DIALOG_DETECTING_LOCATION);
    }

    /**
     * Root of the external DCIM folder. The capture folder is made under it, and it is searched
     * for the newest file when the expected capture file is missing.
     */
    private String getBaseCameraDir() {
        return Environment.getExternalStorageDirectory() + "/DCIM";
    }

    private File getCameraDir() {
        File dir = new File(getBaseCameraDir() + "/Camera/aol");
        return dir;

    }

    /**
     * The Activity caches each dialog built here until removeDialog is called. The progress
     * dialogs are removed, not dismissed, so the next showDialog builds them fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogToShow = null;

        switch (id) {
        case DIALOG_SET_ICON:
        case DIALOG_UPLOAD_PHOTO:
            // Both IDs share one chooser, and only the title differs. Whether a camera photo is
            // attached is decided by mOpenedLSPhotoDialog, which onPrepareDialog sets.
            final boolean isAttachment = (id == DIALOG_UPLOAD_PHOTO);
            dialogToShow = new AlertDialog.Builder(this)
                    .setTitle(isAttachment ? getResources().getString(R.string.upload_photo)
                            : getResources().getString(R.string.set_buddy_icon))
                    .setItems(R.array.imagePickerChoices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int option) {
                            switch (option) {

                            case 0: // pick from gallery
                                Intent gallery = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(gallery, IMAGE_GALLERY);
                                break;

                            case 1: // take a photo
                                // fall back to the small in-memory image if the
                                // camera directory can't be created

                                int whichcamera = IMAGE_CAMERA;

                                // If the capture folder is missing and mkdirs fails, the capture
                                // switches to IMAGE_CAMERA_SMALL and no output file is given.
                                File dir = getCameraDir();

                                if (!dir.exists()) {
                                    if (!dir.mkdirs()) {
                                        whichcamera = IMAGE_CAMERA_SMALL;
                                    }
                                }

                                Intent imgCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (whichcamera == IMAGE_CAMERA) {
                                    // The file name uses the current millisecond time to keep it
                                    // unique. The absolute path goes into temp state so
                                    // onActivityResult can find the file.
                                    File tmpFile = new File(dir, "IMG" + System.currentTimeMillis()
                                            + ".jpg");
                                    imgCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(tmpFile));
                                    Globals.putTempState(KEY_STATE_IMAGE_FILENAME,
                                            tmpFile.getAbsolutePath());
                                }

                                startActivityForResult(imgCapture, whichcamera);
                                break;

                            default:
                                break;
                            }

                        }
                    }).create();

            break;

        case DIALOG_ATTACH_PHOTO:

            // Shows the single attach layout inflated in initControls. onPrepareDialog rebuilds
            // its thumbnails each time, and cancelling it refreshes the thumbnail preview.
            dialogToShow = new AlertDialog.Builder(this).setTitle(R.string.attached_photos)
                    .setIcon(0).setView(mAttachPhotoLayout)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            updatePhotoPreview(); // update thumbnail
                        }
                    }).create();

            break;

        case DIALOG_DETECTING_LOCATION:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getResources().getString(R.string.detecting_location));
            dlg.setIndeterminate(true);
            dlg.setCancelable(true);
            // Cancelling stops the timeout and the detector and removes the dialog, so no "could
            // not be determined" dialog appears afterwards.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mLocationDetectTimeout != null) {
                        mLocationDetectTimeout.cancel();
                    }
                    mLifestreamManager.cancelLocationDetection();
                    resetDetectingLocationDialog();
                }
            });
            dialogToShow = dlg;
            break;

        // Shown when the detector returns a null location. The positive button opens the system
        // location settings.
        case DIALOG_LOCATION_SERVICE_STATE:
            dialogToShow = new AlertDialog.Builder(this)
                    .setMessage(R.string.location_service_message)
                    .setPositiveButton(R.string.location_service_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MeTabStatusView.this.launchLocationSettings();
                                }

                            })
                    .setNegativeButton(R.string.location_service_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            break;

        // Shown by LocationDetectTimeout when detection is still running after the wait.
        case DIALOG_LOCATION_COULD_NOT_BE_DETERMINED:
            dialogToShow = new AlertDialog.Builder(this).setTitle(R.string.add_location)
                    .setMessage(R.string.location_could_not_be_determined)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MeTabStatusView.this.launchLocationSettings();
                        }
                    }).create();
            break;
        case DIALOG_PROGRESS_FOR_POST:
            ProgressDialog postProgressDlg = new ProgressDialog(this);
            postProgressDlg.setMessage(getResources().getString(R.string.saving_please_wait));
            dialogToShow = postProgressDlg;
            break;

        // Opened from the character count bar, and only while the help icon is showing.
        case DIALOG_CHARACTER_COUNTER_HELP:
            dialogToShow = new AlertDialog.Builder(this)
                    .setTitle(R.string.link_added_title)
                    .setMessage(R.string.link_added_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            break;
        }

        return dialogToShow;
    }

    /**
     * Removing rather than dismissing discards the cached dialog, so a later detection gets a new
     * one.
     */
    private void resetDetectingLocationDialog() {
        removeDialog(DIALOG_DETECTING_LOCATION);
    }

    private void launchLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * The add button is re-enabled first and disabled again only when the count is at or above the
     * limit. For example, 3 photos leave it enabled and 5 disable it. The thumbnail shows the most
     * recently added URI.
     */
    public void updatePhotoPreview() {
        mAttachPhotoAdd.setEnabled(true);
        int imageCount = mPhotoUrisToUpload.size();
        if (imageCount == 0) {
            mThumbnail.setImageBitmap(null);
            mThumbnail.setBackgroundResource(R.drawable.photo_placeholder);
            mThumbnailLabel.setText(R.string.add_photos);
        } else {
            mThumbnail.setBackgroundResource(R.drawable.photo_stack);

            if (imageCount >= MAX_UPLOAD_PHOTOS) {
                mAttachPhotoAdd.setEnabled(false);
            }

            Bitmap bm = Utils.getBitmap(Globals.sContext,
                    mPhotoUrisToUpload.get(mPhotoUrisToUpload.size() - 1),
                    64);

            mThumbnail.setBackgroundResource(R.drawable.photo_stack);

            mThumbnail.setImageBitmap(bm);

            // The label is the count plus the singular or plural word, for example "1 " plus the
            // photo string, or "3 " plus the photos string.
            if (mPhotoUrisToUpload.size() == 1) {
                mThumbnailLabel
                        .setText(Integer.toString(mPhotoUrisToUpload.size()) + " "
                                + this.getResources().getString(R.string.photo));
            } else {
                mThumbnailLabel.setText(Integer.toString(mPhotoUrisToUpload.size()) + " "
                        + this.getResources().getString(R.string.photos));
            }
        }
        // The photo count feeds the link flag in updatePostState, so the post state must be
        // recomputed here.
        updatePostState();
    }

    /**
     * Runs on every showDialog, unlike onCreateDialog, so per-showing state is set here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_SET_ICON:
            mOpenedLSPhotoDialog = false;
            break;
        case DIALOG_UPLOAD_PHOTO:
            mOpenedLSPhotoDialog = true;
            break;
        case DIALOG_ATTACH_PHOTO:
            // Thumbnails are rebuilt from the current list, so removals made through them show up
            // the next time the dialog opens.
            mAttachPhotoThumbs.removeAllViews();
            for (int i = 0; i < mPhotoUrisToUpload.size(); i++) {
                SelectedImageView sv = new SelectedImageView(this, mPhotoUrisToUpload.get(i));
                mAttachPhotoThumbs.addView(sv);
            }
            updatePhotoPreview();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. A cancelled pick or capture changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case IMAGE_GALLERY:
                Uri uri = data.getData();

                if (uri != null) {
                    mPhotoUrisToUpload.add(uri);

                    updatePhotoPreview();

                }
                break;
            case IMAGE_CAMERA:
                // If the expected file is missing, the newest file that Utils.findNewestFile finds
                // under DCIM is used instead. If no path was stored, nothing is attached.
                String filename = Globals.getTempState(KEY_STATE_IMAGE_FILENAME);
                Globals.removeTempState(KEY_STATE_IMAGE_FILENAME);
                if (filename != null) {
                    File file = new File(filename);
                    if (!file.exists()) {
                        file = Utils.findNewestFile(new File(getBaseCameraDir()));
                    }
                    if (file != null) {
                        Uri selectedImageUri = Uri.fromFile(file);
                        postProcessCamera(selectedImageUri);
                    }
                }
                break;
            case IMAGE_CAMERA_SMALL:
                Uri selectedImageUri = null;
                // The small capture arrives as a bitmap and is saved to MediaStore to get a URI.
                // If insertImage returns null or empty, a null URI is passed on and only the
                // preview refreshes.
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                String strUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null,
                        null);
                if (!StringUtils.isNullOrEmpty(strUri)) {
                    selectedImageUri = Uri.parse(strUri);
                }
                postProcessCamera(selectedImageUri);

                break;
            case LIFESTREAM_LOCATIONS:
                // LocationsListActivity leaves its choice in the lifestream manager, so the button
                // label is refreshed from there.
                refreshAddLocationButton();
                break;
            case CROSS_POST_SERVICE_LIST:
                // Replaces the selected services with the activity's list and reapplies icons and
                // ignore preferences.
                if (data.getExtras() != null) {
                    mCrossPostServiceList = data.getExtras().getStringArrayList("selectedServiceList");
                    updateServiceIcons();
                }
            default:
                break;
            }
        }
    }

    /**
     * The photo is attached only when the upload chooser started this capture. The flag is then
     * reset so a later camera result is not attached by mistake.
     */
    private void postProcessCamera(Uri selectedImageUri) {
        if (mOpenedLSPhotoDialog && selectedImageUri != null) {
            mPhotoUrisToUpload.add(selectedImageUri);
        }
        updatePhotoPreview();
        mOpenedLSPhotoDialog = false;
    }

    /**
     * Builds the status from the text and the selected location's ID. Nothing is sent while an
     * upload is pending, and the upload result calls this again.
     */
    protected void sendStatusReqIfPossible() {
        String mystatus = mStatusMsg.getText().toString();
        String locationId = null;

        LifestreamLocation location = mLifestreamManager.getSelectedStatusLocation();
        if (location != null) {
            locationId = location.getId();
        }

        if (mystatus == null) {
            mystatus = "";
        }

        if (mPendingPhotoUploads == false) {
            // A copy goes into the request, so clearing mMediaIdsToPost afterwards does not empty
            // the list that was sent.
            ArrayList<String> mediaIdsCopy = new ArrayList<String>(mMediaIdsToPost);
            String pushServices = mLifestreamManager.getUserCrossPostServicesString();
            sendStatusReq(mystatus, mediaIdsCopy, locationId, pushServices);
            mMediaIdsToPost.clear();
        }
    }

    /**
     * Sends through the buddy list manager and records REPORT_STATUS_MESSAGE. Completion comes
     * back as the statusMsgUpdateResult event.
     */
    public void sendStatusReq(String statusMsg, List<String> mediaIds, String locationId,
            String pushServices) {
        mBuddyListManager.setMyStatusReq(statusMsg, mediaIds, locationId, pushServices);
        mSession.reportAction(REPORT_STATUS_MESSAGE);

    }

    /**
     * Binds all views and listeners. The attach layout is inflated once and reused by
     * DIALOG_ATTACH_PHOTO. The count bar and help icon start hidden until updateServiceIcons shows
     * the bar, and the set button starts disabled until updatePostState enables it.
     */
    public void initControls() {
        mSession = Globals.getSession();
        mLifestreamManager = ((Session2Base) Globals.getSession2()).getLifestreamManagerBase();
        mBuddyListManager = ((Session2Base) Globals.getSession2()).getBuddyListManagerBase();

        mSetStatusButton = (Button) this.findViewById(R.id.me_set_status);
        mAddLocationButton = (Button) this.findViewById(R.id.me_add_location);

        mStatusMsg = (EditText) this.findViewById(R.id.me_status);

        mAttachPhotoLayout = getLayoutInflater().inflate(R.layout.attached_photo, null);
        mAttachPhotoThumbs = (LinearLayout) mAttachPhotoLayout.findViewById(R.id.thumbnails);
        mAttachPhotoThumbs.removeAllViews();
        mAttachPhotoAdd = (Button) mAttachPhotoLayout.findViewById(R.id.add_photo_button);
        // Closes the attach dialog and opens the upload chooser, which marks the next camera
        // result for attachment.
        mAttachPhotoAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissDialog(DIALOG_ATTACH_PHOTO);
                showDialog(DIALOG_UPLOAD_PHOTO);
            }
        });

        Button closeButton = (Button) mAttachPhotoLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissDialog(DIALOG_ATTACH_PHOTO);
                updatePhotoPreview(); // update thumbnail
            }
        });

        mPostToButton = (Button) this.findViewById(R.id.me_post_to);
        mCrossPostToLifestream = (ImageView) this.findViewById(R.id.lifestream_icon);
        mCrossPostToFacebook = (ImageView) this.findViewById(R.id.facebook_icon);
        mCrossPostToFoursquare = (ImageView) this.findViewById(R.id.foursquare_icon);
        mCrossPostToTwitter = (ImageView) this.findViewById(R.id.twitter_icon);
        mCrossPostToMyspace = (ImageView) this.findViewById(R.id.myspace_icon);

        mThumbnail = (ImageView) this.findViewById(R.id.me_status_thumb);
        mThumbnailLabel = (TextView) this.findViewById(R.id.me_status_thumb_label);

        mCharacterCountBar = (CharacterCountBar) this.findViewById(R.id.character_count_bar);
        mCharacterCountBar.setVisibility(View.GONE);
        mCharacterCountHelpIcon = (ImageView) this.findViewById(R.id.charcount_help_button);
        mCharacterCountHelpIcon.setVisibility(View.GONE);
        mCharacterCountBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCharacterCountHelpIcon.getVisibility() == View.VISIBLE) showDialog(DIALOG_CHARACTER_COUNTER_HELP);
            }
        });
        mSetStatusButton.setEnabled(false);
        mSetStatusButton.setFocusable(false);

        mStatusMsg.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updatePostState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mPostToButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectCrossPostServiceList();
            }
        });

        mSetStatusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishEditingStatus();
            }
        });

        mAddLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showLifestreamLocations();
            }
        });

        // The thumbnail and its label share one handler. It opens the attach dialog when photos
        // exist and the chooser when none do.
        View.OnClickListener thumbnailListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mPhotoUrisToUpload.size() > 0) {
                    showDialog(DIALOG_ATTACH_PHOTO);
                } else {
                    showDialog(DIALOG_UPLOAD_PHOTO);
                }
            }
        };
        mThumbnail.setOnClickListener(thumbnailListener);
        mThumbnailLabel.setOnClickListener(thumbnailListener);

    }

    /**
     * When connected, updatePostState decides the set button and the location and post-to buttons
     * are enabled. When offline, all three are disabled.
     */
    private void updateScreenButtonState() {
        if (mIsConnected) {
            updatePostState();
            mAddLocationButton.setEnabled(true);
            mAddLocationButton.setFocusable(true);
            mPostToButton.setEnabled(true);
            mPostToButton.setFocusable(true);
        } else {
            mSetStatusButton.setEnabled(false);
            mSetStatusButton.setFocusable(false);
            mAddLocationButton.setEnabled(false);
            mAddLocationButton.setFocusable(false);
            mPostToButton.setEnabled(false);
            mPostToButton.setFocusable(false);
        }
    }

    /**
     * With the count bar shown, an attached photo or a named location sets the link flag. The
     * count returned by setCharCount must be zero or more to allow posting. Without the bar, the
     * text must contain a printable character, so "   " has length 3 but keeps the button
     * disabled.
     */
    private void updatePostState() {
        Editable text = mStatusMsg.getText();
        int count = text.length();
        boolean enableButton = false;
        if (mIsConnected) {
            if (mCharacterCountBar.getVisibility() == View.VISIBLE) {
                boolean link = false;
                if (mPhotoUrisToUpload.size() > 0) {
                    link = true;
                }
                LifestreamLocation location = mLifestreamManager.getSelectedStatusLocation();
                if (location != null && !StringUtils.isNullOrEmpty(location.getName())) {
                    link |= true;
                }
                count = mCharacterCountBar.setCharCount(count, link);
                if (link) {
                    mCharacterCountHelpIcon.setVisibility(View.VISIBLE);
                } else {
                    mCharacterCountHelpIcon.setVisibility(View.GONE);
                }
                if (count >= 0) {
                    enableButton = true;
                }
            } else if (count > 0 && TextUtils.isGraphic(text.toString())) {
                enableButton = true;
            }
        }

        if (enableButton) {
            mSetStatusButton.setEnabled(true);
            mSetStatusButton.setFocusable(true);
        } else {
            mSetStatusButton.setEnabled(false);
            mSetStatusButton.setFocusable(false);
        }
    }

    /**
     * The button shows the selected location's name, or the default label when there is no name.
     * The post state is recomputed because a location affects the link flag.
     */
    private void refreshAddLocationButton() {
        LifestreamLocation location = mLifestreamManager.getSelectedStatusLocation();

        if (location != null && !StringUtils.isNullOrEmpty(location.getName())) {
            mAddLocationButton.setText(location.getName());
        } else {
            mAddLocationButton.setText(R.string.add_location);
        }
        updatePostState();
    }

    /**
     * Passes the selected, synced and cross-postable lists. The choice returns under
     * "selectedServiceList" with request code CROSS_POST_SERVICE_LIST.
     */
    private void selectCrossPostServiceList() {
        Intent newIntent = new Intent(this, CrossPostServiceListActivity.class);
        newIntent.putExtra("selectedServiceList", mCrossPostServiceList);
        newIntent.putExtra("syncedServiceList", mSyncedServiceList);
        newIntent.putExtra("crossPostableServiceList", mCrossPostableServices);
        startActivityForResult(newIntent, CROSS_POST_SERVICE_LIST);
    }

    /**
     * Starts a detection round. Any earlier timeout is cancelled so it cannot close this round's
     * dialog, and a new one is posted on the session handler for 10 s.
     */
    private void showLifestreamLocations() {
        mEventManager.addEventListener(mLocationDetectorEventListener);
        showDetectingLocationProgressDialog();
        mLifestreamManager.detectLocation();
        Handler h = mSession.getHandler();
        if (mLocationDetectTimeout != null) {
            mLocationDetectTimeout.cancel();
        }
        mLocationDetectTimeout = new LocationDetectTimeout();
        h.postDelayed(mLocationDetectTimeout, LOCATION_WAIT_TIMEOUT);
    }

    /**
     * With photos attached, the status text goes with the upload and the status itself waits for
     * the upload result. Otherwise it is sent right away. The progress dialog stays up until the
     * screen finishes.
     */
    private void finishEditingStatus() {
        showProgressDialog(R.string.saving_please_wait);
        if (mPhotoUrisToUpload.size() > 0) {
            mPendingPhotoUploads = true;
            mLifestreamManager.uploadPhotosToLifestream(mPhotoUrisToUpload, mStatusMsg.getText()
                    .toString());
        } else {
            sendStatusReqIfPossible();
        }
    }

    /**
     * Clears the attached photos, stores the returned media IDs, and clears the pending flag
     * before sending, because sendStatusReqIfPossible skips sending while the flag is set.
     */
    public void onUploadPhotosToLifestream(LifestreamPhotoEvent data) {
        mPhotoUrisToUpload.clear();
        mAttachPhotoAdd.setEnabled(true);
        if (mMediaIdsToPost == null) {
            mMediaIdsToPost = new ArrayList<String>();
        }
        mMediaIdsToPost.clear();
        if (data != null) {
            mMediaIdsToPost.addAll(data.mediaIds);
        }
        mPendingPhotoUploads = false;
        sendStatusReqIfPossible();
    }

    /**
     * Removes the first attached URI equal to the argument. The preview is not refreshed here.
     */
    public void removeUri(Uri imageUri) {
        mPhotoUrisToUpload.remove(imageUri);
    }

    /**
     * The post-to button and lifestream icon are always shown. Each of the four services is shown
     * and kept off the ignore list only when selected. Facebook does not turn on the count bar,
     * but the others do. For example, selected ["twitter"] with synced ["facebook","twitter"]
     * shows Twitter and the bar, and adds facebook to the ignore list.
     */
    public void updateServiceIcons() {
        mServiceIgnoreList = mCurrentIdentity.getCrossPostServiceIgnoreList();

        int charCountBarVisibility = View.GONE;
        mPostToButton.setVisibility(View.VISIBLE);
        mCrossPostToLifestream.setVisibility(View.VISIBLE);
        if (mCrossPostServiceList.size() > 0) {
            if (mCrossPostServiceList.contains("facebook")) {
                mCrossPostToFacebook.setVisibility(View.VISIBLE);
                setStatusCrossPostPreference("facebook", true);
            } else {
                mCrossPostToFacebook.setVisibility(View.GONE);
                setStatusCrossPostPreference("facebook", false);
            }
            if (mCrossPostServiceList.contains("foursquare")) {
                mCrossPostToFoursquare.setVisibility(View.VISIBLE);
                setStatusCrossPostPreference("foursquare", true);
                charCountBarVisibility = View.VISIBLE;
            } else {
                mCrossPostToFoursquare.setVisibility(View.GONE);
                setStatusCrossPostPreference("foursquare", false);
            }
            if (mCrossPostServiceList.contains("twitter")) {
                mCrossPostToTwitter.setVisibility(View.VISIBLE);
                setStatusCrossPostPreference("twitter", true);
                charCountBarVisibility = View.VISIBLE;
            } else {
                mCrossPostToTwitter.setVisibility(View.GONE);
                setStatusCrossPostPreference("twitter", false);
            }
            if (mCrossPostServiceList.contains("myspace")) {
                mCrossPostToMyspace.setVisibility(View.VISIBLE);
                setStatusCrossPostPreference("myspace", true);
                charCountBarVisibility = View.VISIBLE;
            } else {
                mCrossPostToMyspace.setVisibility(View.GONE);
                setStatusCrossPostPreference("myspace", false);
            }
        } else {
            mCrossPostToFacebook.setVisibility(View.GONE);
            mCrossPostToFoursquare.setVisibility(View.GONE);
            mCrossPostToTwitter.setVisibility(View.GONE);
            mCrossPostToMyspace.setVisibility(View.GONE);
            setStatusCrossPostPreference("facebook", false);
            setStatusCrossPostPreference("foursquare", false);
            setStatusCrossPostPreference("twitter", false);
            setStatusCrossPostPreference("myspace", false);
        }
        // The edited ignore list goes to the manager before the bar visibility changes.
        // updatePostState then uses the new visibility.
        mLifestreamManager.setStatusCrossPostPreference(mServiceIgnoreList);
        mCharacterCountBar.setVisibility(charCountBarVisibility);
        updatePostState();
    }

    /**
     * Services that are not synced are left alone. Opting in removes the service from the ignore
     * list. Opting out adds it once, creating the list with just that service when there is none.
     */
    private void setStatusCrossPostPreference(String service, boolean crossPost) {
        if (mSyncedServiceList.contains(service)) {
            if (crossPost) {
                if (mServiceIgnoreList != null) {
                    mServiceIgnoreList.remove(service);
                }
            } else {
                if (mServiceIgnoreList == null) {
                    mServiceIgnoreList = new CSVList(service);
                } else {
                    mServiceIgnoreList.addUnique(service);
                }
            }
        }
    }

    /**
     * Reloads the selected and synced services from the manager and redraws the icons and
     * preferences from them.
     */
    public void showServiceCap() {
        mCrossPostServiceList = mLifestreamManager.getUserCrossPostServices();
        mSyncedServiceList = mLifestreamManager.getUserSynchedServices();
        updateServiceIcons();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every prepare, so items never pile up.
        menu.clear();
        getMenuInflater().inflate(R.menu.basemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int optionSelected = item.getItemId();
        if (optionSelected == R.id.detail_menu_help) {
            handled = true;
            Session2Base session2 = (Session2Base) Globals.getSession2();
            // Help opens whichever activity class the session's help activity object belongs to.
            Intent helpIntent = new Intent(this, session2.getHelpActvitiyBase().getClass());
            startActivity(helpIntent);
        } else if (optionSelected == R.id.detail_menu_settings) {
            mLifestreamManager.openLifestreamSettingsPage(this);
            handled = true;

        }
        return handled;
    }

    /**
     * Opens the place list for the detected coordinates. Its result returns under
     * LIFESTREAM_LOCATIONS.
     */
    private void displayLifestreamLocations(double lat, double lon) {
        Intent locationsIntent = new Intent(this, LocationsListActivity.class);
        locationsIntent.putExtra("lat", lat);
        locationsIntent.putExtra("lon", lon);
        startActivityForResult(locationsIntent, LIFESTREAM_LOCATIONS);
    }

    /**
     * Posted to the session handler by showLifestreamLocations. cancel() only sets a flag, so a
     * cancelled instance still runs but does nothing. An active one acts only if detection is
     * still in progress.
     */
    private class LocationDetectTimeout implements Runnable {
        private boolean mCancelled;

        public void run() {
            if (!mCancelled) {
                if (mLifestreamManager.isDetectingLocation()) {
                    mLifestreamManager.cancelLocationDetection();
                    resetDetectingLocationDialog();
                    showDialog(DIALOG_LOCATION_COULD_NOT_BE_DETERMINED);
                }
            }
        }

        public void cancel() {
            mCancelled = true;
        }
    }

    EventListener<NetworkEvent> mNetworkEventListener        = new EventListener<NetworkEvent>() {
        @Override
        public boolean onEvent(NetworkEvent event) {
            checkNetworkStatus();
            return false;
        }
    };

    /**
     * Stores the connectivity flag from the session's indicator update. Button states are applied
     * only once the views are bound.
     */
    private void checkNetworkStatus() {
        if (mSession != null) {
            mIsConnected = mSession.updateNetworkStatusIndicator(MeTabStatusView.this);
            if (mSetStatusButton != null) {
                updateScreenButtonState();
            }
        }
    }

    /**
     * Only "stateChanged" session events trigger a network recheck.
     */
    EventListener<SessionEvent> mSessionEventListener        = new EventListener<SessionEvent>() {
        @Override
        public boolean onEvent(SessionEvent event) {
            if (event.getType().equals("stateChanged")) {
                checkNetworkStatus();
            }
            return false;
        }
    };

    EventListener<LifestreamGetServicesEvent> mLifestreamGetServicesEventListener = new EventListener<LifestreamGetServicesEvent>() {
        @Override
        public boolean onEvent(LifestreamGetServicesEvent event) {
            // Keeps the cross-postable services for the selection activity. A null result leaves
            // the previous list in place.
            if (event.getType().equals("getServicesResult")) {
                LifestreamGetServicesResult services = event.getLifestreamServices();
                if(services != null) {
                    mCrossPostableServices = services.getCrossPostableServices();
                }
            }

            return false;
        }
    };
}
