/*
 * Error value that holds an error type with an optional message, an exception, or both. Each
 * constructor sets only one of the two sources, and setters can add the other later.
 */
package com.garrobex.mobile.data;

import com.garrobex.mobile.data.types.ErrorType;

public class Error {
    private ErrorType mErrorType;
    private String mMessage;
    private Exception mException;

    public Error(Exception exception) {
        this.mException = exception;
    }

    public Error(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    public Error(ErrorType errorType, String string) {
        this.mErrorType = errorType;
        this.mMessage = string;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        this.mException = exception;
    }

    /**
     * True only when an exception is attached. An Error built from an ErrorType alone reports
     * false even if setException is never called.
     */
    public boolean isException() {
        return mException != null;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
}
