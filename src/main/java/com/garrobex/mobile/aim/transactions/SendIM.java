/*
 * Sends an instant message to a buddy, first turning an attached location or local photo into text
 * appended to the message plus JSON metadata. execute records where the attachments start and
 * picks the first step. A location is shortened to a URL, and a photo upload may follow it. Each
 * path ends in executeSendIMHelper, which adds any remote image URL and starts the base
 * transaction whose run builds the GET request. onResponseComplete then reports the result through
 * an IMEvent and the OnCompleteListener. setOfflineIM must be called before run, because run reads
 * mOfflineIM.
 */
package com.garrobex.mobile.aim.transactions;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.IMEvent;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIM extends AsyncTransaction {

	private final static String SEND_IM_METHOD = "im/sendIM";
	private static final String SEND_IM_URL = Session.getBaseApiUrl() + SEND_IM_METHOD;

	/**
	 * mTimestamp and mMessageId are filled from the response's "data" object and passed to
	 * onSucceeded.
	 */
	private int mTimestamp;
	private String mMessageId;

	private String mBuddyName;
	private String mMessage;
	private Boolean mAutoResponse;
	private Boolean mOfflineIM;

	private OnCompleteListener mListener;

	private String mMetaData;
	private String mMetaDataType;

	private Uri mLocalImageUri;
	private String mImageUrl;
	private Location mLocation;

	/**
	 * mMarker is the character offset where appended attachment text begins. It is set in execute
	 * and passed into every metadata string created later.
	 */
	private int mMarker;

	/**
	 * UNABLE_TO_SEND_IM has the same value as kSendIMTargetIsBlocked.
	 */
	public static final int UNABLE_TO_SEND_IM = 603;
	/**
	 * run only logs a URL longer than this, and only when tracing is on. The request is still
	 * sent.
	 */
	public static final int MAX_URL_LENGTH = 2048;

	public static final String TIME_STAMP = "timestamp";
	public static final String ID = "id";
	public static final String PICTURES = "pictures";

	/**
	 * Of these codes, this class only compares against kSendIMSuccess.
	 */
	private class WimSendIMResultCode {
		public static final int kSendIMSuccess = 200;
		public static final int kSendIMSendingIMsToFast = 430;
		public static final int kSendIMTargetInvalid = 600;
		public static final int kSendIMTargetIsBlocked = 603;
		public static final int kSendIMTargetNotAvailable = 602;
		public static final int kSendIMConsentRequired = 450;
		public static final int kSendIMSessionDoesNotExist = 400;
		public static final int kSendIMAuthorizationRequired = 401;
		public static final int kSendIMMessageTooLarge = 606;
		public static final int kSendIMMissingParameter = 460;
		public static final int kSendIMClientError = 503;
	}

	/**
	 * onFailed and onCancelled can come from the location step, the photo upload or the send
	 * itself. Only the send can call onSucceeded.
	 */
	public interface OnCompleteListener {
		public void onCancelled();

		public void onFailed();

		public void onLocationShortUrlReceived(String message, String metaData, String metaDataType);

		public void onPhotoUploadComplete(String message, String metaData, String metaDataType);

		public void onSucceeded(String msgId, int timestamp);
	}

	/**
	 * contructor for sending a location or media
	 * 
	 * @param buddyName
	 * @param message
	 * @param autoResponse
	 * @param metaData
	 *            - string of data that relates to the message
	 * @param metaDataType
	 *            - indicating how metaData should be parsed (ie "json")
	 */
	public SendIM(String buddyName, String message, boolean autoResponse, OnCompleteListener listener, String metaData, String metaDataType) {

		mBuddyName = buddyName;
		mMessage = message;
		mAutoResponse = new Boolean(autoResponse);
		mListener = listener;

		mMetaData = metaData;
		mMetaDataType = metaDataType;

		// if the metaData is the location or image url, then deserialize this
		// information
		if (mMetaDataType != null && mMetaDataType.equalsIgnoreCase("json") && !StringUtil.isNullOrEmpty(mMetaData)) {

			// The attachment details are read back out of JSON metadata. A location or local image
			// found here makes execute repeat that step for this message.
			String imageUrl = IM.getLocalImageUri(mMetaData);

			if (!StringUtil.isNullOrEmpty(imageUrl)) {
				mLocalImageUri = Uri.parse(imageUrl);
			}

			mImageUrl = IM.getImageUrl(mMetaData);
			mLocation = IM.getLocation(mMetaData);

		}

	}

	/**
	 * constructor for calling if the attachment is a photo or location
	 * 
	 * @param buddyName
	 * @param message
	 * @param autoResponse
	 * @param listener
	 * @param localImageUri
	 * @param imageUrl
	 * @param location
	 */
	public SendIM(String buddyName, String message, boolean autoResponse, OnCompleteListener listener, Uri localImageUri, String imageUrl, Location location) {

		// This constructor sets no metadata. run sends no metaData parameter unless one of the
		// helpers creates it.
		mBuddyName = buddyName;
		mMessage = message;
		mAutoResponse = new Boolean(autoResponse);
		mListener = listener;

		mLocalImageUri = localImageUri;
		mImageUrl = imageUrl;
		mLocation = location;

	}

	// set session id and send IM
	@Override
	public String run() throws IOException, NoSuchAlgorithmException {

		StringBuilder requestURLParams = new StringBuilder();

		String url = SEND_IM_URL;
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&t=" + URLEncoder.encode(mBuddyName));
		requestURLParams.append("&message=" + URLEncoder.encode(mMessage));
		requestURLParams.append("&autoResponse=" + mAutoResponse.toString());
		// mOfflineIM stays null until setOfflineIM is called, so that call must come before run.
		requestURLParams.append("&offlineIM=" + mOfflineIM.toString());

		// If metadata is present without a type, the type defaults to "json". The type value
		// itself is not encoded.
		if (!StringUtil.isNullOrEmpty(mMetaData)) {

			requestURLParams.append("&metaData=" + URLEncoder.encode(mMetaData));

			if (!StringUtil.isNullOrEmpty(mMetaDataType)) {
				requestURLParams.append("&metaDataType=" + mMetaDataType);
			} else {
				requestURLParams.append("&metaDataType=json");
			}
		}

		url = url + "?" + requestURLParams.toString();

		// For example, a 2100-character URL logs "exceeded by:52".
		if (url.length() > MAX_URL_LENGTH && Globals.tracing()) {
			Log.e("aim", "2048 url limit length exceeded by:" + (url.length() - MAX_URL_LENGTH));
		}

		return executeGetRequest(url);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		super.processResponse(response);

	}

	@Override
	public void onResponseComplete(boolean isCancelled) {

		// With no response object, the base completion is skipped. The task is removed from the
		// sender queue only while the session is online and connected, and the listener always
		// gets onFailed, even on cancellation.
		if (mResponseObject == null) {
			if (Globals.getSession().isOnline() && Globals.getSession().isConnected()) {
				SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());
			}
			if (mListener != null) {
				if (Globals.tracing()) {
					try {
						Log.e("SendIM",
								"onResponseComplete() calling mListener.onFailed(): "
										+ ((mError == null) ? "ERROR OBJECT is NULL" : mError.getLocalizedMessage()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mListener.onFailed();
			}
		} else {
			super.onResponseComplete(isCancelled);

			// A cancelled send with a response reports onCancelled and dispatches no event.
			if (isCancelled) {
				if (mListener != null) {
					mListener.onCancelled();
				}

				return;
			}

			User destinationUser = new User();
			destinationUser.setAimId(mBuddyName);

			// The IM carries the message as finally sent, including any URLs the helpers appended.
			IM im = new IM(mMessage, new Date(), mSession.getMyInfo(), destinationUser, false, mAutoResponse, mOfflineIM, false);

			IMEvent event = new IMEvent("imSendResult", im, mStatusCode, mStatusText, mStatusDetailCode);

			// extract subcode information

			JSONObject data = mResponseObject.optJSONObject("data");

			if (data != null) {

				// optString gives an empty string for each missing subcode key.
				JSONObject subCodeObj = data.optJSONObject("subCode");

				if (subCodeObj != null) {

					event.setSubCodeError(subCodeObj.optString("error"));
					event.setSubCodeReason(subCodeObj.optString("reason"));
					event.setSubCodeSubError(subCodeObj.optString("subError"));
					event.setSubCodeSubReason(subCodeObj.optString("subReason"));
				}

				// msgId becomes null and timestamp becomes 0 when these keys are absent.
				mMessageId = data.optString("msgId", null);
				mTimestamp = data.optInt("timestamp");
			}

			mEventManager.dispatchEvent(event);

			if (mListener != null) {

				// The event has already gone out. The listener still fails on a recorded error or
				// on any status other than 200.
				if (mError != null || mStatusCode != WimSendIMResultCode.kSendIMSuccess) {
					mListener.onFailed();
				} else {
					mListener.onSucceeded(mMessageId, mTimestamp);
				}

			}
		}
	}

	public String getBubbyName() {
		return mBuddyName;
	}

	public void setOfflineIM(boolean bOfflineIM) {
		this.mOfflineIM = new Boolean(bOfflineIM);
	}

	@Override
	public void execute() {

		// For example, "hi" gives a marker of 2, and a null message gives 0.
		mMarker = mMessage != null ? mMessage.length() : 0;// record position
															// of where the
															// attachment
															// starts

		if (mLocation != null) {
			// A location takes priority. A photo is only handled after the location step succeeds.
			addLocationToMetaDataHelper();
		}

		else if (mLocalImageUri != null) {
			addPhotoToMetaDataHelper();
		}

		else {
			executeSendIMHelper();
		}

	}

	private void addLocationToMetaDataHelper() {

		if (mLocation != null) {

			MapquestURLShortener shortenerTransaction = new MapquestURLShortener(mLocation.getLatitude(), mLocation.getLongitude(),
					new MapquestURLShortener.MapquestURLShortenerListener() {

						@Override
						public void onCancelled() {
							if (mListener != null) {
								mListener.onCancelled();
							}

						}

						@Override
						public void onFailed() {
							if (mListener != null) {
								mListener.onFailed();
							}

						}

						@Override
						public void onSucceeded(String url) {

							// An empty shortened URL counts as a failure, and the message is not
							// sent.
							if (!StringUtil.isNullOrEmpty(url)) {

								StringBuilder message = new StringBuilder(mMessage);

								message.append(" ");
								message.append(url);

								mMessage = message.toString();

								// New metadata is built only when none exists, so metadata passed
								// to the first constructor is kept.
								if (mMetaData == null && mLocation != null) {
									mMetaData = IM.createMetadataString(mMarker, null, null, mLocation);
									mMetaDataType = "json";
								}

								if (mListener != null) {
									mListener.onLocationShortUrlReceived(mMessage, mMetaData, mMetaDataType);
								}

								// When both are present, the location URL is appended first and
								// the photo URL after it.
								if (mLocalImageUri != null) {
									addPhotoToMetaDataHelper();
								} else {
									executeSendIMHelper();
								}

							} else if (mListener != null) {
								mListener.onFailed();
							}

						}
					});

			shortenerTransaction.execute();

		}

	}

	private void addPhotoToMetaDataHelper() {

		ConversationManager cm = Globals.getSession().getConversationManager();

		// Without a conversation manager, the listener gets onFailed and nothing is sent.
		if (cm == null) {

			if (mListener != null) {
				mListener.onFailed();
			}

		}
		else if (mLocalImageUri != null) {

			// uploadPhotosToFSS expects a list of uris
			ArrayList<Uri> uriList = new ArrayList<Uri>();

			uriList.add(mLocalImageUri);

			cm.uploadPhotosToFSS(uriList, new UploadPhotosToFSS.UploadPhotosCompleteListener() {

				@Override
				public void onCancel() {
					if (mListener != null) {
						mListener.onCancelled();
					}
				}

				@Override
				public void onComplete(JSONObject imageData) {

					// If the upload returns no data or no cdnUrl, the message is still sent
					// without the photo, because executeSendIMHelper below runs in either case.
					if (imageData != null) {

						String imageUrl = imageData.optString("cdnUrl");
						String fileId = imageData.optString("fileId");

						if (!StringUtil.isNullOrEmpty(imageUrl)) {

							StringBuilder message = new StringBuilder(mMessage);
							String seperator = " ";

							// The space is only added when there is existing text, so a photo-only
							// message is just the URL.
							if (!StringUtil.isNullOrEmpty(mMessage)) {
								message.append(seperator);
							}

							message.append(imageUrl);

							mMessage = message.toString();

							// set metadata with the uploaded fileId (for
							// photo attachment)
							mMetaData = IM.createMetadataString(mMarker, fileId, null, mLocation);
							mMetaDataType = "json";// kMetaDataTypeJSON == json

							if (mListener != null) {
								mListener.onPhotoUploadComplete(mMessage, mMetaData, mMetaDataType);
							}

							// The local uri is cleared once the upload has produced a URL.
							mLocalImageUri = null;

						}

					}

					executeSendIMHelper();

				}

				@Override
				public void onError() {
					if (mListener != null) {
						mListener.onFailed();
					}

				}
			});
		}

	}

	// appends a remote image url to the message, if any, then sends
	private void executeSendIMHelper() {

		// A remote image URL is appended, and mMetaData is replaced with one built from the
		// marker, this URL and the location.
		if (!StringUtil.isNullOrEmpty(mImageUrl)) {

			StringBuilder message = new StringBuilder(mMessage);

			message.append(" ");
			message.append(mImageUrl);

			String msgString = message.toString();

			mMessage = msgString;
			mMetaData = IM.createMetadataString(mMarker, null, mImageUrl, mLocation);
			mMetaDataType = "json";
		}

		// The base execute runs next, and run reads mMessage and the metadata as the steps above
		// left them.
		super.execute();

	}

}
