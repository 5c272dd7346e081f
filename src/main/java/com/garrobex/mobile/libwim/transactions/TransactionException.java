package com.garrobex.mobile.libwim.transactions;

/**
 * Thrown to indicate that a transaction has been halted.
 * 
 */
public class TransactionException extends Exception {
    private static final long serialVersionUID = 6533473541701326781L;

    /* the error code */
    private int mErrorCode;

    /**
     * Wraps a caught failure; the error code stays 0.
     */
    public TransactionException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Carries a code and message but no cause.
     */
    public TransactionException(int code, String message) {
        super(message);
        mErrorCode = code;
    }

    /**
     * Returns the error code if any.
     * 
     * @return the error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
