package com.garrobex.mobile.aim.models;

import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.transactions.Transaction;

import org.apache.http.client.HttpResponseException;

/**
 * Async Task for executing transaction in the background This would be called by all transactions
 * 
 * @exclude
 */
public class AsyncTransactionManager extends AsyncTask<Transaction, Void, Boolean> {

    // Class variables
    private static int ctor_count = 0, run_count = 0; // For debugging

    // The transaction that I need to run
    private Transaction mTransaction;

    /**
     * Constructor
     */
    public AsyncTransactionManager() {
        // Both counters are static and unsynchronized and are used only for trace logs. run_count
        // is decremented in finalize, so it approximates instances not yet collected, while
        // ctor_count only grows.
        if (Globals.tracing()) {
            Log.d("COUNT", String.format("CTOR %d of %d AsyncTransactionManager Objects", ++run_count, ++ctor_count));
        }
    }

    /**
     * Run the request since this is running on a background thread
     */
    @Override
    protected Boolean doInBackground(Transaction... params) {

        // This should ideally be only one transaction
        if (params != null && params.length > 0) {
            // Get the one and only transaction
            mTransaction = params[0];
            // Cancellation is checked before the request and again before processing, so a cancel
            // during the network call drops the response.
            try {
                if (!isCancelled()) {
                    // Execute the transaction
                    String response = mTransaction.run();
                    if (!isCancelled()) {
                       // Process the response
                        mTransaction.processResponse(response);
                    }
                }
            } catch (HttpResponseException e) {
                // This catch must stay ahead of the generic one; HttpResponseException is an
                // Exception, so listing it later would not compile.
                Log.e("AsyncTransactionManager", "doInBackground() HttpResponseException: " + e.getLocalizedMessage());
                // Notify transaction of the error so that it can call any local callbacks
                if (mTransaction != null) {
                    mTransaction.onError(new Error(e));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Notify transaction of the error so that it can call any local callbacks
                if (mTransaction != null) {
                    mTransaction.onError(new Error(e));
                }
            }
        }
        // This always returns true; failures reach the transaction through onError instead.
        return true;
    }
    
    /**
     * Sending complete callback
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // Notify transaction that it's done
        mTransaction.onResponseComplete(isCancelled());
    }
    
    /**
     * Destructor
     */
    @Override
    protected void finalize() {
        if (Globals.tracing()) {
            Log.d("COUNT", String.format("DTOR %d of %d AsyncTransactionManager objects running", --run_count, ctor_count));
        }
    }
}
