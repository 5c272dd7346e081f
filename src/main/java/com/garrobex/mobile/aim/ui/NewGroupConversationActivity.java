/*
 * Screen for creating a group chat: the user enters a name, invitees and an opening message, can
 * pick an icon image, and taps send. Send asks the ConversationManager to create the chat and
 * shows a non-cancelable progress dialog. The reply comes later as a CreateIMServEvent to a
 * listener registered in onCreate and removed in onDestroy. For a non-empty chat id, that listener
 * uploads the picked image as a 64x64 JPEG, invites the parsed names and opens
 * ConversationActivity. For any non-null event it dismisses the dialog and finishes. The image
 * comes from the gallery or the camera, and onActivityResult routes each source's result to
 * onImagePickedHelper, which stores the Uri the listener later reads.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.CreateIMServEvent;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.UploadCustomExpression;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class NewGroupConversationActivity extends MetricsNoActionBarActivity {

  /////////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////////
  public static final int ADD_PHOTO_DIALOG = 2;
  /**
   * Dialog ids for showDialog/onCreateDialog; the image request codes below must match the order
   * of the entries in R.array.imagePickerChoices.
   */
  private static final int CREATE_IM_SERV_DIALOG = 1;
  /**
   * Key under which the camera output path is kept in Globals temp state between launching the
   * camera and handling its result.
   */
  private static final String KEY_STATE_IMAGE_FILENAME = "aol.client.newgroupconversation.filename";
  private static final int IMAGE_GALLERY = 0;
  private static final int IMAGE_CAMERA = 1;
  /**
   * Used when no camera directory could be made; the camera then returns only a small bitmap in
   * the result extras instead of writing a file.
   */
  private static final int IMAGE_CAMERA_SMALL = 2;

  /////////////////////////////////////////////////////////////////////////////
  // Private Data Members
  /////////////////////////////////////////////////////////////////////////////
  private FilteredUserListAdapter mAdapter;
  private ConversationManager mConversationManager;
  private EditText mChatGroupNameEditText;
  private EventManager mEventManager;
  private EditText mMessageEditText;
  private MultiAutoCompleteTextView mInviteNamesTextView;
  private Button mPicnicIconButton;
  private ImageView mPicnicIconImage;
  private Button mSendButton;
  private Session mSession;
  private ProgressDialog mProgressDialog;
  private EventListener<CreateIMServEvent> mCreateIMServEventListener = new EventListener<CreateIMServEvent>() {
    @Override
    public boolean onEvent(CreateIMServEvent event) {
      // A null event does nothing: the dialog stays up and the activity stays open.
      if (event != null) {
    	String imServ = event.getIMServId();
    	// An empty id skips the upload, invites and navigation, but the code below still dismisses
    	// the dialog and finishes.
    	if(!StringUtil.isNullOrEmpty(imServ)){
    	  if (mPicnicImageUri != null) {
    	    // The image is loaded at about 64 pixels and then forced to exactly 64x64 without
    	    // filtering, so a non-square picture is stretched rather than cropped.
    	    Bitmap bmp = AIMUtils.getBitmap(NewGroupConversationActivity.this, mPicnicImageUri, 64);
    	    if (bmp != null) {
    	    bmp = Bitmap.createScaledBitmap(bmp, 64, 64, false);
    	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	    // JPEG quality 90; the resulting bytes become the chat's custom expression via
    	    // UploadCustomExpression.
    	    bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
    	    UploadCustomExpression ue = new UploadCustomExpression(imServ, bytes.toByteArray());
    	    ue.execute();
    	    }
    	  }
    	  Editable inviteNames = mInviteNamesTextView.getText();
    	  if (inviteNames != null) {
    	    // Leading and trailing commas and spaces are dropped and names are split on commas with
    	    // any surrounding spaces, so no entry keeps a space or comes out empty.
    	    String[] strArray = TextUtils.split(inviteNames.toString().replaceAll("^[\\s,]+|[\\s,]+$", ""), "\\s*,\\s*");
    	    mConversationManager.invitePeopleToIMServ(event.getIMServId(), strArray);
    	    Intent startNewConversationIntent = new Intent(NewGroupConversationActivity.this, ConversationActivity.class);
    	    Editable e = mMessageEditText.getText();
    	    // The typed message, or null, is handed to ConversationActivity to send; this activity
    	    // does not send it.
    	    startNewConversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.Message", e != null ? e.toString() : null);
            startNewConversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.FriendlyName", event.getIMServName());
    		startNewConversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.ImServId", event.getIMServId());
    		// The chat id is passed both as the ImServId and as the UniqueId that
    		// ConversationActivity uses to identify the conversation.
    		startNewConversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", event.getIMServId());
    		MetricsApplication.pageview("Conversation History View (PV)");
    		startActivity(startNewConversationIntent);
    	  }
    	}
        // The dialog exists only if showDialog ran on send, so it is null-checked before
        // dismissal.
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
        }
        // Finishing here removes this screen, so back navigation from the new conversation skips
        // the creation form.
        finish();
      }
      return false;
    }
  };
  /**
   * Set by onImagePickedHelper and read by the event listener; it stays null when no image was
   * picked, and then no upload happens.
   */
  private Uri mPicnicImageUri;
  
  /////////////////////////////////////////////////////////////////////////////
  // Activity Overrides
  /////////////////////////////////////////////////////////////////////////////
  protected Dialog onCreateDialog(int id) {
    // Stays null for an unknown id, which is returned as is.
    Dialog dialog = null;

    switch (id) {
      case CREATE_IM_SERV_DIALOG:
        // Built once and reused, so the listener above can dismiss the same instance that was
        // shown.
        if (mProgressDialog == null) {
          mProgressDialog = new ProgressDialog(this);
          mProgressDialog.setTitle("Create new chat");
          mProgressDialog.setMessage("Please wait while we are creating a new chat for you ...");
          mProgressDialog.setIndeterminate(true);
          // Not cancelable, so the user waits until the CreateIMServEvent listener dismisses it.
          mProgressDialog.setCancelable(false);
        }
        dialog = mProgressDialog;
        break;
      case (ADD_PHOTO_DIALOG):
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upload_photo);
        builder.setItems(R.array.imagePickerChoices,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int option) {
                    // The option index is compared with the request-code constants, so choices 0
                    // and 1 map to gallery and camera; any other index launches nothing.
                    switch (option) {
                      case IMAGE_GALLERY:
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, IMAGE_GALLERY);
                        break;

                      case IMAGE_CAMERA:
                        int requestCode = 0;

                        // Without a usable camera directory, fall back to the small in-memory capture
                        File cameraDir = AIMUtils.getCameraDir();
                        // Example: the directory is missing and mkdirs succeeds, so IMAGE_CAMERA
                        // is used; if mkdirs fails, IMAGE_CAMERA_SMALL is used.
                        if (cameraDir.exists() == false) {
                          if (cameraDir.mkdirs())
                            requestCode = IMAGE_CAMERA;
                          else
                            requestCode = IMAGE_CAMERA_SMALL;
                        } else
                          requestCode = IMAGE_CAMERA;

                        Intent inte = new Intent("android.media.action.IMAGE_CAPTURE");

                        if (requestCode == IMAGE_CAMERA) {
                          // Timestamped name, for example IMG followed by the current milliseconds
                          // and .jpg, so each capture gets its own file.
                          File photo = new File(cameraDir, "IMG" + System.currentTimeMillis() + ".jpg");
                          inte.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                          
                          // The path is saved in shared temp state so onActivityResult can find
                          // the file, because the camera result for EXTRA_OUTPUT does not carry
                          // it.
                          Globals.putTempState(KEY_STATE_IMAGE_FILENAME, photo.getAbsolutePath());
                        }

                        // The request code sent here decides which case in onActivityResult
                        // handles the returned data.
                        startActivityForResult(inte, requestCode);
                        break;
                    }
                  }
                });
        dialog = builder.create();
        break;

    }
    return dialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_group_conversation);
    mSession = Globals.getSession();
    mEventManager = mSession.getEventManager();
    mConversationManager = mSession.getConversationManager();
    mSendButton = (Button) findViewById(R.id.imSendButton);
    mSendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Editable e = mChatGroupNameEditText.getText();
        // Names under two characters, including an empty field, only show a toast; a null Editable
        // goes through as a null chat name.
        if(e !=null && e.length() < 2){
          Toast.makeText(NewGroupConversationActivity.this, getResources().getString(R.string.picnic_name_too_short), Toast.LENGTH_LONG).show();
        } else{
          mConversationManager.createIMServ((e != null) ? e.toString() : null);
          // The progress dialog appears right after the request is sent and remains until the
          // CreateIMServEvent listener runs.
          showDialog(CREATE_IM_SERV_DIALOG);
        }
      }
    });
    mChatGroupNameEditText = (EditText) findViewById(R.id.chatGroupNameEditText);
    mInviteNamesTextView = (MultiAutoCompleteTextView) findViewById(R.id.inviteNamesEditText);
    mAdapter = new FilteredUserListAdapter(this);
    mInviteNamesTextView.setAdapter(mAdapter);
    // CommaTokenizer appends ", " after each completed name, which is why the invite parser strips
    // trailing commas and spaces.
    mInviteNamesTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    mMessageEditText = (EditText) findViewById(R.id.messageEditText);
    // Registered only after the views are looked up, because the listener reads the invite and
    // message fields.
    mEventManager.addEventListener(mCreateIMServEventListener);
    mPicnicIconButton = (Button)findViewById(R.id.picnicIconButton);
    mPicnicIconButton.setOnClickListener(new View.OnClickListener() {
      @SuppressWarnings("deprecation")
      public void onClick(View v) {
        showDialog(ADD_PHOTO_DIALOG);
      }
    });
    mPicnicIconImage = (ImageView)findViewById(R.id.picnicIconImage);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removed in onDestroy to match the registration in onCreate, so the event manager stops
    // calling into this finished activity.
    mEventManager.removeEventListener(mCreateIMServEventListener);
  }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed pickers are ignored, and the previously picked image, if any, is
		// kept.
		if( resultCode == Activity.RESULT_OK ) {
			Uri uri = null;
			switch(requestCode) {
				case IMAGE_GALLERY:
					uri = data.getData();
					onImagePickedHelper(uri);
					break;
				
				case IMAGE_CAMERA:
					// The saved path is removed right after it is read, so a stale path is never
					// reused by a later capture.
					String filename = Globals.getTempState(KEY_STATE_IMAGE_FILENAME);
					Globals.removeTempState(KEY_STATE_IMAGE_FILENAME);
					
					if (filename != null) {
						File image = new File(filename);
						if (image.exists() == false) 
							// Fall back to the newest file in the camera directory
							image = AIMUtils.findNewestFile(new File(AIMUtils.getBaseCameraDir()));
						
						// findNewestFile may return null, and then no image is set.
						if (image != null) {
							uri = Uri.fromFile(image);
							onImagePickedHelper(uri);
						}
					}
					break;
				
				case IMAGE_CAMERA_SMALL:
					// In the small-capture path, the camera supplies a bitmap under the "data"
					// extra, which is stored in MediaStore to obtain a Uri.
					Bitmap bm = (Bitmap)data.getExtras().get("data");
					String str = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
					if (!StringUtil.isNullOrEmpty(str)) {
						uri = Uri.parse(str);
						onImagePickedHelper(uri);
					}
					break;
			}
		}
	}
	
	/**
	 * Gather information on a picked image from the Uri.
	 * @param uri The Uri corresponding to the picked image.
	 */
	private void onImagePickedHelper(Uri uri) {
	  // The Uri is stored even when it is null or no preview loads, so the upload on creation uses
	  // whatever was last picked.
	  mPicnicImageUri = uri;
		Bitmap bmp = null;
		if (uri != null && mPicnicIconImage != null) {
			// The preview is decoded at the larger of the view's width and height.
			int sz = Math.max(mPicnicIconImage.getWidth(), mPicnicIconImage.getHeight());
			bmp = AIMUtils.getBitmap(this, uri, sz);
			if (bmp != null)
			  mPicnicIconImage.setImageBitmap(bmp);
		}
		
	}
}
