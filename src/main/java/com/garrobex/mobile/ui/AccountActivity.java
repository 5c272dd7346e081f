/*
 * Lists the stored sign-in identities and signs on with the one the user picks. onCreate fills an
 * AccountListAdapter from mIdentityManager. Tapping a row, or choosing a sign-in entry from a
 * row's context menu, makes that identity current and calls signOn. signOn either reuses the saved
 * session key and token or authenticates again, then opens the splash screen. The context menu
 * listener stores the pressed identity in mContextIdentity for onContextItemSelected, so the menu
 * must be built before an item is chosen.
 */
package com.garrobex.mobile.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.models.IdentityPreference;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AccountActivity extends SignInActivityBase
{
    private ListView              mAccountList;
    private AccountListAdapter    mAccountListAdapter;
    /**
     * Replaced after a delete so that the adapter and onResume see the current list.
     */
    private List<IdentityPreference> mAllIdentities;

    /**
     * Null until a context menu has been opened on an identity row.
     */
    protected IdentityPreference  mContextIdentity;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_list);
        mAccountList = (ListView) findViewById(R.id.accountList);
        
        mAllIdentities = mIdentityManager.getAllIdentityPreferences();
        
        mAccountListAdapter = new AccountListAdapter(this, mAllIdentities);
        mAccountList.setAdapter(mAccountListAdapter);
        
        mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Taps are ignored unless a session exists and reports itself connected.
                if(mSession != null && mSession.isConnected())
                {
                    // The adapter returns null for the extra 'Add Account' footer row, at the
                    // position equal to the account count, so that row starts a fresh sign-in.
                    if(mAccountListAdapter.getItem(position) == null)
                    {
                        startAimSignInActivity();                       
                    }
                    else
                    {
                        IdentityPreference ident = (IdentityPreference)mAccountListAdapter.getItem(position);

                        // Logged only when bit value 4 of Globals.sTrace is set.
                        if ((Globals.sTrace & 4) != 0)
                            Log.d("libLifestream", "onItemClick: Got identity " + ident.getLabel());

                        mIdentityManager.setCurrentIdentity(ident);
                        signOn();
                    }
                }
            }
        });
        mAccountList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo info;
                try
                {
                    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                }
                catch(ClassCastException e)
                {
                    // Menus opened without adapter position info get no items.
                    return;
                }
                
                Object obj = mAccountListAdapter.getItem(info.position);
                if(obj != null)
                {
                    if(obj instanceof IdentityPreference)
                    {
                        mContextIdentity = (IdentityPreference)mAccountListAdapter.getItem(info.position);

                        menu.setHeaderTitle(mContextIdentity.getLabel());

                        menu.clear();

                        MenuInflater inflater = getMenuInflater();
                        // Facebook identities get their own menu resource.
                        if(mContextIdentity.isFacebook())
                            inflater.inflate(R.menu.account_context_menu_fb, menu);
                        else
                            inflater.inflate(R.menu.account_context_menu, menu);
                    }
                }
            }
        });
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        mEventManager.removeEventListener(mNetworkEventListener);
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();

        // A null list keeps the activity open; only an empty one closes it.
        if(mAllIdentities != null && mAllIdentities.size() == 0)
            finish();
    }

    protected void authenticate(String screenName, String password, String securID)
    {
        try 
        {
            mAuthenticationManager.authenticate(screenName, password, securID);
        } catch(Exception e) {
            // Any exception from authentication is turned into showError, and the caller carries
            // on as if authenticate had returned normally.
            showError();
        }
    }

    private void signOn()
    {
        try
        {
            IdentityPreference ident = mIdentityManager.getCurrentIdentity();

            if (ident != null && (Globals.sTrace & 4) != 0)
                Log.d("libLifestream", "signOn: " + ident.getLabel());

            if(ident != null)
            {
                String identDevId = ident.getDevId();
                String devId = Session.getDevID();
                // Saved credentials are reused only when the session key is non-empty, the auth
                // token is present and the identity was saved with this device's id. An identity
                // stored under another device id always goes through authentication again.
                if (StringUtils.isNullOrEmpty(ident.getSessionKey()) || 
                    ident.getAuthToken() == null || identDevId == null || 
                    !identDevId.equals(devId))
                {
                    if (ident.isAIM() || ident.isLifestream())
                    {
                        authenticate(ident.getScreenName(), ident.getPassword(), null);
                        
                    }
                    else //Facebook
                    {
                        // The Facebook path returns early, so the splash activity is not started
                        // from here.
                        startFacebookSignInActivity();
                        return;
                    }
                } 
                else
                {
                    // This passes the identity's invisible flag, which the context menu sign-in
                    // items set just before calling signOn.
                    mSession.startSignedSession(ident.getAuthToken(), ident.getSessionKey(), ident.isInvisible());
                }
                // Reached after both the reuse path and the authenticate call, whether or not
                // authenticate caught an exception.
                startSplashActivity();
            }
        } catch(UnsupportedEncodingException uee) {
            // Steps after the throwing call, including the splash screen, are skipped.
            uee.printStackTrace();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_delete)
        {
            mIdentityManager.remove(mContextIdentity.getScreenName());
            // The list is reloaded and handed to the adapter so the deleted row disappears on the
            // next redraw.
            mAllIdentities = mIdentityManager.getAllIdentityPreferences();
            mAccountListAdapter.setAccounts(mAllIdentities);
            mAccountListAdapter.notifyDataSetChanged();

            // With no identities left, the user goes straight to sign-in.
            if(mAllIdentities.size() == 0)
                startAimSignInActivity();

            return true;
        }
        else if (item.getItemId() == R.id.menu_sign_in)
        {
            // Invisibility is set before the identity becomes current, because signOn reads it
            // when starting a saved session.
            mContextIdentity.setInvisible(false);
            mIdentityManager.setCurrentIdentity(mContextIdentity);
            signOn();
            return false;
        }
        else if (item.getItemId() == R.id.menu_sign_in_as_invisible)
        {
            mContextIdentity.setInvisible(true);
            mIdentityManager.setCurrentIdentity(mContextIdentity);
            signOn();
            return false;
        }
        return false;
    }

    @Override
    protected void update(boolean enable)
    {
        // Taps and focus on the list are switched together.
        mAccountList.setEnabled(enable);
        mAccountList.setFocusable(enable);
    }



}
