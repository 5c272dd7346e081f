/*
 * Collects the fields for a new account and fills a spinner with questions fetched by a
 * GetASQRequest. On sign-up it checks the chosen question and answer with one CreateASQRequest,
 * runs local checks, and sends a RegistrationRequest. After a 200 reply it registers the question
 * for the new email with a second CreateASQRequest and finishes. The data and all four requests
 * live in a State object that is retained across configuration changes. Listeners are detached
 * when State is handed off and reattached in onCreate, so callbacks always reach the current
 * activity instance.
 */
package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.registration.AOLSecurityQuestion;
import com.garrobex.mobile.core.registration.CreateASQRequest;
import com.garrobex.mobile.core.registration.GetASQRequest;
import com.garrobex.mobile.core.registration.RegistrationData;
import com.garrobex.mobile.core.registration.RegistrationRequest;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

public class CreateAccountAndUserNameActivity extends MetricsNoActionBarActivity
{
	/**
	 * One key serves both the extra in the result Intent and the entry in the saved-instance
	 * Bundle, so the caller and the restore path read the same parcel.
	 */
	public static final String REGISTRATION_DATA = "com.garrobex.mobile.aim.ui.CreateAccountUsingEmailActivity.RegistrationData";

	/**
	 * Holds the form data and the in-flight requests so they outlive a configuration change; a new
	 * State is created only when nothing was retained.
	 */
	private State mState;

	private ProgressDialog mProgressDialog;

	private EditText mUsernameEditText;
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;
	private EditText mBirthdayEditText;
	private EditText mZipcodeEditText;
	private Spinner mSecurityQuestionSpinner;
	private MySpinnerAdapter mSpinnerAdapter;
	private EditText mSecurityQuestionAnswerEditText;
	private EditText mAltEmailEditText;
	private EditText mGenderEditText;
	private Button mSignUpButton;

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; each value must be unique or two dialogs would share one cached instance.
	 */
	static final int PASSWORD_TOO_SHORT_ALERT = 3;
	static final int INVALID_DOB_ALERT        = 5;
	static final int ALREADY_REGISTERED_ALERT = 9;
	static final int UNABLE_CREATE_ALERT      = 10;
	static final int INVALID_EMAIL_ALERT      = 1;
	static final int DATE_DIALOG              = 0;
	static final int PROGRESS_DIALOG          = 8;
	static final int PASSWORD_DO_NOT_MATCH_ALERT = 13;
	static final int EMPTY_ASQ_ANSWER_ALERT = 14;
	static final int INVALID_ASQ_ANSWER_ALERT = 15;
	static final int NO_ASQ_ALERT = 16;

	static final int INVALID_PASSWORD_ALERT  = 4;
	static final int INVALID_IDENTITY_ALERT  = 6;
	static final int NETWORK_ERROR_ALERT     = 7;

	/**
	 * Second step of the sign-up chain. The progress dialog is left up on success because the
	 * chain continues into mCreateASQListener; on any other status it is removed before the error
	 * is mapped to an alert.
	 */
	private RegistrationRequest.Listener mRegistrationListener = new RegistrationRequest.Listener()
	{
		public void onCompleted(RegistrationRequest registrationRequest)
		{
			Intent data = new Intent();
			RegistrationData registeredRegistrationData = registrationRequest.getRegistrationData();
			data.putExtra(REGISTRATION_DATA, registeredRegistrationData);

			if (registrationRequest.getStatusCode() == 200)
			{
				// RESULT_OK with the data only for an account that was created.
				setResult(RESULT_OK, data);
				// Reuses the question id and answer from the form for the newly created email,
				// with options "0" where the earlier validation call used "3".
				mState.mCreateASQRequest.setEmail(mState.mRegistrationData.getEmail());
				mState.mCreateASQRequest.setValidatorId(mState.mRegistrationData.getASQId());
				mState.mCreateASQRequest.setValidatorValue(mState.mRegistrationData.getASQAnswer());
				mState.mCreateASQRequest.setOptions("0");
				mState.mCreateASQRequest.execute();
			}
			else
			{
				removeDialog(PROGRESS_DIALOG);
				onRegistrationError(registrationRequest);
			}
		}
	};

	/**
	 * A failed or non-200 fetch is ignored, so the spinner stays empty and a sign-up attempt then
	 * depends on whatever question id the data already holds.
	 */
	private GetASQRequest.Listener mGetASQListener = new GetASQRequest.Listener()
	{

		@Override
		public void onCompleted(GetASQRequest request)
		{
			if (request != null && request.getStatusCode() == 200)
			{
				// execute() is called in onCreate before the adapter is assigned, so the adapter
				// may still be null here; in that case the fetched list is dropped.
				if (mState != null && mSpinnerAdapter != null)
				{
					mSpinnerAdapter.setASQList(request.getASQList());
					// Without this the spinner keeps showing its old count of rows, zero on the
					// first fetch.
					mSpinnerAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * First step of the chain after a click. Success sets the valid flag so later clicks skip
	 * straight to executeSignUp; the progress dialog stays up into registration.
	 */
	private CreateASQRequest.Listener mValidateASQAnswerListener = new CreateASQRequest.Listener()
	{
		@Override
		public void onCompleted(CreateASQRequest request)
		{
			if (request != null && request.getStatusCode() == 200)
			{
				mState.mRegistrationData.setIsASQAnswerValid(true);
				executeSignUp();
			}
			else
			{
				// Clearing the flag makes the next click validate again rather than go straight to
				// registration.
				mState.mRegistrationData.setIsASQAnswerValid(false);
				removeDialog(PROGRESS_DIALOG);
				showDialog(INVALID_ASQ_ANSWER_ALERT);
			}
		}
	};

	/**
	 * Last step of the chain: the status is not acted on, and the activity closes either way.
	 * RESULT_OK was already set by the registration listener, so the caller receives the data even
	 * when this call fails.
	 */
	private CreateASQRequest.Listener mCreateASQListener = new CreateASQRequest.Listener()
	{
		@Override
		public void onCompleted(CreateASQRequest request)
		{
			removeDialog(PROGRESS_DIALOG); // Unconditionally remove progress dialog
			if (request != null && request.getStatusCode() == 200)
			{
			}
			removeDialog(PROGRESS_DIALOG);
			finish(); // Close this activity
		}
	};

	/**
	 * Stores the picked date in the registration data and shows it in the birthday field; the soft
	 * keyboard is hidden because focusing that field may have raised it.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth)
			{
				mState.mRegistrationData.setDOBYear(year);
				// DatePicker months are zero-based and are stored that way, as onCreateDialog and
				// onPrepareDialog hand them back to the picker.
				mState.mRegistrationData.setDOBMonth(monthOfYear);
				mState.mRegistrationData.setDOBDay(dayOfMonth);

				updateDisplay();

				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mBirthdayEditText.getWindowToken(), 0);
			}
		};
	
	
	/**
	 * Enables Sign Up only when the eight required fields are non-empty. The alternate email and
	 * gender fields are optional, and the spinner choice is checked later in the click handler.
	 */
	TextWatcher mTextWatcher = new TextWatcher()
	
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			if(mUsernameEditText.getText().length() > 0 &&
				 mFirstNameEditText.getText().length() > 0 &&
				 mLastNameEditText.getText().length() > 0 &&
				 mBirthdayEditText.getText().length() > 0 &&
				 mPasswordEditText.getText().length() > 0 &&
				 mRepeatPasswordEditText.getText().length() > 0 &&
				 mZipcodeEditText.getText().length() > 0 &&
				 mSecurityQuestionAnswerEditText.getText().length() > 0
				)
			{
				mSignUpButton.setEnabled(true);
			}else
			{
				mSignUpButton.setEnabled(false);
			}
			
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
	 * Restore order: the retained State comes first, so requests started before a rotation keep
	 * running. Next comes the data parcel saved in the Bundle, and only after that a fresh
	 * RegistrationData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_and_user_name);

		mState = (State)getLastNonConfigurationInstance();
		if (mState == null)
		{
			mState = new State();

			if (savedInstanceState != null)
			{
				mState.setRegistrationData((RegistrationData)savedInstanceState.getParcelable(REGISTRATION_DATA));
			}
			else
			{
				mState.setRegistrationData(new RegistrationData());
			}
		}

		// Reattached on every creation because onRetainNonConfigurationInstance strips them from
		// the retained requests.
		mState.mRegistrationRequest.setListener(mRegistrationListener);
		mState.mGetASQRequest.setListener(mGetASQListener);
		mState.mValidateASQAnswerRequest.setListener(mValidateASQAnswerListener);
		mState.mCreateASQRequest.setListener(mCreateASQListener);

		// The adapter field is assigned further down, so in a new instance this test is always
		// true and the question list is fetched on every onCreate.
		if (mSpinnerAdapter == null || mSpinnerAdapter.IsASQListEmpty())
		{
			mState.mGetASQRequest.execute();
		}

		mUsernameEditText = (EditText)findViewById(R.id.username_edit_text);
		mFirstNameEditText = (EditText)findViewById(R.id.first_name_edit_text);
		mLastNameEditText = (EditText)findViewById(R.id.last_name_edit_text);
		mPasswordEditText = (EditText)findViewById(R.id.password_edit_text);
		mRepeatPasswordEditText = (EditText)findViewById(R.id.repeat_password_edit_text);
		mBirthdayEditText = (EditText)findViewById(R.id.birthday_edit_text);
		// Focus and touch both open the date picker, so the field can be reached with a keyboard
		// as well as a tap; the touch handler returns false so normal focus handling still runs.
		mBirthdayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(hasFocus)
					{
						showDialog(DATE_DIALOG);
					}
				}
			});
		mBirthdayEditText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				showDialog(DATE_DIALOG);
				return false;
			}
		});
		mZipcodeEditText = (EditText)findViewById(R.id.zipcode_edit_text);
		mSecurityQuestionSpinner = (Spinner)findViewById(R.id.security_question_spinner);
		mSecurityQuestionSpinner.setPromptId(R.string.create_account_screen_spinner_prompt);
		mSpinnerAdapter = new MySpinnerAdapter(this);
		mSecurityQuestionSpinner.setAdapter(mSpinnerAdapter);
		mSecurityQuestionAnswerEditText = (EditText)findViewById(R.id.security_question_answer_edit_text);
		mAltEmailEditText = (EditText)findViewById(R.id.alt_email_edit_text);
		mGenderEditText = (EditText)findViewById(R.id.gender_edit_text);
		mSignUpButton = (Button)findViewById(R.id.sign_up_button);
		// Copies the form into the registration data, with the email built as the username plus a
		// fixed domain suffix. A missing question id shows NO_ASQ_ALERT and an empty answer shows
		// EMPTY_ASQ_ANSWER_ALERT. An answer not yet validated goes to the server first, with a
		// null email and options "3". Once validated, clicks go straight to executeSignUp.
		mSignUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mState.mRegistrationData.setEmail(mUsernameEditText.getText().toString() + "@garrobex.com");
				mState.mRegistrationData.setAltEmail(mAltEmailEditText.getText().toString());
				mState.mRegistrationData.setPassword(mPasswordEditText.getText().toString());
				mState.mRegistrationData.setFirstName(mFirstNameEditText.getText().toString());
				mState.mRegistrationData.setLastName(mLastNameEditText.getText().toString());
				mState.mRegistrationData.setZipcode(mZipcodeEditText.getText().toString());
				mState.mRegistrationData.setGender(mGenderEditText.getText().toString());
				Object selectedItem = mSecurityQuestionSpinner.getSelectedItem();
				// The instanceof test also rejects null; with no selection the previously stored
				// question id is kept.
				if (selectedItem != null && selectedItem instanceof AOLSecurityQuestion)
				{
					AOLSecurityQuestion asq = (AOLSecurityQuestion)selectedItem;
					mState.mRegistrationData.setASQId(asq.id);
				}

				mState.mRegistrationData.setASQAnswer(mSecurityQuestionAnswerEditText.getText().toString());
				if (!mState.mRegistrationData.isASQAnswerValid()
					|| StringUtil.isNullOrEmpty(mState.mRegistrationData.getASQId())
					|| StringUtil.isNullOrEmpty(mState.mRegistrationData.getASQAnswer()))
				{
					if (StringUtil.isNullOrEmpty(mState.mRegistrationData.getASQId()))
					{
						showDialog(NO_ASQ_ALERT);
					}
					else if (StringUtil.isNullOrEmpty(mState.mRegistrationData.getASQAnswer()))
					{
						showDialog(EMPTY_ASQ_ANSWER_ALERT);
					}
					else
					{
						showDialog(PROGRESS_DIALOG);
						// The ASQ has never been validated
						mState.mValidateASQAnswerRequest.setEmail(null);
						mState.mValidateASQAnswerRequest.setValidatorId(mState.mRegistrationData.getASQId());
						mState.mValidateASQAnswerRequest.setValidatorValue(mState.mRegistrationData.getASQAnswer());
						mState.mValidateASQAnswerRequest.setOptions("3");
						mState.mValidateASQAnswerRequest.execute();
					}
				}
				else
				{
					executeSignUp();
				}
			}
		});

		mUsernameEditText.addTextChangedListener(mTextWatcher);
		mFirstNameEditText.addTextChangedListener(mTextWatcher);
		mLastNameEditText.addTextChangedListener(mTextWatcher);
		mPasswordEditText.addTextChangedListener(mTextWatcher);
		mRepeatPasswordEditText.addTextChangedListener(mTextWatcher);
		mBirthdayEditText.addTextChangedListener(mTextWatcher);
		mZipcodeEditText.addTextChangedListener(mTextWatcher);
		mSecurityQuestionAnswerEditText.addTextChangedListener(mTextWatcher);

		// Ensure the "Sign Up" button is set correctly.
		if(mUsernameEditText.getText().length() > 0 &&
			 mFirstNameEditText.getText().length() > 0 &&
			 mLastNameEditText.getText().length() > 0 &&
			 mBirthdayEditText.getText().length() > 0 &&
			 mPasswordEditText.getText().length() > 0 &&
			 mRepeatPasswordEditText.getText().length() > 0 &&
			 mZipcodeEditText.getText().length() > 0 &&
			 mSecurityQuestionAnswerEditText.getText().length() > 0
			)
		{
			// The watchers fire only on later edits, so text restored into the fields during
			// creation needs this initial check to enable the button.
			mSignUpButton.setEnabled(true);
		}else
		{
			mSignUpButton.setEnabled(false);
		}
	}

	/**
	 * Only the form data is saved; pending requests are not, so after process death the flow
	 * starts again from the click.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(REGISTRATION_DATA, mState.mRegistrationData);
	}

	/**
	 * Detaching listeners keeps retained requests from calling back into this old instance, whose
	 * views are gone; the new instance reattaches them in onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		mState.removeListeners();
		return mState;
	}

	/**
	 * Maps the server's detail code to an alert. Four codes point at the password, seven at the
	 * email, 1202 means already registered, and anything else gets the generic failure alert.
	 * Focus moves to the field the alert concerns.
	 */
	private void onRegistrationError(RegistrationRequest registrationRequest)
	{
		if (Logger.D)
		{
			Logger.d("onRegistrationError: statusText=" + registrationRequest.getStatusText());
		}

		switch (registrationRequest.getStatusDetailCode())
		{
			case 1045:
			case 1100:
			case 1105:
			case 1210:
				mPasswordEditText.requestFocus();
				showDialog(INVALID_PASSWORD_ALERT);
				break;
			case 1086:
			case 1087:
			case 1139:
			case 1215:
			case 1218:
			case 1219:
			case 1225:
				showDialog(INVALID_EMAIL_ALERT);
				mAltEmailEditText.requestFocus();
				break;
			case 1202:
				showDialog(ALREADY_REGISTERED_ALERT);
				mAltEmailEditText.requestFocus();
				break;
			default:
				showDialog(UNABLE_CREATE_ALERT);
				break;
		}
	}

	/**
	 * Managed dialogs are built once per id and cached until removeDialog; an id without a case
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Seeds the picker with the stored date; later showings are refreshed in
			// onPrepareDialog because this runs only once.
			case DATE_DIALOG:
				int year = mState.mRegistrationData.getDOBYear();
				int month = mState.mRegistrationData.getDOBMonth();
				int day = mState.mRegistrationData.getDOBDay();
				dialog = new DatePickerDialog(this,
											  mDateSetListener,
											  year, month, day);
				break;
			case ALREADY_REGISTERED_ALERT:
				// The email is formatted into the message when the dialog is first built, and the
				// cached dialog keeps that text because onPrepareDialog does not update it.
				String errMsg = getString(R.string.core_err_already_registered);
				dialog = createAlertDialog(R.string.core_err_already_registered_title, MessageFormat.format(errMsg, mState.mRegistrationData.getEmail()),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						});
				break;
			case UNABLE_CREATE_ALERT:
				dialog = createAlertDialog(R.string.core_err_unable_create_account_title, R.string.core_err_unable_create_account,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						});
				break;
			// Not cancelable, so it stays until a removeDialog call in the sign-up chain. Removal
			// rather than dismissal makes the next showDialog build a fresh one.
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getString(R.string.core_creating_account_));
				mProgressDialog.setMessage(getString(R.string.core_please_wait_creating_new_account));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				dialog = mProgressDialog;
				break;
			case INVALID_EMAIL_ALERT:
				dialog = createAlertDialog(R.string.core_err_invalid_email_title, R.string.core_err_invalid_email);
				break;
			case PASSWORD_TOO_SHORT_ALERT:
				dialog = createAlertDialog(R.string.core_err_password_too_short_title, R.string.core_err_password_too_short);
				break;
			case INVALID_DOB_ALERT:
				dialog = createAlertDialog(R.string.core_err_invalid_dob_title, R.string.core_err_invalid_dob);
				break;
			case INVALID_PASSWORD_ALERT:
				dialog = createAlertDialog(R.string.core_err_invalid_password_title, R.string.core_err_invalid_password);
				break;
			case PASSWORD_DO_NOT_MATCH_ALERT:
				dialog = createAlertDialog(R.string.password_do_not_match_title, R.string.password_do_not_match);
				break;
			case EMPTY_ASQ_ANSWER_ALERT:
				dialog = createAlertDialog(R.string.empty_asq_answer_title, R.string.empty_asq_answer);
				break;
			case INVALID_ASQ_ANSWER_ALERT:
				dialog = createAlertDialog(R.string.invalid_asq_answer_title, R.string.invalid_asq_answer);
				break;
			case NO_ASQ_ALERT:
				dialog = createAlertDialog(R.string.no_asq_title, R.string.no_asq);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing of a cached dialog; only the date picker needs refreshing, so it
	 * reflects the latest stored date and not the one from first creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DATE_DIALOG:
				int year = mState.mRegistrationData.getDOBYear();
				int month = mState.mRegistrationData.getDOBMonth();
				int day = mState.mRegistrationData.getDOBDay();
				((DatePickerDialog)dialog).updateDate(year, month, day);
				break;
		}
	}

	/**
	 * Setting the text also triggers mTextWatcher, which re-evaluates the Sign Up button.
	 */
	private void updateDisplay()
	{
		mBirthdayEditText.setText(mState.mRegistrationData.getDOBString());
	}

	/**
	 * Three overloads build the same OK-button alert. This one's button does nothing beyond the
	 * default close; the others take a listener and either a resource id or a preformatted string.
	 */
	private AlertDialog createAlertDialog(int title, int msgID)
	{
		return new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msgID)
				.setPositiveButton(R.string.core_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).create();
	}

	private AlertDialog createAlertDialog(int title, int msgID, DialogInterface.OnClickListener listener)
	{
		return new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msgID)
				.setPositiveButton(R.string.core_ok, listener).create();
	}

	private AlertDialog createAlertDialog(int title, String msg, DialogInterface.OnClickListener listener)
	{
		return new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.core_ok, listener).create();
	}

	/**
	 * Runs the local checks in order: email, password length, password match, then date of birth.
	 * The first failure removes the progress dialog, shows its alert and focuses the field; only
	 * when all pass is the registration request sent. When called straight from the click handler,
	 * no progress dialog has been shown.
	 */
	private void executeSignUp()
	{
		// Check email
		if (!mState.mRegistrationData.isEmailValid())
		{
			removeDialog(PROGRESS_DIALOG);
			showDialog(INVALID_EMAIL_ALERT);
			mAltEmailEditText.requestFocus();
		}
		// Check password length
		else if (!mState.mRegistrationData.isPasswordLengthValid())
		{
			removeDialog(PROGRESS_DIALOG);
			showDialog(PASSWORD_TOO_SHORT_ALERT);
			mPasswordEditText.requestFocus();
		}
		// Check passwords match
		else if (!StringUtil.equals(mPasswordEditText.getText().toString(), mRepeatPasswordEditText.getText().toString()))
		{
			removeDialog(PROGRESS_DIALOG);
			showDialog(PASSWORD_DO_NOT_MATCH_ALERT);
			mPasswordEditText.requestFocus();
		}
		// Check DoB
		else if (!mState.mRegistrationData.isDOBValid())
		{
			removeDialog(PROGRESS_DIALOG);
			showDialog(INVALID_DOB_ALERT);
			mBirthdayEditText.requestFocus();
		}
		else
		{
			mState.mRegistrationRequest.execute();
		}
	}
	/**
	 * Sets a translucent pixel format once the window is attached.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	/**
	 * Custom Adapter for the user ASQ Adapter.
	 */
	private static final class MySpinnerAdapter extends BaseAdapter
	{
		/**
		 * Inflates spinner rows; the list is replaced by reference through setASQList, and callers
		 * must call notifyDataSetChanged afterwards.
		 */
		private LayoutInflater mInflater;
		private ArrayList<AOLSecurityQuestion> mASQList;

		public MySpinnerAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setASQList(ArrayList<AOLSecurityQuestion> asqList)
		{
			mASQList = asqList;
		}

		/**
		 * True for both a null list and an empty one, so a failed fetch and an empty reply look
		 * the same.
		 */
		public boolean IsASQListEmpty()
		{
			return mASQList == null || mASQList.size() <= 0;
		}

		@Override
		public int getCount()
		{
			return mASQList != null ? mASQList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Unlike getCount, this does no bounds check; positions come from the spinner, which
			// stays below getCount.
			return mASQList != null ? mASQList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// Rows have no stable ids, so the position is used.
			return position;
		}

		/**
		 * Reuses convertView when given, else inflates a row, and sets its label from the
		 * question. BaseAdapter's drop-down view also comes from here. A non-question item yields
		 * a null view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View returnView = null;

			Object item = getItem(position);
			if (item != null && item instanceof AOLSecurityQuestion)
			{
				AOLSecurityQuestion asq = (AOLSecurityQuestion)item;
				View v = convertView;
				if (v == null)
				{
					v = mInflater.inflate(R.layout.create_account_activity_asq_spinner_row, parent, false);
				}
				TextView tv = (TextView)v.findViewById(R.id.label);
				tv.setText(asq.label);
				returnView = v;
			}

			return returnView;
		}
	}

	/**
	 * Survives configuration changes as the retained object. Validation and creation use separate
	 * CreateASQRequest instances so each keeps its own parameters and listener.
	 */
	private static class State
	{
		private RegistrationData    mRegistrationData;
		private RegistrationRequest mRegistrationRequest  = new RegistrationRequest();
		private GetASQRequest mGetASQRequest = new GetASQRequest();
		private CreateASQRequest mValidateASQAnswerRequest = new CreateASQRequest();
		private CreateASQRequest mCreateASQRequest = new CreateASQRequest();

		public State()
		{
		}

		/**
		 * Assigns the data to both the state and the registration request, so the request sends
		 * the same RegistrationData the click handler fills.
		 */
		public void setRegistrationData(RegistrationData data)
		{
			mRegistrationData = data;
			mRegistrationRequest.setRegistrationData(data);
		}

		/**
		 * Called before handing the state to the next instance; without it, completed requests
		 * would still hold listeners from the destroyed activity.
		 */
		public void removeListeners()
		{
			mRegistrationRequest.removeListener();
			mGetASQRequest.removeListener();
			mValidateASQAnswerRequest.removeListener();
			mCreateASQRequest.removeListener();
		}
	}
}
