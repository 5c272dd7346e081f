/*
 * Shows the stored accounts as tappable rows and signs on with the one the user picks. It also
 * handles deleting an account, adding one, and a wifi-only preference. onCreate builds one row per
 * identity, stores the identity in the row's tag, and registers the row for a context menu.
 * Tapping a row or choosing a sign-in item makes that identity current and calls signOn. signOn
 * then chooses between authenticating with the stored password, reusing a stored session, or
 * opening a sign-in screen. Rows, the identity manager and mAllIdentities are kept in step on
 * delete and when a splash result reports failed authentication.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.AuthenticationManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

public class AccountActivity extends SignInActivityBase {

    private LinearLayout mAccountList;

    private Button mAddAccountButton;

    private CheckBox mWifiOption;

    private List<IdentityPreference> mAllIdentities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before setContentView, which comes a few lines
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("aol.client.session.ended")) {
            // The dialog is built in onCreateDialog from this id.
            showDialog(AimActivity.SESSION_ENDING_DIALOG);
        }
        
        // The inflater field is declared further down but must be set here, before the row loop
        // uses it.
        mInflater = LayoutInflater.from(this);

        setContentView(R.layout.account_list);

        mAccountList = (LinearLayout)findViewById(R.id.accountList);

        mAllIdentities = mIdentityManager.getAllIdentityPreferences();

        int size = 0;
        // A null list is treated as empty: no rows are added and the sign-in screen is opened
        // below.
        if (mAllIdentities != null) size = mAllIdentities.size();
        for (int i=0; i<size; i++) {
            IdentityPreference identity = mAllIdentities.get(i);

            /* Facebook accounts are not listed; drop them */
            if (identity.isFacebook()) {
                // Facebook identities are deleted from the identity manager, not just hidden.
                // mAllIdentities is not reloaded here, so it still holds them.
                mIdentityManager.remove(identity.getScreenName());
                continue;
            }

            LinearLayout newRow = (LinearLayout)mInflater.inflate(R.layout.account_list_row, mAccountList, false);
            // Each row carries its identity in the tag. The click handler, the context menu and
            // onActivityResult all read it back from there.
            newRow.setTag(identity);
            ImageView accountIconView = (ImageView)newRow.findViewById(R.id.account_icon);

            TextView friendlyNameView = (TextView)newRow.findViewById(R.id.friendly_name);
            friendlyNameView.setTypeface(Globals.sAdelleSans_SemiBold);
            TextView accountNameView = (TextView)newRow.findViewById(R.id.account_name);
            ImageView serviceIconView = (ImageView)newRow.findViewById(R.id.service_icon);
            TextView separatorView = (TextView)newRow.findViewById(R.id.separator);

            if (identity != null) {
                if (!StringUtil.isNullOrEmpty(identity.getIconURL())) {
                    AIMUtils.loadUrlIntoImageViewWithPlaceholder(identity.getIconURL(),
                                                                 accountIconView,
                                                                 R.drawable.placeholderbuddy);

                } else {
                    accountIconView.setImageBitmap(Globals.sDefaultBuddyIcon);
                }

                // If both names are empty the friendly-name line is hidden. Otherwise it shows
                // "First Last", so first "Ana" with an empty last name gives "Ana " with a
                // trailing space.
                if (identity.getFirstName().equals("") && identity.getLastName().equals("")) {
                    friendlyNameView.setVisibility(View.GONE);
                }
                else {
                    friendlyNameView.setText(identity.getFirstName() + " " + identity.getLastName());
                }

                accountNameView.setText(identity.getLabel());
                
                // Only AIM identities get the service icon; other rows keep the layout's default.
                if (identity.isAIM()) {
                    serviceIconView.setImageResource(R.drawable.app_icon);
                }

            }

            newRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While offline, a tap only shows a toast; signOn repeats the same check.
                    if (!mSession.isConnected()) {
                        Toast.makeText(Globals.sContext, 
                                Globals.sContext.getResources().getString(R.string.no_connectivity_toast),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    IdentityPreference identity = (IdentityPreference) v.getTag();
                    if (mSession != null && mSession.isConnected()) {
                        if (Globals.tracing(4))
                            Log.d("aim", "onItemClick: Got identity " + identity.getLabel());

                        mIdentityManager.setCurrentIdentity(identity);
                        signOn();
                    }
                }
            });
            // Needed so a long press opens the per-row menu built in onCreateContextMenu.
            registerForContextMenu(newRow);
            separatorView.setVisibility(View.GONE);
            mAccountList.addView(newRow);
        }

        // An empty list, or one with only Facebook entries, goes straight to sign-in. Setup of the
        // button and checkbox below still runs.
        if (mAccountList.getChildCount() == 0)
            startAimSignInActivity();

        mAddAccountButton = (Button)findViewById(R.id.add_account_button);
        mAddAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAimSignInActivity();
            }
        });
        mAddAccountButton.setTypeface(Globals.sAdelleSans_SemiBold);

        mWifiOption = (CheckBox) findViewById(R.id.aim_wifi_option);
        // The checkbox is shown, already checked, only when getWifiStatus is true; otherwise it is
        // hidden.
        if (Globals.sContext.getWifiStatus()) {
            mWifiOption.setChecked(true);
        } else {
            mWifiOption.setVisibility(View.GONE);
        }

        mWifiOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isWifiChecked = ((CheckBox)v).isChecked();

                // The choice is kept in the "wifi_only_pref" file under the key "wifi". commit
                // writes it synchronously.
                SharedPreferences mWifiOnlysettings = Globals.sContext.getSharedPreferences("wifi_only_pref",
                                                       Globals.sContext.MODE_PRIVATE);
                SharedPreferences.Editor editor = mWifiOnlysettings.edit();
                editor.putBoolean("wifi", isWifiChecked);
                editor.commit();
            }
        });
        mWifiOption.setTypeface(Globals.sAdelleSans_SemiBold);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening for network events from the base class while the activity is paused.
        mEventManager.removeEventListener(mNetworkEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mAllIdentities is reloaded only after a delete or a failed sign-in result. Deleting the
        // last account opens the sign-in screen, and when the user comes back this check finishes
        // the activity.
        if (mAllIdentities != null && mAllIdentities.size() == 0) {
            /* All accounts deleted */
            finish();
        }
    }

    protected void authenticate(String screenName, String password, String securID) {
        try {
            mAuthenticationManager.authenticate(screenName, password, securID);
        } catch (Exception e) {
            // Any exception from the authentication manager is shown through the base showError.
            showError();
        }
    }

    private void signOn() {
        if (!mSession.isConnected()) {
            Toast.makeText(Globals.sContext,
                           Globals.sContext.getResources().getString(R.string.no_connectivity_toast),
                           Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            IdentityPreference identity = mIdentityManager.getCurrentIdentity();
            if (Globals.tracing(4))
                Log.d("aim", "signOn: " + identity.getLabel());
            if (identity != null) {
                // If auth is needed, AIM and Lifestream identities with a stored password open the
                // tab host and then authenticate in place; without a password the user must sign
                // in again. Other identities reuse their stored session only if it is still valid.
                // When no auth is needed, the tab host opens straight away with the last argument
                // true.
                if (AuthenticationManager.isAuthNeeded(identity)) {
                    if (identity.isAIM() || identity.isLifestream()) {
                        if (identity.getPassword() != null) {
                            /* Show the tabs while we authenticate with the stored password */
                            startTabHostActivity(identity.getScreenName(), REQUEST_CODE_LOAD_FROM_AIM_ACCOUNT_ACTIVITY, false, this);
                            authenticate(identity.getScreenName(), identity.getPassword(), null);
                        } else {
                            /* No stored password; the user has to enter credentials again */
                            startAimSignInActivity();
                        }
                    }
                    /* Facebook auth */
                    else {

                        /* Reuse the stored session only if session key, auth token
                         * and dev id are still usable; otherwise sign in again */
                        String identityDevId = identity.getDevId();
                        String currentDevId = Session.getDevID();

                        // All three must hold: a non-empty session key, a non-null auth token, and
                        // a stored dev id equal to the current one. A stored dev id "X" against a
                        // current "Y" sends the user to the Facebook sign-in.
                        if ((!StringUtil.isNullOrEmpty(identity.getSessionKey())) &&
                             (identity.getAuthToken() != null) && 
                             (identityDevId != null) && (identityDevId.equals(currentDevId))) {

                            startTabHostActivity(identity.getScreenName(), REQUEST_CODE_LOAD_FROM_AIM_ACCOUNT_ACTIVITY, true, this);

                        } else {
                            startFacebookSignInActivity();
                        }
                    }
                }
                /* Our auth method doesn't need to be refreshed */
                else {
                    startTabHostActivity(identity.getScreenName(), REQUEST_CODE_LOAD_FROM_AIM_ACCOUNT_ACTIVITY, true, this);
                }
            }
        }
        catch (Exception e) {
            // Errors are only printed; the user sees nothing and stays on this screen.
            e.printStackTrace();
        }
    }

    /**
     * Holds the long-pressed row's identity from onCreateContextMenu until onContextItemSelected,
     * which clears it on every path.
     */
    protected IdentityPreference mContextIdentity;

    private LayoutInflater mInflater;

    private View mContextView;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        mContextView = v;
        mContextIdentity = (IdentityPreference)v.getTag();
        menu.setHeaderTitle(mContextIdentity.getLabel());
        // Clearing first drops any items added by super. Facebook identities get their own menu
        // resource.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (mContextIdentity.isFacebook()) {
            inflater.inflate(R.menu.account_context_menu_fb, menu);
        } else {
            inflater.inflate(R.menu.account_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            // Delete removes the identity from the manager, reloads the list and removes the row.
            // It opens sign-in when no identities are left and returns true to consume the
            // selection.
            mIdentityManager.remove(mContextIdentity.getScreenName());
            mAllIdentities = mIdentityManager.getAllIdentityPreferences();
            if (mContextView != null) {
                unregisterForContextMenu(mContextView);
                mAccountList.removeView(mContextView);
            }
            if (mAllIdentities.size() == 0) {
                startAimSignInActivity();
            }
            mContextView = null;
            mContextIdentity = null;
            return true;
        } else if (item.getItemId() == R.id.menu_sign_in) {
            // The invisible flag is set on the identity before it becomes current, so signOn uses
            // it. Only sign-in as invisible also logs a metrics event.
            mContextIdentity.setInvisible(false);
            mIdentityManager.setCurrentIdentity(mContextIdentity);
            signOn();
        } else if (item.getItemId() == R.id.menu_sign_in_as_invisible) {
            mContextIdentity.setInvisible(true);
            mIdentityManager.setCurrentIdentity(mContextIdentity);
            MetricsApplication.event("Sign In - Sign in as invisible");
            signOn();
        }


        mContextView = null;
        mContextIdentity = null;

        // Both sign-in items fall through to here and return false after the context fields are
        // cleared.
        return false;
    }

    @Override
    protected void update(boolean enable) {
        // Called by the base class to block or allow interaction with the account list.
        mAccountList.setEnabled(enable);
        mAccountList.setFocusable(enable);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case AimActivity.SESSION_ENDING_DIALOG:
                dialog = Dialogs.createSessionEndedDialog(this);
                break;
                
            default:
                // Any other dialog id is left to the base class.
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only splash results are handled. OK finishes this screen and no connectivity leaves it
        // as it is. Failed authentication or a wrong password removes that account and reopens
        // sign-in.
        if (requestCode == REQUEST_CODE_SPLASH_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                finish();
            } else if (resultCode == RESULT_CODE_NO_CONNECTIVITY) {
                // do nothing
            } else if (resultCode == RESULT_CODE_AUTHENTICATION_FAILED ||
                       resultCode == RESULT_CODE_WRONG_PASSWORD) {

                String screenName = null;
                if(data != null) {
                    Bundle extras = data.getExtras();
                    if(extras != null) {
                        screenName = extras.getString("screen_name");
                    }
                }

                // Nothing is removed unless the result carries a non-empty "screen_name". Rows are
                // matched to it ignoring case, and only the first match is removed.
                if (!StringUtil.isNullOrEmpty(screenName))
                {
                    if(mAccountList != null) {
                        int childCount = mAccountList.getChildCount();

                        for(int i=0; i<childCount; ++i) {
                            View child = mAccountList.getChildAt(i);
                            if(child != null) {
                                Object identity = child.getTag();

                                if(identity != null && identity instanceof IdentityPreference) {
                                    IdentityPreference ip = (IdentityPreference) identity;

                                    if(ip != null && StringUtil.equalsIgnoreCase(screenName, ip.getScreenName())) {
                                        mAccountList.removeView(child);
                                        // stop at the first matching row
                                        break;
                                    }

                                }
                            }
                        }

                    }

                    // The identity is also deleted from the manager and mAllIdentities is
                    // reloaded, so onResume sees the new count.
                    mIdentityManager.remove(screenName);

                    mAllIdentities = mIdentityManager.getAllIdentityPreferences();
                    
                    startAimSignInActivity();
                }
            }
        }
    }
}
