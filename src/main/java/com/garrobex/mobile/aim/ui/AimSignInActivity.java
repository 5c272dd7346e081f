/*
 * Runs the sign-in screen, where the user enters a screen name and password. The sign-in button is
 * enabled only while both fields hold text. Tapping it, or pressing Done in the password field,
 * hides the keyboard and checks connectivity. It then writes the credentials and the invisible
 * flag into the current identity, marks that identity's service as "aim", starts the tab host
 * activity and, one second later, calls the authentication manager. A layout listener hides the
 * logo and the create-account area while the screen height shrinks. A successful create-account
 * result fills in the new screen name.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

public class AimSignInActivity extends SignInActivityBase {
  /**
   * Dialog ids handled by onCreateDialog: 5 inflates the what's-new layout, while 10 and 11
   * inflate the two facebook error layouts.
   */
  private static final int DIALOG_FACEBOOK_ERROR_PERMISSION = 11;
  private static final int DIALOG_FACEBOOK_ERROR_GENERAL = 10;
  private static final int DIALOG_WHATS_NEW = 5;

  protected EditText mScreenName;
  protected EditText mPassword;
  protected CheckBox mInvisible;
  protected Button mSignInButton;
  protected Button mCreateAccountButton;
  
  /**
   * Outer-activity reference used by the anonymous layout listener to look up views and colors.
   */
  Activity activity = this;
  /**
   * Set when create account is tapped and cleared in onResume, so layout changes while leaving for
   * that screen do not toggle the logo or background.
   */
  boolean isCreateButtonPressed = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.sign_in_view);

    mSignInButton = (Button) findViewById(R.id.authpanel_signin);

    mSignInButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
          View viewInFocus = getCurrentFocus();

          if (viewInFocus != null) {
            IBinder token = viewInFocus.getWindowToken();

            if (token != null)
              inputMethodManager.hideSoftInputFromWindow(token, 0);
          }
        }

        // When offline, only a short toast is shown and no credentials are stored or sent.
        if (!mSession.isConnected()) {
          Toast.makeText( Globals.sContext, Globals.sContext.getResources().getString( R.string.no_connectivity_toast ), Toast.LENGTH_SHORT ).show();
        }

        else {
          // Any exception from the sign-in path is printed and dropped, so the screen stays as it
          // was.
          try {
            authenticate();
          }
          
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });

    mSignInButton.setTypeface(Globals.sAdelleSans_SemiBold);
    mScreenName = (EditText) findViewById(R.id.authpanel_username);
    mPassword = (EditText) findViewById(R.id.authpanel_password);

    mPassword.setOnEditorActionListener(
    new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Done on the password field clicks the sign-in button, so it runs the same keyboard,
        // connectivity and empty-name checks.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          mSignInButton.performClick();
          handled = true;
        }

        return handled;
      }
    });

    mInvisible = (CheckBox) findViewById(R.id.authpanel_invisible);
    
    TextView forgotPassword = (TextView)findViewById(R.id.forgot_pasword_label);
    // The movement method lets links inside the label's text respond to taps.
    forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

    mCreateAccountButton = (Button)findViewById(R.id.create_account);

    mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        isCreateButtonPressed = true;
        Intent intent = new Intent(AimSignInActivity.this, CreateAccountUsingEmailActivity.class);
        // The new account's screen name comes back through onActivityResult under this request
        // code.
        startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT_ACTIVITY);
      }
    });
    
    IdentityPreference identity = mIdentityManager.getCurrentIdentity();

    // With no identity, or a facebook identity, a blank identity replaces it and the fields stay
    // empty. Otherwise the saved screen name and password are filled in. The null-or-empty check
    // keeps equals off a null service.
    if (identity == null || (!StringUtil.isNullOrEmpty(identity.getService()) && identity.getService().equals("facebook"))) {
      mIdentityManager.setCurrentIdentity(new IdentityPreference());
    }

    else {
      mScreenName.setText(mIdentityManager.getCurrentIdentity().getScreenName());
      mPassword.setText(mIdentityManager.getCurrentIdentity().getPassword());
    }

    // With a saved name but no password, focus goes to the password field.
    if ((mScreenName.getText().length() > 0) && (mPassword.getText().length() <= 0)) {
      mPassword.requestFocus();
      mPassword.requestFocusFromTouch();
    }

    // Both fields share one watcher. It is attached only after the prefill, so the prefill never
    // fires it.
    mScreenName.addTextChangedListener(mTextWatcher);
    mPassword.addTextChangedListener(mTextWatcher);

    // The first enabled state is set by hand because the watcher was not yet attached when the
    // fields were filled.
    if ((mScreenName.getText().length() > 0) && (mPassword.getText().length() > 0)) {
      mSignInButton.setEnabled(true);
    } else {
      mSignInButton.setEnabled(false);
    }

    ((TextView)findViewById(R.id.sign_in_prompt)).setTypeface(Globals.sAdelleSans_Regular);
    mScreenName.setTypeface(Globals.sAdelleSans_Regular);
    mPassword.setTypeface(Globals.sAdelleSans_Regular);
    mInvisible.setTypeface(Globals.sAdelleSans_Regular);
    forgotPassword.setTypeface(Globals.sAdelleSans_Regular);
    mCreateAccountButton.setTypeface(Globals.sAdelleSans_SemiBold);
    mSignInButton.setTypeface(Globals.sAdelleSans_SemiBold);
    
    // Hide the logo and create-account area while the soft keyboard shrinks the layout
    final View activityRootView = findViewById(R.id.sign_in_layout);
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts at 0, so the first layout only records the height. Each later pass compares the
        // new height against the stored one.
        private int mPreviousHeight;

        @Override
        public void onGlobalLayout() {
            if(!isCreateButtonPressed){
              final int newHeight = activityRootView.getHeight();
              // Example: a root height that drops from 1200 to 700 hides the logo and
              // create-account area and turns the background blue. Returning to 1200 shows them
              // again on white. Equal heights change nothing.
              if(mPreviousHeight != 0) {
                  if(mPreviousHeight > newHeight) {
                    activity.findViewById(R.id.sign_in_logo).setVisibility(View.GONE);
                    activity.findViewById(R.id.layout_create_account).setVisibility(View.GONE);
                    activityRootView.setBackgroundColor(activity.getResources().getColor(R.color.aim_blue));
                  }
                  else if (mPreviousHeight < newHeight) {
                    activity.findViewById(R.id.sign_in_logo).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.layout_create_account).setVisibility(View.VISIBLE);
                    activityRootView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                  }
              }
              mPreviousHeight = newHeight;
          }
        }
    });
  }

  TextWatcher mTextWatcher = new TextWatcher() {
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Rechecks both fields on any edit, so clearing either one disables sign-in.
    public void afterTextChanged(Editable s) {
      if ((mScreenName.getText().length() > 0) &&
          (mPassword.getText().length() > 0)) {
        mSignInButton.setEnabled(true);
      } else {
        mSignInButton.setEnabled(false);
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
  };

  /**
   * Alert for an empty screen name, reusing the incorrect-login message. OK only dismisses it.
   */
  private AlertDialog screennameEmptyAlert() {
    return new AlertDialog.Builder(this).setTitle(R.string.app_name)
      .setMessage(R.string.err_incorrect_login)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).create();
  }

  /**
   * Returns null for any id other than the three constants, since no view is inflated for it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    super.onCreateDialog(id);

    Dialog dlg = null;
    ViewGroup viewGroup = null;

    switch (id) {
    case DIALOG_WHATS_NEW:
      viewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.help_whats_new, null);
      ((TextView)viewGroup.findViewById(R.id.aim_version)).setText(AIMUtils.getClientVersion(this));
      break;

    case DIALOG_FACEBOOK_ERROR_GENERAL:
      viewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.facebook_login_error, null);
      break;

    case DIALOG_FACEBOOK_ERROR_PERMISSION:
      viewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.facebook_login_error_permission, null);
      break;
    }

    if (viewGroup != null) {
      dlg = new AlertDialog.Builder(this)
        .setView(viewGroup)
        .setPositiveButton(R.string.ok,
                           new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {}})
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }).create();
    }
    return dlg;
  }

  /**
   * Writes the credentials and the invisible checkbox into the current identity. It does nothing
   * when the manager or the identity is null, and records a metrics event only when invisible is
   * checked.
   */
  private void populateIdentity(String screenName, String password) {
    if ((mIdentityManager != null) && (mIdentityManager.getCurrentIdentity() != null)) {
      mIdentityManager.getCurrentIdentity().setScreenName(screenName);
      mIdentityManager.getCurrentIdentity().setPassword(password);

      boolean isChecked = mInvisible.isChecked();

      if (isChecked)
          MetricsApplication.event("Add Account - Sign in as invisible");

      mIdentityManager.getCurrentIdentity().setInvisible(isChecked);
    }
  }

  /**
   * Any exception from the authentication manager goes to showError rather than to the caller.
   */
  protected void authenticate(String screenName, String password, String securID) {
    try {
      mAuthenticationManager.authenticate(screenName, password, securID);

    } catch (Exception e) {
      showError();
    }
  }

  /**
   * An empty screen name only shows the alert. Otherwise the identity is filled, the tab host is
   * started and authentication is posted on the shared handler 1000 ms later.
   */
  private void authenticate() {
    String screenName = mScreenName.getText().toString();

    if (StringUtil.isNullOrEmpty(screenName)) {
      Dialogs.showAndStyleAlertDialog(screennameEmptyAlert());
    }

    else {
      String password = mPassword.getText().toString();

      populateIdentity(screenName, password);

      mIdentityManager.getCurrentIdentity().setService("aim");

      if (Globals.tracing( Log.INFO )) {
        Log.d("aim", "Screen name: " + mIdentityManager.getCurrentIdentity().getScreenName());
      }

      // The tab host starts first. The authentication call follows on the handler after the delay.
      startTabHostActivity(screenName, REQUEST_CODE_LOAD_FROM_AIM_SIGNIN_ACTIVITY, false, this);

      Globals.sHandler.postDelayed(new Runnable() {
          public void run() {
              // At run time, the screen name is read again from the field and the password from
              // the identity, so a name edited during the delay is the one sent.
              authenticate(mScreenName.getText().toString(), mIdentityManager.getCurrentIdentity().getPassword(), null);
          }
      }, 1000L);
    }
  }

  public void focusScreenName() {
    mScreenName.requestFocus();
    mScreenName.requestFocusFromTouch();
  }

  /**
   * Enabling and focusability change together, so a disabled button also cannot take focus.
   */
  public void update(boolean enable) {
    mSignInButton.setEnabled(enable);
    mSignInButton.setFocusable(enable);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Returning to this screen re-arms the layout listener.
    isCreateButtonPressed = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Null data yields null extras, which every branch below checks before use.
      Bundle extras = (data == null ? null : data.getExtras());

      // A successful splash result closes the sign-in screen as well.
      if ((requestCode == REQUEST_CODE_SPLASH_ACTIVITY) && (resultCode == Activity.RESULT_OK)) {
          finish();
      }
      else if (requestCode == REQUEST_CODE_CREATE_ACCOUNT_ACTIVITY && (resultCode == Activity.RESULT_OK)) {
          // Only the screen name is filled in. The watcher then decides whether sign-in is
          // enabled.
          if (extras != null && extras.containsKey("createaccount.username")) {
              String createAccountUserName = extras.getString("createaccount.username");
              
              if (!StringUtil.isNullOrEmpty(createAccountUserName)) {
                  mScreenName.setText(createAccountUserName);
              }
          }
      }
  }
}
