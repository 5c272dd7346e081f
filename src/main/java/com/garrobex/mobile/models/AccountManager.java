package com.garrobex.mobile.models;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.RegisterAccountEvent;
import com.garrobex.mobile.aim.transactions.CreateIdentity;
import com.garrobex.mobile.aim.models.Account;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;

/**
 * Manages account data, such as account registration.
 * 
 */
public class AccountManager {

    public final static String ACCOUNT_FIRST_NAME = "accountFirstName";
    public final static String ACCOUNT_LAST_NAME = "accountLastName";
    public final static String ACCOUNT_EMAIL = "accountEmail";
    public final static String ACCOUNT_PASSWORD = "accountPassword";
    public final static String ACCOUNT_DOB = "accountDob";

    /** A reference to the AOL session */
    private Session mSession;

    /** The identity manager */
    private IdentityManager mIdentityManager;

    /** The event manager */
    private EventManager mEventManager;

    /**
     * Default constructor.
     */
    public AccountManager() {
        // Initialize the session
        mSession = Globals.getSession();

        // Initialize event manager
        mEventManager = mSession.getEventManager();

        // Initialize the identity manager
        mIdentityManager = mSession.getIdentityManager();
    }

    /**
     * Creates a AOL Account
     * 
     * @param newAccount the account to create
     */
    public void createAccount(Account newAccount) {
        // On success the identity is made current and saved before the event is dispatched, so
        // listeners see the new identity already in place.
        CreateIdentity transaction = new CreateIdentity(newAccount, new CreateIdentity.OnResponseListener() {
            @Override
            public void onSuccess(RegisterAccountEvent event) {
                // Create the identity
                IdentityPreference identity = IdentityPreference.createLifestreamIdentity(newAccount);

                // Set the created identity as the current identity
                mIdentityManager.setCurrentIdentity(identity);

                // Save the current identities
                mIdentityManager.save();

                // Dispatch the event
                mEventManager.dispatchEvent(event);
            }

            // Failures only forward the event; the current identity and saved identities are left
            // unchanged.
            @Override
            public void onError(RegisterAccountEvent event) {
                // Dispatch the event
                mEventManager.dispatchEvent(event);
            }
        });

        transaction.execute();
    }
}
