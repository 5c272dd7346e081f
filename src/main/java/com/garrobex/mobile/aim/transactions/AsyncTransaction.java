/*
 * Base for transactions that go through SenderManager. execute only queues the task, subclasses
 * build and send their request in run, and cancel clears isExecuting and removes the task from the
 * queue by its id. Errors go to the base handler and are logged when tracing is on.
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.SenderManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

public abstract class AsyncTransaction extends Transaction {

    public abstract String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;

    public void execute() {
        SenderManager.addToQueue(this);
    }

    @Override
    public void onError(Error error) {
        super.onError(error);

        if (Globals.tracing())
            Log.w("AsyncTransaction", "onError() " + getSenderManagerTaskId() + " " + error.getLocalizedMessage());
    }

    public void cancel()
    {
        if (Globals.tracing())
            Log.w("AsyncTransaction", "cancel() " + getSenderManagerTaskId());
        isExecuting = false;
        SenderManager.removeFromQueue(getSenderManagerTaskId());
    }

    @Override
    protected void finalize() {
        super.finalize();
    }
}
