/*
 * Holds the new account's form input as plain fields. The text fields are package-visible, so
 * RegistrationRequest reads them directly when it builds its body; the date of birth and the
 * security question go through accessors. The is...Valid methods only check the input and change
 * nothing. writeToParcel and CREATOR must handle the fields in the same order, because a Parcel is
 * read back by position.
 */
package com.garrobex.mobile.core.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * What a new account is registered with, filled in by the account-creation screens and sent by
 * RegistrationRequest; parcelled to survive the screen's recreation and returned to the caller.
 * The date of birth is held as Calendar and DatePicker count it: the month from 0 (January). It
 * starts at today's date, which isDOBValid() refuses until a date of birth is chosen.
 */
public class RegistrationData implements Parcelable
{
	/** Shortest password the registration service takes. */
	private static final int MIN_PASSWORD_LENGTH = 6;
	/** Age a new member must have reached. */
	private static final int MIN_AGE = 13;

	String mEmail;
	String mAltEmail;
	String mPassword;
	String mFirstName;
	String mLastName;
	String mMobileNumber;
	String mZipcode;
	String mGender;
	String mSnsConfirmationUrlParams;
	private int mDOBYear;
	private int mDOBMonth;
	private int mDOBDay;
	private String mASQId;
	private String mASQAnswer;
	private boolean mIsASQAnswerValid;

	public RegistrationData()
	{
		// Calendar.MONTH already counts from 0, so the month is stored without conversion.
		Calendar today = Calendar.getInstance();
		mDOBYear = today.get(Calendar.YEAR);
		mDOBMonth = today.get(Calendar.MONTH);
		mDOBDay = today.get(Calendar.DAY_OF_MONTH);
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setAltEmail(String altEmail)
	{
		mAltEmail = altEmail;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public void setFirstName(String firstName)
	{
		mFirstName = firstName;
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}

	public void setMobileNumber(String mobileNumber)
	{
		mMobileNumber = mobileNumber;
	}

	public void setZipcode(String zipcode)
	{
		mZipcode = zipcode;
	}

	public void setGender(String gender)
	{
		mGender = gender;
	}

	/** The query the confirmation e-mail's link carries back to the web site. */
	public void setSnsConfirmationUrlParams(String snsConfirmationUrlParams)
	{
		mSnsConfirmationUrlParams = snsConfirmationUrlParams;
	}

	public int getDOBYear()
	{
		return mDOBYear;
	}

	public void setDOBYear(int year)
	{
		mDOBYear = year;
	}

	/** 0 for January. */
	public int getDOBMonth()
	{
		return mDOBMonth;
	}

	public void setDOBMonth(int month)
	{
		mDOBMonth = month;
	}

	public int getDOBDay()
	{
		return mDOBDay;
	}

	public void setDOBDay(int day)
	{
		mDOBDay = day;
	}

	/** The date of birth as the service takes it, e.g. "2001-03-07". */
	public String getDOBString()
	{
		// The stored month is one less than the calendar month, so March, held as 2, prints as 03.
		// %04d pads a short year, so 987 prints as 0987.
		return String.format(Locale.US, "%04d-%02d-%02d", mDOBYear, mDOBMonth + 1, mDOBDay);
	}

	/** The date of birth in the user's long date format, e.g. "March 7, 2001". */
	public String getDOBStringHumanReadable()
	{
		// Formats midnight of the date in the device's default locale and time zone. An impossible
		// date prints as the day it rolls over to.
		return DateFormat.getDateInstance(DateFormat.LONG).format(dateOfBirth().getTime());
	}

	public String getASQId()
	{
		return mASQId;
	}

	public void setASQId(String asqId)
	{
		mASQId = asqId;
	}

	public String getASQAnswer()
	{
		return mASQAnswer;
	}

	public void setASQAnswer(String asqAnswer)
	{
		mASQAnswer = asqAnswer;
	}

	/** Whether the service has accepted the answer (CreateASQRequest with options "3"). */
	public boolean isASQAnswerValid()
	{
		return mIsASQAnswerValid;
	}

	public void setIsASQAnswerValid(boolean valid)
	{
		mIsASQAnswerValid = valid;
	}

	public boolean isEmailValid()
	{
		// A null address is invalid without the matcher being called. The whole string must match
		// the pattern, so an address with trailing spaces fails.
		return mEmail != null && Patterns.EMAIL_ADDRESS.matcher(mEmail).matches();
	}

	public boolean isPasswordLengthValid()
	{
		// Counts UTF-16 chars, so 6 characters pass and 5 fail; null fails.
		return mPassword != null && mPassword.length() >= MIN_PASSWORD_LENGTH;
	}

	/** A real calendar date on which the user was at least MIN_AGE years old today. */
	public boolean isDOBValid()
	{
		Calendar dob = dateOfBirth();
		// Rebuilding the date and comparing its fields catches impossible input. Day 30 of month 1
		// (February) rolls into March, so the month no longer matches and the date is refused.
		if (dob.get(Calendar.YEAR) != mDOBYear || dob.get(Calendar.MONTH) != mDOBMonth || dob.get(Calendar.DAY_OF_MONTH) != mDOBDay)
			return false;
		// The limit is now minus MIN_AGE years with the time of day included, while dob falls at
		// midnight. A birthday exactly 13 years ago today therefore passes, and one a day later
		// fails.
		Calendar latest = Calendar.getInstance();
		latest.add(Calendar.YEAR, -MIN_AGE);
		return !dob.after(latest);
	}

	/** The date of birth, lenient: an impossible day rolls over into the next month. */
	private Calendar dateOfBirth()
	{
		return new GregorianCalendar(mDOBYear, mDOBMonth, mDOBDay);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// CREATOR reads the fields back in this order, so a new field must go in at the same place
		// in both.
		out.writeString(mEmail);
		out.writeString(mAltEmail);
		out.writeString(mPassword);
		out.writeString(mFirstName);
		out.writeString(mLastName);
		out.writeString(mMobileNumber);
		out.writeString(mZipcode);
		out.writeString(mGender);
		out.writeString(mSnsConfirmationUrlParams);
		out.writeInt(mDOBYear);
		out.writeInt(mDOBMonth);
		out.writeInt(mDOBDay);
		out.writeString(mASQId);
		out.writeString(mASQAnswer);
		// The boolean travels as the int 1 or 0, and any non-zero int reads back as true.
		out.writeInt(mIsASQAnswerValid ? 1 : 0);
	}

	public static final Parcelable.Creator<RegistrationData> CREATOR = new Parcelable.Creator<RegistrationData>()
	{
		@Override
		public RegistrationData createFromParcel(Parcel in)
		{
			// The constructor sets the date of birth to today, and the three ints read below
			// overwrite it.
			RegistrationData data = new RegistrationData();
			data.mEmail = in.readString();
			data.mAltEmail = in.readString();
			data.mPassword = in.readString();
			data.mFirstName = in.readString();
			data.mLastName = in.readString();
			data.mMobileNumber = in.readString();
			data.mZipcode = in.readString();
			data.mGender = in.readString();
			data.mSnsConfirmationUrlParams = in.readString();
			data.mDOBYear = in.readInt();
			data.mDOBMonth = in.readInt();
			data.mDOBDay = in.readInt();
			data.mASQId = in.readString();
			data.mASQAnswer = in.readString();
			data.mIsASQAnswerValid = in.readInt() != 0;
			return data;
		}

		@Override
		public RegistrationData[] newArray(int size)
		{
			return new RegistrationData[size];
		}
	};
}
