/*
 * Collects the email, names, birth date, mobile number and password needed to create an account,
 * checks them locally, and sends them with a RegistrationRequest. A static State object pairs the
 * RegistrationData being edited with the request that will send it. The State survives
 * configuration changes through the non-configuration-instance mechanism, with its listener
 * detached before and re-attached in onCreate. Errors and progress are shown as managed dialogs
 * keyed by the integer ids below. On success the result is RESULT_OK with the data, and the
 * confirmation screen is opened. Addresses in the two fixed domains end the screen with the email
 * as the result instead.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.registration.RegistrationData;
import com.garrobex.mobile.core.registration.RegistrationRequest;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;

public class CreateAccountUsingEmailActivity extends MetricsActionBarActivity
{
	/**
	 * Set only on a freshly created RegistrationData in onCreate, not on one restored from saved
	 * state.
	 */
	private static final String SNS_CONFIRMATION_URL_PARAMS = "sitedomain=www.aim.com&lang=en&locale=us&siteState=OrigUrl%3Dhttp%253A%252F%252Fwww.aim.com%252F%2523email-thanks";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must differ from the
	 * others, including DATE_DIALOG, but gaps in the numbering do not matter.
	 */
	static final int INVALID_EMAIL_ALERT = 1;
	static final int PASSWORD_TOO_SHORT_ALERT = 3;
	static final int INVALID_PASSWORD_ALERT = 4;
	static final int INVALID_DOB_ALERT = 5;
	static final int INVALID_IDENTITY_ALERT = 6;
	static final int NETWORK_ERROR_ALERT = 7;
	static final int PROGRESS_DIALOG = 8;
	static final int ALREADY_REGISTERED_ALERT = 9;
	static final int UNABLE_CREATE_ALERT = 10;
	static final int PASSWORD_DO_NOT_MATCH_ALERT = 13;
	/**
	 * Key used both for the parcelable in the saved-instance bundle and for the extra in the
	 * result Intent.
	 */
	static final public String REGISTRATION_DATA = "com.garrobex.mobile.aim.ui.CreateAccountUsingEmailActivity.RegistrationData";

	private EditText mEmailEditText;
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mBirthdayEditText;
	private EditText mMobileNumberEditText;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;

	private Button mSignUpButton;

	/**
	 * Assigned in onCreate before any listener can run, so every handler below may dereference it
	 * without a null check.
	 */
	private State mState; 
	private ProgressDialog mProgressDialog;
	/**
	 * Application context, used only to read this app's package name for the request.
	 */
	private Context mContext;

	/**
	 * The state that must outlive an activity instance. The data object and the request that sends
	 * it are kept together, so a restart cannot pair one with a stale other.
	 */
	static private class State
	{
		//The current RegistrationData object, representing the information required to register
		private RegistrationData mRegistrationData;

		//The actual RegistrationRequest object
		private RegistrationRequest mRegistrationRequest = new RegistrationRequest();

		//Set the RegistrationData object for this activity
		public void setRegistrationData(RegistrationData registrationData) {
			// Pushing the same object into the request means later setter calls on
			// mRegistrationData, such as those in the sign-up handler, are what the request sends.
			mRegistrationData = registrationData;
			mRegistrationRequest.setRegistrationData(registrationData);
		}

		//Sets the package name of the caller on the RegistrationRequest
		public void setRequestingAppPackageName(String requestingAppPackageName) {
			// A null or empty name is ignored, leaving whatever package name the request already
			// held.
			if (!StringUtil.isNullOrEmpty(requestingAppPackageName))
				mRegistrationRequest.setRequestingAppPackageName(requestingAppPackageName);
		}

		//Remove the listener before the State is retained across a configuration change
		public void removeListeners() {
			// Without this, a request that finishes during a rotation would call back into the
			// destroyed activity; onCreate attaches the new instance's listener.
			mRegistrationRequest.removeListener();
		}
	}

	private RegistrationRequest.Listener mRegistrationListener = new RegistrationRequest.Listener()
	{
		@Override
		public void onCompleted(RegistrationRequest registrationRequest)
		{
			// removeDialog also drops the cached progress dialog, so the next
			// showDialog(PROGRESS_DIALOG) builds a fresh one.
			removeDialog(PROGRESS_DIALOG);

			Intent intent = new Intent();
			RegistrationData registrationData = registrationRequest.getRegistrationData();
			intent.putExtra(REGISTRATION_DATA, registrationData);

			// Only an exact 200 counts as success; every other status, including other 2xx codes,
			// goes to the detail-code mapping in onRegistrationError.
			if (registrationRequest.getStatusCode() == 200) {
				// -1 is RESULT_OK. The registration data is returned only for a created account.
				setResult(-1, intent);
				// The argument is null because onRegistrationSuccess does not read it.
				onRegistrationSuccess(null);
			} else {
				onRegistrationError(registrationRequest);
			}
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			// monthOfYear from the picker is zero-based (January is 0) and is stored unchanged, so
			// passing it back to DatePickerDialog when the picker is reopened shows the same
			// month.
			mState.mRegistrationData.setDOBYear(year);
			mState.mRegistrationData.setDOBMonth(monthOfYear);
			mState.mRegistrationData.setDOBDay(dayOfMonth);
			// Writing the formatted date into the birthday field fires mTextWatcher, which may
			// enable the sign-up button.
			updateDisplay();

			// The birthday field had focus when the picker opened, so the keyboard is hidden
			// explicitly.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mBirthdayEditText.getWindowToken(), 0);
		}
	};

    /**
     * Holds the Activity for use as the dialog context inside anonymous listeners, where this
     * would refer to the listener.
     */
    private Activity activity;

    static final int DATE_DIALOG = 0;

    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getString(R.string.create_an_aim_account));

		activity = this;
		//Get the application context
		mContext = getApplicationContext();

		// Set the contentview
		setContentView(R.layout.create_account_using_email);

		// Check if the State has been retained
		mState = (State)getLastCustomNonConfigurationInstance();
		// A null result means a first launch or a recreation after the process was killed; a
		// non-null result is the State returned by onRetainCustomNonConfigurationInstance.
		if (mState == null) {
    		mState = new State();

			// After process death, a new State creates a new RegistrationRequest, so a request
			// that was running is not resumed; only the form data comes back.
			if (savedInstanceState != null) {
				//Restore the RegistrationData from the saved instance state
				mState.setRegistrationData((RegistrationData)savedInstanceState.getParcelable(REGISTRATION_DATA));
				mState.setRequestingAppPackageName(mContext.getPackageName());
			} else {
				//Create the RegistrationData object for this current session
				mState.setRegistrationData(new RegistrationData());
				mState.mRegistrationData.setSnsConfirmationUrlParams(SNS_CONFIRMATION_URL_PARAMS);

				//Set the Package name of this current app
				mState.setRequestingAppPackageName(mContext.getPackageName());
			}
		}

		//Attach this activity's listener, since a retained State had its listener removed
		mState.mRegistrationRequest.setListener(mRegistrationListener);

		((TextView)findViewById(R.id.email_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mEmailEditText = (EditText)findViewById(R.id.email_edit_text);

		((TextView)findViewById(R.id.first_name_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mFirstNameEditText = (EditText)findViewById(R.id.first_name_edit_text);

		((TextView)findViewById(R.id.last_name_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mLastNameEditText = (EditText)findViewById(R.id.last_name_edit_text);

		((TextView)findViewById(R.id.birthday_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mBirthdayEditText = (EditText)findViewById(R.id.birthday_edit_text);
		// Opening the picker on focus covers moving into the field with the keyboard or Next; the
		// click listener below covers tapping a field that already has focus, where no focus
		// change fires.
		mBirthdayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					// The picker opens on whatever date is currently stored, so reopening it after
					// a choice shows that choice.
					int year = mState.mRegistrationData.getDOBYear();
					int month = mState.mRegistrationData.getDOBMonth();
					int day = mState.mRegistrationData.getDOBDay();

					DatePickerDialog dialog =
							new DatePickerDialog(activity, mDateSetListener, year, month, day);
					
		    		Dialogs.showAndStyleAlertDialog(dialog);
				}
			}
		});
		mBirthdayEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int year = mState.mRegistrationData.getDOBYear();
				int month = mState.mRegistrationData.getDOBMonth();
				int day = mState.mRegistrationData.getDOBDay();

				DatePickerDialog dialog =
						new DatePickerDialog(activity, mDateSetListener, year, month, day);

	    		Dialogs.showAndStyleAlertDialog(dialog);
			}
		});

		((TextView)findViewById(R.id.mobile_number_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mMobileNumberEditText = (EditText)findViewById(R.id.mobile_number_edit_text);

		((TextView)findViewById(R.id.password_text_view)).setTypeface(Globals.sAdelleSans_SemiBold);
		mPasswordEditText = (EditText)findViewById(R.id.password_edit_text);
		mRepeatPasswordEditText = (EditText)findViewById(R.id.repeat_password_edit_text);


		mSignUpButton = (Button)findViewById(R.id.sign_up_button);
		mSignUpButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mSignUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text fields are copied into the data object before any check; the birth date
				// is not read from text because the date picker set it directly.
				mState.mRegistrationData.setEmail(mEmailEditText.getText().toString());
				mState.mRegistrationData.setPassword(mPasswordEditText.getText().toString());
				mState.mRegistrationData.setFirstName(mFirstNameEditText.getText().toString());
				mState.mRegistrationData.setLastName(mLastNameEditText.getText().toString());
				mState.mRegistrationData.setMobileNumber(mMobileNumberEditText.getText().toString());
				// Checks run in order and stop at the first failure. For example, a bad email with
				// a short password shows only the email alert and focuses the email field.
				if (!mState.mRegistrationData.isEmailValid()) {
					showDialog(INVALID_EMAIL_ALERT);
					mEmailEditText.requestFocus();
				} else if (!mState.mRegistrationData.isPasswordLengthValid()) {
					showDialog(PASSWORD_TOO_SHORT_ALERT);
					mPasswordEditText.requestFocus();
				} else if (!StringUtil.equals(mPasswordEditText.getText().toString(), mRepeatPasswordEditText.getText().toString())) {
					showDialog(PASSWORD_DO_NOT_MATCH_ALERT);
					mPasswordEditText.requestFocus();
				} else if (!mState.mRegistrationData.isDOBValid()) {
					showDialog(INVALID_DOB_ALERT);
					mBirthdayEditText.requestFocus();
				} else if (!StringUtil.isNullOrEmpty(mEmailEditText.getText().toString()) &&
							isAlreadySignedUpForAIM(mEmailEditText.getText().toString())) {
					// Addresses ending in @garrobex.com or @aim.com are sent to sign-in rather than
					// registration.
					showDialog(ALREADY_REGISTERED_ALERT);
				} else {
					// Track a Sign Up with email attempt
					MetricsApplication.event("Add Account - Create an AIM Account");

					// The progress dialog is not cancelable, so it stays up until onCompleted
					// removes it.
					showDialog(PROGRESS_DIALOG);
					// The request sends the RegistrationData given to it through
					// State.setRegistrationData.
					mState.mRegistrationRequest.execute();
				}
			}
		});

		// Disable the sign up button until all the fields are filled up
		mSignUpButton.setEnabled(false);

		// Finally add a textwatcher listener to all edittext fields
		mEmailEditText.addTextChangedListener(mTextWatcher);
		// The mobile-number field has no watcher, so it can stay empty without keeping the button
		// disabled.
		mFirstNameEditText.addTextChangedListener(mTextWatcher);
		mLastNameEditText.addTextChangedListener(mTextWatcher);
		mBirthdayEditText.addTextChangedListener(mTextWatcher);
		mPasswordEditText.addTextChangedListener(mTextWatcher);
		mRepeatPasswordEditText.addTextChangedListener(mTextWatcher);


		//Make the links in the privacy policy / TOS label clickable

		TextView tosLabel = (TextView)findViewById(R.id.privacy_policy_tos_label);
		// LinkMovementMethod makes the links in the label text respond to taps.
		tosLabel.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled;
	    // Returning false for other items lets the framework handle them as usual.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow closes the form without setting a result.
	        	this.finish();
	            handled = true;
	            break;

	        default:
	            handled = false;
	    }

	    return handled;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the data so it can be restored in onCreate when the activity is recreated without
		// a retained State.
		outState.putParcelable(REGISTRATION_DATA, mState.mRegistrationData);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		//Store the current state when a configuration change occurs
		mState.removeListeners();
		// The returned State reappears through getLastCustomNonConfigurationInstance in the next
		// instance's onCreate.
		return mState;
	}



	/**
	 * Because this finishes the activity, the result set in the listener just before it is
	 * delivered to the caller.
	 */
	protected void onRegistrationSuccess(RegistrationRequest registrationRequest) {
		startAccountConfirmationAlert();
	}

	/**
	 * Logs the status text when debug logging is on, then maps the request's detail code to an
	 * alert. Known codes focus the field to fix, and any other code gets the generic alert.
	 */
	private void onRegistrationError(RegistrationRequest registrationRequest) {
		if (Logger.D) {
			Logger.d("onRegistrationError: statusText=" + registrationRequest.getStatusText());
		}

		switch (registrationRequest.getStatusDetailCode()) {
			// These detail codes are reported as an invalid email.
			case 1215:
			case 1086:
			case 1087:
			case 1139:
			case 1218:
			case 1219:
			case 1225:
				showDialog(INVALID_EMAIL_ALERT);
				mEmailEditText.requestFocus();
				break;

			// These detail codes are reported as an invalid password; focus moves before the
			// dialog is shown.
			case 1045:
			case 1210:
			case 1100:
			case 1105:
				mPasswordEditText.requestFocus();
				showDialog(INVALID_PASSWORD_ALERT);
				break;

			// This detail code leads to the same already-registered flow as the local domain
			// check.
			case 1202:
				showDialog(ALREADY_REGISTERED_ALERT);
				mEmailEditText.requestFocus();
				break;

			default:
				showDialog(UNABLE_CREATE_ALERT);
				break;
		}
	}
	
	private void startAccountConfirmationAlert() {
		// Calling finish right after starting the confirmation screen keeps this form out of the
		// back stack, so closing the confirmation does not return to it.
		Intent i = new Intent(this, CreateAccountConfirmationActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		String errMsg;

		switch(id) {
		case INVALID_EMAIL_ALERT:
			dialog = createAlertDialog(R.string.core_err_invalid_email_title, R.string.core_err_invalid_email);
			break;
		case PASSWORD_TOO_SHORT_ALERT:
			dialog = createAlertDialog(R.string.core_err_password_too_short_title, R.string.core_err_password_too_short);
			break;
		case INVALID_PASSWORD_ALERT:
			dialog = createAlertDialog(R.string.core_err_invalid_password_title, R.string.core_err_invalid_password);
			break;
		case ALREADY_REGISTERED_ALERT:
			errMsg = getString(R.string.core_err_already_registered);
			builder = new AlertDialog.Builder(this)
			.setTitle(R.string.core_err_already_registered_title)
			.setMessage(R.string.core_err_already_registered)
			.setCancelable(false)
			.setPositiveButton(R.string.core_signin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finishAlreadySignedUpHelper();
				}
			})
			.setNegativeButton(R.string.core_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finishAlreadySignedUpHelper();
				}
			});
			builder.create();
			// MessageFormat inserts the stored email into the placeholder of the resource string.
			// OK then ends the screen with that email through finishAlreadySignedUpHelper.
			dialog = createAlertDialog(R.string.core_err_already_registered_title, 
										MessageFormat.format(errMsg, mState.mRegistrationData.getEmail()),
										new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finishAlreadySignedUpHelper();
					}
				});
			break;
		case INVALID_DOB_ALERT:
			dialog = createAlertDialog(R.string.core_err_invalid_dob_title, R.string.core_err_invalid_dob);
			break;
		case INVALID_IDENTITY_ALERT:
			break;
		case PROGRESS_DIALOG:
			// Kept in a field as well as returned; it is indeterminate because the request reports
			// no progress.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(R.string.core_creating_account_));
			mProgressDialog.setMessage(getString(R.string.core_please_wait_creating_new_account));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		case UNABLE_CREATE_ALERT:
			dialog = createAlertDialog(R.string.core_err_unable_create_account_title,
										R.string.core_err_unable_create_account,
										new DialogInterface.OnClickListener() {
				// Dismissing only, without finishing, leaves the filled-in form so the user can
				// try again.
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			break;
		case PASSWORD_DO_NOT_MATCH_ALERT:
			dialog = createAlertDialog(R.string.password_do_not_match_title, R.string.password_do_not_match);
			break;
		case DATE_DIALOG:
			break;
		}
		return dialog;
	}

	private void updateDisplay()
	{
		// The field text is derived from the stored DOB fields, never the reverse.
		mBirthdayEditText.setText(mState.mRegistrationData.getDOBStringHumanReadable());
	}

	/**
	 * One watcher is shared by six fields and re-checks all of them on any change, so the button
	 * state always reflects every field. It tests only for non-zero length, so a single space
	 * counts as filled; content is checked when the button is pressed.
	 */
	TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Enable sign up button only if all the fields are filled up
			if (mEmailEditText.getText().length() > 0
					&& mFirstNameEditText.getText().length() > 0
					&& mLastNameEditText.getText().length() > 0
					&& mBirthdayEditText.getText().length() > 0
					&& mPasswordEditText.getText().length() > 0
					&& mRepeatPasswordEditText.getText().length() > 0)
				mSignUpButton.setEnabled(true);
			else
				mSignUpButton.setEnabled(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};

	/**
	 * The OK listener does nothing, but AlertDialog buttons dismiss the dialog themselves.
	 */
	private AlertDialog createAlertDialog(int title, int msgID) {
		return new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msgID)
		.setPositiveButton(R.string.core_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		})
		.create();
	}
	
	/**
	 * Same as above but with a caller-supplied OK action.
	 */
	private AlertDialog createAlertDialog(int title, int msgID, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msgID)
		.setPositiveButton(R.string.core_ok, listener)
		.create();
	}

	/**
	 * Takes a prebuilt message string for text that has been formatted at run time.
	 */
	private AlertDialog createAlertDialog(int title, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.core_ok, listener)
		.create();
	}

	/**
	 * The suffix test is case-sensitive, so an address ending in an upper-case form of either
	 * domain returns false.
	 */
	private boolean isAlreadySignedUpForAIM(String emailAddress) {
		boolean alreadySignedUpForAIM = false;
		if (!StringUtil.isNullOrEmpty(emailAddress)) {
			if (emailAddress.endsWith("@garrobex.com"))
				alreadySignedUpForAIM = true;
			else if (emailAddress.endsWith("@aim.com"))
				alreadySignedUpForAIM = true;
		}
		return alreadySignedUpForAIM;
	}

	/**
	 * Result extra that carries the typed email back to the caller.
	 */
	public static final String CREATE_ACCOUNT_USERNAME = "createaccount.username";

	private void finishAlreadySignedUpHelper() {
		// With an empty email field nothing happens and the screen stays open; otherwise the
		// result is RESULT_OK with the email.
		if (!StringUtil.isNullOrEmpty(mEmailEditText.getText().toString())) {
			Intent intent = new Intent();
			intent.putExtra(CREATE_ACCOUNT_USERNAME, mEmailEditText.getText().toString());
			setResult(-1, intent);
			finish();
		}
	}
}
