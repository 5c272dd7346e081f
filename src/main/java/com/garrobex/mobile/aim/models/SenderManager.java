package com.garrobex.mobile.aim.models;

import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.aim.transactions.Transaction;
import com.garrobex.mobile.aim.utils.AIMUtils;

import java.util.ArrayList;

/*
 * We just have ONE instance of this class (SharedSenderManagerInstance);
 * 
 * AsyncTransaction transactions get added to the queue via SenderManager.addToQueue()
 * 
 * Using a Handler, we then make sure that the queue is protected against failure of a "stuck" or error'ed transaction. If checkQueue() sees a
 * transaction that has been in the queue AND executing for longer than FAILSAFE_TRANSACTION_TIMEOUT_MILLISECONDS, we just drop it from the queue
 * 
 * Additionally, we listen for Session events and call checkQueue() upon receiving such an event.
 * 
 * When the SenderManager.checkQueue algorithm is executed, it executes the first transaction that is not executing yet. If it finds an executing
 * transaction that has not timed out, it just returns, doing nothing with that transaction.
 * 
 * Remember that we do not have a strict FIFO architecture here - transactions that do not require the session online are put at the top of the queue.
 */

public class SenderManager {

    // a Handler calls checkQueue() every FAILSAFE_RESTART_MILLISECONDS to check if the queue top row needs executing
    private static int FAILSAFE_TRANSACTION_TIMEOUT_MILLISECONDS = 60000; // 1-minute timeout
    /**
     * A stuck transaction is only noticed on a tick after it passes 60000 ms, so it is dropped
     * roughly 60 to 90 seconds after it started, and only while the session is connected.
     */
    private static int FAILSAFE_RESTART_MILLISECONDS = 30000; // 30-seconds loop

    private static SenderManager mSharedSenderManagerInstance;

    /**
     * A Handler created this way binds to the looper of the thread that loads this class, and that
     * thread must have a looper.
     */
    private static Handler handlerFailsafe = new Handler();

    private static Runnable runnableFailsafe = new Runnable() {

        @Override
        public void run() {
            checkQueue(); // periodically runs the queue to make sure it is not sluggish.
            // Reposts itself, so once started the check repeats every 30 seconds. Nothing in this
            // class removes it.
            handlerFailsafe.postDelayed(this, FAILSAFE_RESTART_MILLISECONDS);
        }
    };

    /**
     * Index 0 is the front. checkQueue scans from the front and starts at most one transaction per
     * call.
     */
    static ArrayList<AsyncTransaction> mAsyncTransactions = new ArrayList<AsyncTransaction>();

    static EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() {

        @Override
        public boolean onEvent(SessionEvent event) {

            if (Globals.getSession() != null) {
                if (Globals.tracing())
                    Log.i("aim", "SenderManager#SessionEvent() received: type=" + event.getType() + " statusCode=" + event.getStatusCode() + " statusDetailCode="
                            + event.getStatusDetailCode() + " statusText=" + event.getStatusText());
                checkQueue();

            }
            return false;
        }

    };

    public SenderManager() {
        // nothing to do here
    }

    /*
     * Returns the shared instance of SenderManager
     */
    public static SenderManager getSharedInstance() {
        if (mSharedSenderManagerInstance == null) {
            mSharedSenderManagerInstance = new SenderManager();

            // The failsafe loop is started only when the first instance is created.
            handlerFailsafe.postDelayed(runnableFailsafe, FAILSAFE_RESTART_MILLISECONDS);
        }

        // Runs on every call, not just the first.
        Globals.sEventManager.addEventListener(mSessionEventListener);
        return mSharedSenderManagerInstance;
    }

    public static void addToQueue(AsyncTransaction asyncTransaction) {

        // Clears any earlier executing mark so checkQueue will start this transaction again.
        asyncTransaction.isExecuting = false; // make sure a newly queued transaction is not marked as executing

        if (Globals.tracing())
            Log.d("aim", "SenderManager#Queuing transaction: " + asyncTransaction.getClass().getSimpleName() + " with mSenderManagerTaskId: "
                    + asyncTransaction.getSenderManagerTaskId());

        // Transactions that do not require the session online go to the front of the queue
        if (asyncTransaction.doesNotRequireSessionOnline)
            mAsyncTransactions.add(0, asyncTransaction);
        else
            mAsyncTransactions.add(asyncTransaction);
        checkQueue();
    }

    public static void removeFromQueue(int senderManagerTaskId, String source) {
        if (Globals.tracing())
            Log.d("aim", source + " called SenderManager#removeFromQueue(): " + senderManagerTaskId);
        removeFromQueue(senderManagerTaskId);
    }

    public static void removeFromQueue(int senderManagerTaskId) {

        if (Globals.tracing())
            Log.d("aim", "SenderManager#removeFromQueue(" + senderManagerTaskId + ") There are " + mAsyncTransactions.size() + " transactions in queue. ");

        boolean bFound = false;

        for (int i = 0; i < mAsyncTransactions.size(); i++) {

            if (mAsyncTransactions.get(i).getSenderManagerTaskId() == senderManagerTaskId) {
                if (Globals.tracing())
                    Log.d("aim",
                            "SenderManager#removeFromQueue() found transaction: " + senderManagerTaskId + " " + mAsyncTransactions.get(i).getClass().getSimpleName());
                bFound = true;
                // Only the first entry with a matching id is removed. The break avoids iterating
                // past the shifted indices.
                mAsyncTransactions.remove(i);
                break;
            }
        }
        if (!bFound) {

            if (Globals.tracing())
                Log.e("aim", "SenderManager#removeFromQueue() could NOT find transaction: " + senderManagerTaskId);

        } else {

            if (Globals.tracing())
                Log.d("aim", "SenderManager#removeFromQueue() There are now " + mAsyncTransactions.size() + " transactions in queue.");
        }

        // Runs even when the id was not found, so this call also restarts the queue.
        checkQueue(); // attempt to run the next in queue
    }

    public static void clearQueue() {

        // remove all transactions from queue, which is handy when a new logoff, shutdown or anything that makes session go missing
        // but first attempt to cancel each one

        if (Globals.tracing())
            Log.w("aim", "SenderManager#clearQueue() called to remove any pending transactions");

        for (AsyncTransaction asyncTransaction : mAsyncTransactions) {
            try {
                // Only executing transactions are cancelled. A failure is logged and the loop
                // moves on to the remaining ones.
                if (asyncTransaction.isExecuting)
                    asyncTransaction.cancel();
            } catch (Exception e) {
                if (Globals.tracing())
                    Log.w("aim", "SenderManager#clearQueue() could not cancel transaction: " + asyncTransaction.getRequestId() + "  " + e.getLocalizedMessage());
            }
        }

        try {
            mAsyncTransactions.clear();
        } catch (Exception e) {
            if (Globals.tracing())
                Log.w("aim", "SenderManager#clearQueue() Exception clearing mAsyncTransactions list: " + e.getLocalizedMessage());
        }
    }

    private static void checkQueue() {

        Session mSession = Globals.getSession();
        if (mSession == null)
            return;

        boolean bDoesNotRequireSessionOnline = false;

        // Only the front entry's flag is checked. Entries that do not need the session online are
        // inserted at index 0, so they can run while the session is connected but not online.
        if (mAsyncTransactions.size() > 0 && mAsyncTransactions.get(0).doesNotRequireSessionOnline) {
            bDoesNotRequireSessionOnline = true;
        }

        // While the session is not connected, nothing is started and timed-out transactions are
        // not purged.
        if (!mSession.isConnected()) {
            if (Globals.tracing())
                Log.w("aim", "SenderManager#checkQueue() Session is NOT CONNECTED." + getSessionState(mSession));
        }
        else if (!bDoesNotRequireSessionOnline && !mSession.isOnline()) { // checked once we verify session connected
            if (Globals.tracing())
                Log.w("aim", "SenderManager#checkQueue() Session is NOT ONLINE" + getSessionState(mSession));
        }
        else if (mAsyncTransactions.size() != 0) {

            if (Globals.tracing())
                Log.d("aim", "SenderManager#checkQueue() " + mAsyncTransactions.size() + " queued transactions. " + getSessionState(mSession));

            // Removal is deferred until after the loop because removing inside the for-each would
            // throw ConcurrentModificationException.
            ArrayList<AsyncTransaction> alRemove = new ArrayList<AsyncTransaction>(); // track if we have timeouts to remove

            for (AsyncTransaction asyncTransaction : mAsyncTransactions) { // get first transaction that has not been executed
              
                if (!asyncTransaction.isExecuting) { // do this one
                    // Marked and timestamped before execute, so the next checkQueue treats it as
                    // running and does not start it twice.
                    asyncTransaction.isExecuting = true;
                    asyncTransaction.timeStarted = AIMUtils.getDateInMilliseconds(); // set to NOW
                    
                    if (Globals.tracing())
                        Log.i("aim", "SenderManager#checkQueue() will execute a " + asyncTransaction.getClass().getSimpleName() + " transaction: "
                                + asyncTransaction.getSenderManagerTaskId());

                    AsyncTransactionManager mAsyncTransactionManager = new AsyncTransactionManager();
                    mAsyncTransactionManager.execute(asyncTransaction);
                    break; // do only ONE per call

                }
                else { // this row is already being processed - so make sure it is not timed out, or else we clear it from queue

                    if (Globals.tracing())
                        Log.i("aim", "SenderManager#checkQueue() found an executing " + asyncTransaction.getClass().getSimpleName() + " transaction: "
                                + asyncTransaction.getSenderManagerTaskId());

                    // For example, started at 0 and checked at 61000 gives 61000, which exceeds
                    // 60000, so it is dropped. An elapsed time of exactly 60000 is kept.
                    long elapsedMilliseconds = AIMUtils.getDateInMilliseconds() - asyncTransaction.timeStarted;
                    if (elapsedMilliseconds > FAILSAFE_TRANSACTION_TIMEOUT_MILLISECONDS) {
                        alRemove.add(asyncTransaction); 
                    }
                    else { // STOP at the FIRST transaction we find that is already executing and not timed out
                      break;
                    }

                }
            }
            if (alRemove.size() > 0) {
                for (AsyncTransaction at : alRemove) {
                    if (Globals.tracing())
                        Log.w("aim", "SenderManager#checkQueue() Removing stuck transaction (" + at.getClass().getSimpleName() + ") from queue: "
                                + at.getSenderManagerTaskId());
                    // The transaction is only dropped from the queue; it is not cancelled.
                    mAsyncTransactions.remove(at);
                }
            }

        }
        else {
            if (Globals.tracing())
                Log.d("aim", "SenderManager#checkQueue() queue is empty");
        }
    }

    private static String getSessionState(Session mSession) {

        return "  Session: .isOnLine() = " + mSession.isOnline() + " .isConnected() = " + mSession.isConnected() + " .isEstablished() = " + mSession.isEstablished()
                + " .isSignedOn() = " + mSession.isSignedOn();
    }
}
