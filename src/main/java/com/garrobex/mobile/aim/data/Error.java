/*
 * Carries a failure either as an Exception or as an ErrorType with an optional message. The
 * constructor used decides which fields are set, and the rest stay null.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.data.types.ErrorType;

public class Error {

	private Exception mException;
	private ErrorType mErrorType;
	private String mMessage;
	
	public Error(Exception e)
	{
		mException=e;
	}
	
	public Error(ErrorType errortype)
	{
		mErrorType=errortype;
	}
	
	public Error(ErrorType errortype,String errorMsg)
	{
		mErrorType=errortype;
		mMessage=errorMsg;
	}
	
	public Exception getException() {
		return mException;
	}
	public void setException(Exception exception) {
		this.mException = exception;
	}
	/**
	 * True only when an exception is held, so an error built from an ErrorType reports false
	 * unless setException is called later.
	 */
	public boolean isException(){
	  if(mException !=null)
	    return true;
	  else
	    return false;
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
