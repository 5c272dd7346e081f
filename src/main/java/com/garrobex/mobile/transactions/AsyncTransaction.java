package com.garrobex.mobile.transactions;

import com.garrobex.mobile.models.AsyncTransactionManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

public abstract class AsyncTransaction extends Transaction {
	
	AsyncTransactionManager mAsyncTransactionManager;
	
	/**
	 * Executes transaction run method asynchronously.
	 * 
	 * @see Transaction#run()
	 * @see Transaction#processResponse(StringBuffer)
	 * @see Transaction#onResponseComplete(boolean)
	 */
	public void execute() {
		// A new manager is created on every execute, so cancel() reaches only the latest run, and
		// cancel() before execute() does nothing.
		mAsyncTransactionManager = new AsyncTransactionManager();
		mAsyncTransactionManager.execute(this);
	}
	
	public void cancel() {
		if (mAsyncTransactionManager != null) {
			mAsyncTransactionManager.cancel(false);
		}
	}
	
	/**
	 * Transaction run method executed asynchronously.
	 * Use StringBuffer to process server response.
	 */
	public abstract StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;
}
