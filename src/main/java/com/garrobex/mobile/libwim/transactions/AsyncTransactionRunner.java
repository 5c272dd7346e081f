package com.garrobex.mobile.libwim.transactions;

import android.os.AsyncTask;

/**
 * Provides execution of transactions in an async task from the calling thread.
 * <p>
 * Note: this must be called on the UI thread.
 * 
 */
public class AsyncTransactionRunner {
    /**
     * Runs the transaction in an async task.
     * 
     * @param t the transaction
     */
    public static void run(Transaction t) {
        Task task = new Task(t);
        task.execute();
    }

    private static class Task extends AsyncTask<Void, Void, Void> {
        private Transaction mTrans;

        public Task(Transaction trans) {
            mTrans = trans;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cancel flag is checked on the worker thread, so a transaction cancelled while
            // still queued never runs its body.
            if (!mTrans.isCancelled()) {
                mTrans.execute();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Checked again on the UI thread, so a cancel during execute still suppresses
            // postExecute even though the body has already run.
            if (!mTrans.isCancelled()) {
                mTrans.postExecute();
            }
        }
    }
}
