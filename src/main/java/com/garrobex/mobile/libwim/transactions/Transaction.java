package com.garrobex.mobile.libwim.transactions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an abstract transaction class. Subclasses will provide the implementation for running a transaction
 * which may include a backend request, pulling data from the database, etc...
 * 
 */
public abstract class Transaction {
    protected static final String RESPONSE = "response";
    protected static final String STATUS_CODE = "statusCode";
    protected static final String STATUS_DETAIL_CODE = "statusDetailCode";
    protected static final String STATUS_TEXT = "statusText";

    protected int mStatusCode;
    protected int mStatusDetailCode;
    protected String mStatusText;
    private TransactionException mEx;
    private boolean mCancelled;

    /**
     * Body of the transaction to run. This is run on its own thread.
     */
    protected abstract void execute();

    /**
     * Post body of the transaction ran. This is run on the UI thread.
     */
    protected void postExecute() {
    }

    /**
     * Call to run this transaction. This is should be run in whichever thread is appropriate.
     */
    public final void run() {
        // Runs both phases on the calling thread with no cancel checks, unlike
        // AsyncTransactionRunner.
        execute();
        postExecute();
    }

    /**
     * Sets the transaction state as cancelled. If execution is in progress it may be interrupted and will not run
     * post-execution.
     */
    public final void cancel() {
        // Only sets a flag; a body already running is not stopped here, and runners must check
        // isCancelled before each phase.
        mCancelled = true;
    }

    /**
     * Returns true if the transaction was cancelled otherwise false.
     * 
     * @return true or false
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Set this transaction exception.
     * 
     * @param ex the transaction exception
     */
    public void setException(TransactionException ex) {
        mEx = ex;
    }

    /**
     * Return this transaction exception if an error occured or an exception is caught.
     * 
     * @return the transaction exception
     */
    public TransactionException getException() {
        return mEx;
    }

    /**
     * Return this transaction status code if any.
     * 
     * @return the status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Return this transaction status detailed code if any.
     * 
     * @return the status detailed code
     */
    public int getStatusDetailCode() {
        return mStatusDetailCode;
    }

    /**
     * Return this transaction status text if any.
     * 
     * @return the status text
     */
    public String getStatusText() {
        return mStatusText;
    }

    /**
     * Processes response string buffer into json.
     * 
     * @param response the json
     * @return the json object
     * @throws JSONException
     */
    public JSONObject processResponseToJSON(StringBuffer response) throws JSONException {
        String responseStr = response.toString();
        // Throws JSONException if the body is not JSON or has no response object.
        JSONObject res = new JSONObject(responseStr).getJSONObject(RESPONSE);
        if (res != null) {
            // If the response has a status, retrieve it
            if (res.has(STATUS_CODE)) {
                // Set the status code this returns
                mStatusCode = res.getInt(STATUS_CODE);

                // If there is a status detail code, set this
                if (res.has(STATUS_DETAIL_CODE)) {
                    // The detail code is read only when a status code is present; otherwise both
                    // keep their previous values.
                    mStatusDetailCode = res.getInt(STATUS_DETAIL_CODE);
                }
            }

            // If there is a status text saved, set this
            if (res.has(STATUS_TEXT)) {
                // Status text is read whether or not a status code was present.
                mStatusText = res.getString(STATUS_TEXT);
            }
        }
        return res;
    }

    /**
     * Base class for a transaction result.
     * 
     */
    public static class BaseResult {
        /**
         * Snapshot of a transaction's outcome, filled by setTransactionResult.
         */
        private TransactionException mEx;
        private boolean mCancelled;

        /**
         * Set this result transaction exception.
         * 
         * @param ex the transaction exception
         */
        public void setException(TransactionException ex) {
            mEx = ex;
        }

        /**
         * Return this result exception if any.
         * 
         * @return transaction exception
         */
        public TransactionException getException() {
            return mEx;
        }

        /**
         * Return true if no exception was thrown otherwise false.
         * 
         * @return true or false
         */
        public boolean succeeded() {
            // A cancelled result never counts as success, even without an exception.
            return !mCancelled && mEx == null;
        }

        /**
         * Return true if the transaction was cancelled otherwise false.
         * 
         * @return true or false
         */
        public boolean isCancelled() {
            return mCancelled;
        }

        /**
         * Helper method to set the transaction exception and cancelled state.
         * 
         * @param trans the transaction
         */
        public void setTransactionResult(Transaction trans) {
            // Copies the state at call time; a later cancel or setException on the transaction
            // does not change this result.
            mCancelled = trans.isCancelled();
            mEx = trans.getException();
        }
    }
}
