/*
 * Runs one Transaction off the UI thread as an AsyncTask. doInBackground calls run, then
 * processResponse on the returned buffer unless cancelled, and routes any exception to onError. On
 * the UI thread, onResponseComplete then receives true if the task was cancelled.
 */
package com.garrobex.mobile.models;

import android.os.AsyncTask;

import com.garrobex.mobile.transactions.Transaction;

/**
 * Manager basic transactions in an seperate asynchronous thread.
 * 
 */
public class AsyncTransactionManager extends AsyncTask<Transaction, Void, Boolean> {

    private Transaction mTransaction;

    @Override
    protected Boolean doInBackground(Transaction... params) {
        // Only the first transaction passed to execute is used; any further arguments are ignored.
        if (params != null && params.length > 0) {
            mTransaction = params[0];
            try {
                if (!isCancelled()) {
                    // Cancellation is checked before the request and again before processing, so a
                    // cancel during the request skips processResponse.
                    StringBuffer response = mTransaction.run();

                    if (!isCancelled()) {
                        mTransaction.processResponse(response);
                    }
                }
            } catch (Exception e) {
                mTransaction.onError(new Error(e));
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mTransaction.onResponseComplete(isCancelled());
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (mTransaction != null) {
            mTransaction.onResponseComplete(true);
        }
    }
}
