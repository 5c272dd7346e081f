/*
 * Fetches one lifestream activity by id. execute builds a GET request from the session id,
 * activity id and Session.getDevID(), then parses response.data.activity into a
 * LifestreamActivity. Any failure is stored on the transaction rather than thrown. postExecute
 * then hands the listener a Result that execute has already filled.
 */
package com.garrobex.mobile.libwim.transactions;

import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.http.HttpRequest;

import org.json.JSONObject;

/**
 * The get activity transaction for lifestream api
 * 
 */
public class LifestreamGetActivity extends Transaction {
    private static final String GET_LIFESTREAM_ACTIVITY_METHOD = "getActivity";

    /**
     * Created once in the constructor and filled by execute, so this same object reaches the
     * listener.
     */
    private Result mResult;
    private String mSessionId;
    private String mActivityId;
    private OnResultListener mListener;

    public LifestreamGetActivity(String sessionId, String activityId, OnResultListener listener) {
        mResult = new Result();
        mSessionId = sessionId;
        mActivityId = activityId;
        mListener = listener;
    }

    @Override
    protected void execute() {
        // Stays null if any step below throws, so a failed Result carries a null activity
        // alongside the exception.
        LifestreamActivity lifestreamActivity = null;
        try {
            StringBuilder requestURLParams = new StringBuilder();
            requestURLParams.append("aimsid=" + mSessionId);
            requestURLParams.append("&f=json");
            requestURLParams.append("&activityId=" + mActivityId);
            requestURLParams.append("&k=" + Session.getDevID());

            // With base URL B the request becomes B +
            // "getActivity?aimsid=...&f=json&activityId=...&k=...", with values appended as given.
            String request = Session.getBaseLifestreamApiUrl()
                    + GET_LIFESTREAM_ACTIVITY_METHOD + "?" + requestURLParams;
            StringBuffer sb = HttpRequest.sendGetRequest(request);
            // processResponseToJSON unwraps the top-level "response" object and records status
            // code, detail code and text on this transaction. A missing "data" or "activity" key
            // throws JSONException, which is caught below.
            JSONObject json = processResponseToJSON(sb).getJSONObject("data")
                    .getJSONObject("activity");

            lifestreamActivity = new LifestreamActivity(json);
        } catch (Exception ex) {
            setException(new TransactionException(ex));
        }

        // Runs after the try block, so the Result copies the cancelled flag and any exception
        // whether or not the request worked.
        mResult.setTransactionResult(this);
        mResult.setLifestreamActivity(lifestreamActivity);
    }

    @Override
    protected void postExecute() {
        // A null listener is allowed; the result is then dropped.
        if (mListener != null) mListener.onResult(mResult);
    }

    /**
     * Result from LifestreamGetActivity.
     * 
     */
    public static class Result extends Transaction.BaseResult {
        private LifestreamActivity mLifestreamActivity;

        public void setLifestreamActivity(LifestreamActivity lifestreamActivity) {
            mLifestreamActivity = lifestreamActivity;
        }

        public LifestreamActivity getLifestreamActivity() {
            return mLifestreamActivity;
        }
    }

    /**
     * The listener interface for receiving a result callback.
     * 
     */
    public static interface OnResultListener {
        /**
         * Invoked when the transaction is complete.
         * 
         * @param result the result
         */
        public void onResult(Result result);
    }
}
