/*
 * Collects an email, a password typed twice, a name and a birth date to register a new account
 * while the session is offline. A shared TextWatcher keeps the submit button disabled until all
 * six fields are non-empty. Submit copies the fields into one Account, checks them locally in a
 * fixed order, and only then shows a progress dialog and hands the Account to the account manager.
 * The outcome arrives as a RegisterAccountEvent through a listener that is added in onResume and
 * removed in onPause. That listener maps status and detail codes to alert dialogs, which
 * onCreateDialog builds from the integer ids declared below.
 */
package com.garrobex.mobile.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.events.RegisterAccountEvent;
import com.garrobex.mobile.models.Account;
import com.garrobex.mobile.models.AccountManager;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.Session;

import java.text.MessageFormat;

public class CreateAccountActivity extends MetricsActivity {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so each
	 * value must be distinct.
	 */
	static final int DATE_DIALOG = 0;
	static final int INVALID_EMAIL_ALERT = 1;
	static final int PASSWORD_DONT_MATCH_ALERT = 2;
	static final int PASSWORD_TOO_SHORT_ALERT = 3;
	static final int INVALID_PASSWORD_ALERT = 4;
	static final int INVALID_DOB_ALERT = 5;
	static final int INVALID_IDENTITY_ALERT = 6;
	static final int NETWORK_ERROR_ALERT = 7;
	static final int PROGRESS_DIALOG = 8;
	static final int ALREADY_REGISTERED_ALERT = 9;
	static final int UNABLE_CREATE_ALERT = 10;
	static final int ALMOST_THERE_ALERT = 11;

	private Button mSubmitButton;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mPasswordRetype;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mBirthDate;
	private Button mDatePicker;
	private TextView mTOS;
	private ProgressDialog mProgressDialog;

	private Session mSession;
	private AccountManager mAccountManager;
	private Account mNewAccount;
	private EventManager mEventManager;

	/**
	 * One watcher is shared by all six fields, so any edit re-evaluates the whole form.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// For example, if every field is filled except the last name, the button stays
			// disabled. The birth date field counts too, and is normally filled by updateDisplay
			// after a date is picked.
			if ((mEmail.getText().length() > 0) && (mPassword.getText().length() > 0) &&
					(mPasswordRetype.getText().length() > 0) && (mFirstName.getText().length() > 0) && 
					(mLastName.getText().length() > 0) && (mBirthDate.getText().length() > 0)) {
				mSubmitButton.setEnabled(true);
			} else {
				mSubmitButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.create_account);
		this.setTitle(R.string.create_account_title);

		// The event and account managers both come from the global session, so they must exist
		// before any listener below can fire.
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mAccountManager = mSession.getAccountManager();

		mPasswordRetype = (EditText)findViewById(R.id.create_account_retype_password);
		mPassword = (EditText)findViewById(R.id.create_account_password);
		mBirthDate = (EditText)findViewById(R.id.create_account_birth_date);
		mFirstName = (EditText)findViewById(R.id.create_account_first_name);
		mLastName = (EditText)findViewById(R.id.create_account_last_name);
		mEmail = (EditText)findViewById(R.id.create_account_email);
		mTOS = (TextView)findViewById(R.id.create_account_tos);
		// Makes links inside the terms text clickable.
		mTOS.setMovementMethod(LinkMovementMethod.getInstance());

		mSubmitButton = (Button)findViewById(R.id.create_account_submit);
		// Starts disabled because every field is empty; only the watcher enables it.
		mSubmitButton.setEnabled(false);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retyped password is never stored; it is only compared by doPasswordsMatch.
				// The checks run in order and only the first failure shows an alert. For example,
				// a bad email together with mismatched passwords reports only the email.
				mNewAccount.setEmail(mEmail.getText().toString());
				mNewAccount.setPassword(mPassword.getText().toString());
				mNewAccount.setFirstName(mFirstName.getText().toString());
				mNewAccount.setLastName(mLastName.getText().toString());

				if (!mNewAccount.isEmailValid()) {
					showDialog( INVALID_EMAIL_ALERT );
					mEmail.setText(null);
					mEmail.requestFocus();

				} else if (!mNewAccount.doPasswordsMatch(mPasswordRetype.getText().toString())) {
					showDialog( PASSWORD_DONT_MATCH_ALERT );
					mPassword.setText(null);
					mPasswordRetype.setText(null);
					mPassword.requestFocus();

				} else if (!mNewAccount.isPasswordLengthValid()) {
					showDialog( PASSWORD_TOO_SHORT_ALERT );
					mPassword.setText(null);
					mPasswordRetype.setText(null);
					mPassword.requestFocus();

				} else if (!mNewAccount.isDOBValid()){
					showDialog(INVALID_DOB_ALERT);
					// Focus goes to the picker button, not the birth date field, because focusing
					// the field would reopen the picker.
					mDatePicker.requestFocus();

				} else {
					// The progress dialog is non-cancelable, so it stays up until the event
					// listener dismisses it when a RegisterAccountEvent arrives.
					showDialog( PROGRESS_DIALOG );
					mAccountManager.createAccount(mNewAccount);
				}
			}
		});

		mEmail.addTextChangedListener(mTextWatcher);
		mPassword.addTextChangedListener(mTextWatcher);
		mPasswordRetype.addTextChangedListener(mTextWatcher);
		mBirthDate.addTextChangedListener(mTextWatcher);
		mFirstName.addTextChangedListener(mTextWatcher);
		mLastName.addTextChangedListener(mTextWatcher);

		// This is assigned after the submit listener that uses it is created, which works because
		// clicks only happen once onCreate has returned.
		mDatePicker = (Button)findViewById(R.id.create_account_date_picker);
		mDatePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog( DATE_DIALOG );
			}
		});
		// Focusing the birth date field opens the same picker as the button.
		mBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog( DATE_DIALOG );
				}
			}
		});

		// Created last. Every listener that touches it runs only after onCreate finishes, and its
		// DOB seeds the date picker.
		mNewAccount = new Account();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, registration events are not delivered to this activity.
		mEventManager.removeEventListener(mAccountEventListener);
	}

	/**
	 * On success the confirmation alert is shown, and its OK button finishes the activity.
	 */
	protected void onRegistrationSuccess() {
		startAccountConfirmationAlert();
	}

	private void onRegistrationError(RegisterAccountEvent event) {

		// The detail code decides which field is cleared and refocused. Any code not listed falls
		// to the default, whose alert finishes the activity on OK. Clearing the email field does
		// not change the email already copied into mNewAccount, which the already-registered
		// message uses.
		switch(event.getStatusDetailCode()) {

		// Server detail codes that point at the password
		case 1045:
			// FALL-THROUGH
		case 1100:
			// FALL-THROUGH
		case 1105:
			// FALL-THROUGH
		case 1210:
			// Both password fields are cleared so that they are retyped together. This alert's OK
			// only closes the dialog.
			mPassword.setText(null);
			mPasswordRetype.setText(null);
			mPassword.requestFocus();
			showDialog(INVALID_PASSWORD_ALERT);
			break;

		// Server detail codes that point at the email address
		case 1087:
			//FALL-THROUGH
		case 1086:
			// FALL-THROUGH
		case 1215:
			// FALL-THROUGH
		case 1219:
			// FALL-THROUGH
		case 1218:
			// FALL-THROUGH
		case 1139:
			// FALL-THROUGH
		case 1225:
			showDialog(INVALID_EMAIL_ALERT);
			mEmail.setText(null);
			mEmail.requestFocus();
			break;

		case 1202:
			showDialog(ALREADY_REGISTERED_ALERT);
			mEmail.setText(null);
			mEmail.requestFocus();
			break;

		default:
			showDialog(UNABLE_CREATE_ALERT);
		}
	}

	private void startAccountConfirmationAlert() {
		showDialog(ALMOST_THERE_ALERT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The form is used only while offline; otherwise the activity finishes. The listener is
		// still added here and removed again in onPause.
		if (!mSession.isOffline()) {
			finish();
		}
		mEventManager.addEventListener(mAccountEventListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs are created once per id and then reused, so per-show updates belong in
		// onPrepareDialog.
		switch(id) {
		case INVALID_EMAIL_ALERT:
			dialog = createAlertDialog(R.string.err_invalid_email_title, R.string.err_invalid_email);
			break;
		case PASSWORD_DONT_MATCH_ALERT:
			dialog = createAlertDialog(R.string.err_passwords_not_match_title, R.string.err_passwords_not_match);
			break;
		case PASSWORD_TOO_SHORT_ALERT:
			dialog = createAlertDialog(R.string.err_password_too_short_title, R.string.err_password_too_short);
			break;
		case INVALID_PASSWORD_ALERT:
			dialog = createAlertDialog(R.string.err_invalid_password_title, R.string.err_invalid_password);
			break;
		// A birth date error reuses the unable-to-create text and also finishes the activity on
		// OK.
		case INVALID_DOB_ALERT:
			// FALL-THROUGH
		case UNABLE_CREATE_ALERT:
			dialog = createAlertDialog(R.string.err_unable_create_account_title, 
					R.string.err_unable_create_account, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		case PROGRESS_DIALOG:
			// Kept in a field so the event listener can dismiss it. Being non-cancelable, it
			// cannot be closed with the back key.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Creating new account");
			mProgressDialog.setMessage("Please wait while we are creating a new account for you ...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		case ALREADY_REGISTERED_ALERT:
			// MessageFormat substitutes placeholders such as {0}, so this resource must use that
			// style. The almost-there text below goes through String.format instead and needs %
			// specifiers.
			String errMsg = Globals.sRes.getString(R.string.err_already_registered);
			dialog = createAlertDialog(R.string.err_already_registered_title, 
					MessageFormat.format(errMsg, mNewAccount.getEmail()), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		case ALMOST_THERE_ALERT:
			String message  = this.getResources().getString(R.string.almost_there);
			message = String.format(message, mNewAccount.getEmail());

			dialog = createAlertDialog(R.string.almost_there_title, message,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		case DATE_DIALOG:
			// The picker opens at the date currently held in the Account's DOB.
			final int aYear = mNewAccount.getDOB().getYear();
			final int aMonth = mNewAccount.getDOB().getMonth();
			final int aDay = mNewAccount.getDOB().getDate();
			dialog = new DatePickerDialog(this, mDateSetListener, aYear, aMonth, aDay);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG:
			// Because the picker dialog is cached after creation, it is reset to the Account's DOB
			// each time it is shown.
			final int aYear = mNewAccount.getDOB().getYear();
			final int aMonth = mNewAccount.getDOB().getMonth();
			final int aDay = mNewAccount.getDOB().getDate();
			((DatePickerDialog)dialog).updateDate(aYear, aMonth, aDay);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mNewAccount.getDOB().setYear(year);
			// For example, picking March arrives as monthOfYear 2 and is stored as 3.
			mNewAccount.getDOB().setMonth(monthOfYear + 1); // Calendar set's months starting from 0
			mNewAccount.getDOB().setDate(dayOfMonth);
			// Writing the field triggers the TextWatcher, which may enable submit.
			updateDisplay();
			// Hides the soft keyboard, which focusing the birth date field may have opened.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mBirthDate.getWindowToken(), 0);
		}
	};

	private void updateDisplay() {
		// The field text is always derived from the Account, so the Account's DOB is what gets
		// submitted.
		mBirthDate.setText(mNewAccount.getDOBString());
	}

	private EventListener<RegisterAccountEvent> mAccountEventListener = new EventListener<RegisterAccountEvent>() {
		@Override
		public boolean onEvent(RegisterAccountEvent event) {
			// Dismissed before branching, so it closes on both success and error.
			mProgressDialog.dismiss();
			// Only status 200 counts as success; every other status goes to onRegistrationError.
			if (event.getStatusCode()==200) {
				onRegistrationSuccess();
			} else {
				onRegistrationError(event);
			}
			return false;
		}
	};

	/**
	 * The OK button has a no-op handler, so the alert just closes and the form stays open.
	 */
	private AlertDialog createAlertDialog(int title, int msgID) {
		return new AlertDialog.Builder(CreateAccountActivity.this)
		.setTitle(title)
		.setMessage(msgID)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
	}

	/**
	 * The caller supplies the OK action; here it always finishes the activity.
	 */
	private AlertDialog createAlertDialog(int title, int msgID, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(CreateAccountActivity.this)
		.setTitle(title)
		.setMessage(msgID)
		.setPositiveButton(R.string.ok, listener)
		.create();
	}

	/**
	 * Takes an already-formatted message string for alerts that include the email address.
	 */
	private AlertDialog createAlertDialog(int title, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(CreateAccountActivity.this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, listener)
		.create();
	}
}
