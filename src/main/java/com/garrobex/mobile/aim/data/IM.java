/*
 * Models one instant message and builds it either from plain values or from server JSON, alongside
 * static helpers that write and read the JSON metadata string attached to a message (photos,
 * files, locations). The four-argument JSON constructor handles ordinary and offline messages,
 * pulling sender, text, timestamp, IDs, metadata and raw data. The five-argument constructor turns
 * the first recent group activity into a localized notification line. The invite and
 * group-activity paths read their format strings through Globals.sRes. The strings produced by
 * createMetadataString and createMetadataStringForUnsendMessage use the same keys ("photo",
 * "file", "location", "coordinate") that getMetaData, getLocalImageUri, getImageUrl and
 * getLocation read back.
 */
package com.garrobex.mobile.aim.data;

import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.Message;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable message holder: every field is set by a constructor or a setter with no validation, so
 * getters can return null for anything a given constructor skipped.
 */
public class IM {
	
	protected String mMessage;
	protected Date mTimestamp;
	protected Boolean mIsAutoResponse;
	/**
	 * Each constructor overwrites this default with the value passed in, which may be null.
	 */
	protected Boolean mIsOfflineMessage = false;	
	protected Boolean mIsArchivedMessage;	
	protected User mSender;
	protected User mRecipient;
	/**
	 * Each constructor overwrites this default with its isIncoming argument.
	 */
	protected Boolean mIncoming = true;
	/**
	 * Only the four-argument JSON constructor fills this, and only when the JSON has a rawMsg
	 * object; otherwise it stays null.
	 */
	protected IMRawMessageData mRawMessageData;
	/**
	 * No constructor sets this or mSpecialIMInfo; they change only through their setters.
	 */
	protected String mSpecialIMType;
	protected Object mSpecialIMInfo;
	protected Boolean mIsOffTheRecord = false;
	/**
	 * True only when the group-activity constructor recognized one of its four actions.
	 */
	private boolean mHasAction = false;
	/**
	 * False from the four-argument JSON constructor and true from the group-activity one. The
	 * plain-value constructors leave it null, so unboxing isPicnicNotification() on such an IM
	 * throws NullPointerException.
	 */
	private Boolean mPicnicNotification;
	private String mOldGroupName;
	private String mNewGroupName;
	/**
	 * The member id this message is about: the imFromImserv sender, the invitee, the source user's
	 * aim id, or for group activities the member the event concerns.
	 */
	private String mSenderAimID;
	/**
	 * Seconds as received from the server; mTimestamp holds the same instant in milliseconds.
	 * Stays 0 with the plain-value constructors.
	 */
	protected int mTimestampSeconds;
	/**
	 * Marks messages a caller may drop: join or remove notices, declined invitations, and group
	 * activities with an unknown action.
	 */
	private Boolean mCanDiscard = false;
	private String mMessageID;
	private String mParentMessageID;
	private String mMetaData;
	private String mMetaDataType;
	private boolean mGroupChatInvite;

	//Special IM Types
	public static final String IM_FROM_IMSERV = "imFromImserv";	

	/**
	 * Keys of specialData sub-objects; the constructor checks whether they are present, and only
	 * the invite object's contents are read.
	 */
	public static final String PICNIC_REMOVEMEMBER = "removeMember";
	public static final String PICNIC_ACCEPT_INVITE = "inviteMemberWithArchive";
	public static final String PICNIC_DECLINE_INVITE = "declinedInvitation";
	public static final String PICNIC_JOINEDGROUP = "joinedGroup";
	public static final String PICNIC_INVITEE = "invitee";
	public static final String PICNIC_MEMBER_AUTOADDEDWITHARCHIVE = "memberAutoAddedWithArchive";
	
	//keys
	public static final String OFF_THE_RECORD="offTheRecord";
	/**
	 * Top-level keys of a message JSON object.
	 */
	public static final String SOURCE = "source";
	public static final String SPECIAL_DATA = "specialData";
	public static final String AUTORESPONSE = "autoresponse";
	public static final String MESSAGE="message";
	public static final String TIME_STAMP = "timestamp";
	
	public static final String MESSAGE_ID = "msgId";
	public static final String PARENT_MESSAGE_ID = "parentMsgId";
	public static final String META_DATA = "metaData";
	public static final String META_DATA_TYPE = "metaDataType";
	
	/**
	 * "sender" is read inside the imFromImserv object; "aimId" is the top-level sender id used
	 * when there is no source object.
	 */
	public static final String SENDER_AIM_ID = "sender";
	public static final String AIM_ID = "aimId";
	
	/**
	 * Keys inside the rawMsg object, copied into IMRawMessageData.
	 */
	public static final String BASE64_MSG = "base64Msg";
	public static final String MEMBER_COUNTRY = "memberCountry";
	public static final String CLIENT_COUNTRY = "clientCountry";
	public static final String IP_COUNTRY = "ipCountry";	
	public static final String RAW_MSG = "rawMsg";
	
	// ...for special data
	public static final String IM_SERV = "imserv";
	/**
	 * Keys of recentActivities entries, read by the group-activity constructor.
	 */
	public static final String ACTION = "action";
	public static final String ACTIVITIES = "activities";
	public static final String MEMBER1 = "member1";
	public static final String MEMBER2 = "member2";
	public static final String FRIENDLY_NAME = "friendly";	
	public static final String PICNIC_MEMBER_JOINED = "memberJoin";
	public static final String PICNIC_MEMBER_LEFT = "memberLeft";
	public static final String PICNIC_NAME = "groupName";
	public static final String PICNIC_ICON_CHANGED = "iconChange";
	public static final String PICNIC_NAME_CHANGED = "friendlyChange";
	public static final String RECENT_ACTIVITIES = "recentActivities";
	public static final String VOICE_NOTE = "VoiceNote";
	
	public static final String SPECIAL_DATA_TEXT = "text";//Key to get Message
	
	
	/**
	 * Stores every argument as given. Message ID, sender aim id and mPicnicNotification stay null
	 * and mTimestampSeconds stays 0.
	 */
	public IM(String message, Date timestamp, User sender, User recipient, Boolean isIncoming, Boolean isAutoResponse, Boolean isOfflineMessage, Boolean isArchivedMessage, Boolean isOffTheRecord) {
		
		mMessage = message;
		mTimestamp = timestamp;
		mIsAutoResponse = isAutoResponse;
		mIsOfflineMessage = isOfflineMessage;
		mIsArchivedMessage = isArchivedMessage;
		mIsOffTheRecord = isOffTheRecord;
		mSender = sender;
		mRecipient = recipient;
		mIncoming = isIncoming;
		mCanDiscard = false;
		mGroupChatInvite = false;
		
	}
	
	/**
	 * Parses an ordinary message. A null json leaves everything at its defaults: null text, sender
	 * and timestamp, incoming true, offline false. Throws JSONException when offTheRecord or
	 * rawMsg holds a value of the wrong type.
	 */
	public IM(JSONObject json, User recipient, Boolean offlineMessage, Boolean isIncoming) throws JSONException, IOException {	

		this.mCanDiscard = false;
		String groupName = "";
		boolean isAutoResponse = false;
		mPicnicNotification = false;
		
		if(json != null) {

			User sender;
			String speciaDataMsg = null;
			// Boolean.TRUE.equals treats a null offlineMessage as online, so the full source and
			// specialData parsing runs.
			if(!Boolean.TRUE.equals(offlineMessage))
			{
				JSONObject jsonSender = json.optJSONObject(SOURCE);
				if (jsonSender != null) {					
					sender = new User(jsonSender);
				} else {//IMServ?
					// Without a source object the sender carries only aimId, which optString turns
					// into "" when the key is absent.
					sender = new User();
					sender.setAimId( json.optString(AIM_ID));
				}

				JSONObject jsonSpecialData = json.optJSONObject(SPECIAL_DATA);

				if (jsonSpecialData != null) 
				{

				    // A join or remove notice makes the message discardable. The decline check
				    // below can only set this to true, never back to false.
				    this.mCanDiscard = jsonSpecialData.optJSONObject(PICNIC_JOINEDGROUP) != null || 
										jsonSpecialData.optJSONObject(PICNIC_REMOVEMEMBER)!= null;
					
					// Text from imFromImserv replaces the top-level message later. Matches of
					// Message's pattern are removed first, then the remainder is trimmed and
					// rendered from HTML to plain text, so an entity such as &amp; becomes &.
					JSONObject jsonimfromimserv = jsonSpecialData.optJSONObject(IM_FROM_IMSERV);
					if(jsonimfromimserv != null)
					{
						mSenderAimID = jsonimfromimserv.optString(SENDER_AIM_ID);
						speciaDataMsg = jsonimfromimserv.optString(SPECIAL_DATA_TEXT);
						Log.w("aim", "STRIPPING DIV-SPAN-FONT! YAAA! " + speciaDataMsg);
					    Pattern p = Message.mDivSpanFontElementPattern;
					    Matcher m = p.matcher(speciaDataMsg);
					    
					    speciaDataMsg = m.replaceAll("");
						speciaDataMsg = Html.fromHtml(speciaDataMsg.trim()).toString();
					}
					
					// An inviteMemberWithArchive object marks a group invite. The invitee becomes
					// mSenderAimID, and the group name is kept for the invite text built below.
					JSONObject jSonJoin = jsonSpecialData.optJSONObject(PICNIC_ACCEPT_INVITE);
					
					if(jSonJoin != null)
					{
						mGroupChatInvite = true;
						mSenderAimID = jSonJoin.optString(PICNIC_INVITEE);						
						groupName = jSonJoin.optString(PICNIC_NAME);						
					}
					
					if(jsonSpecialData.optJSONObject(PICNIC_DECLINE_INVITE) != null)
					{
						this.mCanDiscard = true;
					}
					
				} 
				// Read only for online messages. optBoolean accepts true or the string "true";
				// anything else gives false.
				if(json.has(AUTORESPONSE))
				{
					isAutoResponse = json.optBoolean(AUTORESPONSE);
				}
				
			}
			else//Offline Message
			{
				sender = new User();				
				sender.setAimId(json.optString(AIM_ID));						
			}
			
			
			// optInt returns 0 when the key is missing, which gives a timestamp at the epoch.
			int timestamp = json.optInt(TIME_STAMP);
			String strMessage =  json.optString(MESSAGE);//can be html or simple text
			
			// Non-empty special-data text wins. Otherwise the top-level message is used, which is
			// "" when absent.
			if(!StringUtil.isNullOrEmpty(speciaDataMsg ))
			{
				this.mMessage = speciaDataMsg ; //html parsed message from specialData-ImFromImServ-text
			}
			else
				this.mMessage = strMessage ;
			
			// Only the value 1 means off the record: 0 or 2 gives false. getInt throws if the
			// value cannot be read as a number.
			if (json.has(OFF_THE_RECORD)) {
				int otr = json.getInt(OFF_THE_RECORD);
				this.mIsOffTheRecord = (otr == 1);		
			}
		
			//Special type handling
			if(mGroupChatInvite)
			{				
				this.mMessage = MessageFormat.format(Globals.sRes.getString(R.string.picnic_invite_msg), mSenderAimID, groupName);
			}
			
			// The null fallback plus the emptiness check mean an absent or "" value leaves the ID,
			// parent ID and metadata fields null.
			String msgId =  json.optString(MESSAGE_ID, null);
			if (!StringUtil.isNullOrEmpty(msgId)) {
				this.mMessageID = msgId;
			}
			String parentMspgId =  json.optString(PARENT_MESSAGE_ID, null);
			if (!StringUtil.isNullOrEmpty(parentMspgId)) {
				this.mParentMessageID = parentMspgId;
			}
			String metaData =  json.optString(META_DATA, null);
			if (!StringUtil.isNullOrEmpty(metaData)) {
				this.mMetaData = metaData;
			}
			String metaDataType =  json.optString(META_DATA_TYPE, null);
			if (!StringUtil.isNullOrEmpty(metaDataType)) {
				this.mMetaDataType = metaDataType;
			}
			
			// The cast to long comes before multiplying: 1,700,000,000 seconds times 1000 would
			// overflow int, but as long it gives 1,700,000,000,000 ms.
			this.mTimestamp = new Date( ((long) timestamp) * 1000);
			this.mTimestampSeconds = timestamp;
			
			this.mSender = sender;
			// The source user's aim id is used as a fallback only when special data set no sender
			// id and the sender is not IMServ.
			if(StringUtil.isNullOrEmpty(mSenderAimID) && !mSender.isIMServ() )
			{
				mSenderAimID = mSender.getAimId();
			}
			this.mRecipient = recipient;
			this.mIncoming = isIncoming;
			this.mIsAutoResponse = isAutoResponse;
			this.mIsOfflineMessage = offlineMessage;
			
			// getJSONObject throws if rawMsg is present but is not an object, which aborts the
			// constructor.
			if (json.has(RAW_MSG)) {
				JSONObject rawMsgJson = json.getJSONObject(RAW_MSG);
				String base64Msg = rawMsgJson.optString(BASE64_MSG);
				String memberCountry = rawMsgJson.optString(MEMBER_COUNTRY);
				String clientCountry = rawMsgJson.optString(CLIENT_COUNTRY);
				String ipCountry = rawMsgJson.optString(IP_COUNTRY);
				this.mRawMessageData = new IMRawMessageData(base64Msg, memberCountry, clientCountry, ipCountry);
			}		
		}		
	}
	
	/**
	 * Builds a group-activity notification. Unboxing fromIMServ throws NullPointerException if it
	 * is null. Only the first entry of recentActivities and the first entry of its activities list
	 * are read. When either is missing, text, timestamp and sender stay null (timestamp seconds
	 * 0), and the message stays non-discardable.
	 */
	public IM(JSONObject json, User recipient, Boolean offlineMessage, Boolean isIncoming, Boolean fromIMServ) throws JSONException, IOException {
		
		this.mPicnicNotification = true;
		this.mParentMessageID = "";
		this.mMetaData = "";
		this.mMetaDataType = "";
		this.mRecipient = recipient;
		this.mIncoming = isIncoming;
		this.mIsAutoResponse = false;
		this.mIsOfflineMessage = offlineMessage;		
		this.mRawMessageData = null;
		this.mCanDiscard = false;
		this.mIsOffTheRecord = false;
		
		if(fromIMServ && json != null) {
			
			JSONArray recentActivities = json.optJSONArray(RECENT_ACTIVITIES);			
			JSONObject act = recentActivities != null ? recentActivities.optJSONObject(0) : null;
			if (act != null) {				
				// The server sends no id for these entries, so a random UUID gives each
				// notification its own id, even for two identical events.
				mMessageID = UUID.randomUUID().toString();

				// The sender is built from the imserv id, with the friendly group name used as
				// both display id and nickname.
				String sender = act.optString(IM_SERV);
				User imServCont = new User();
				imServCont.setImServID(sender);
				imServCont.setDisplayId(act.optString(FRIENDLY_NAME));
				imServCont.setNickname(act.optString(FRIENDLY_NAME));
				this.mSender = imServCont;
				
				JSONArray activities = act.optJSONArray(ACTIVITIES);
				if (activities != null) {
					JSONObject ac = activities.optJSONObject(0);
					
					if (ac != null) {
						int timestamp = ac.optInt(TIME_STAMP);
						this.mTimestamp = new Date( ((long) timestamp) * 1000);
						this.mTimestampSeconds = timestamp;
						String action = ac.optString(ACTION);
						String member1 = ac.optString(MEMBER1);
						String member2 = ac.optString(MEMBER2);
						// member1 is the default subject; the kicked-out and joined branches
						// switch it to member2.
						mSenderAimID = member1;
						
						Resources r = Globals.sRes;
						// compareTo(...) == 0 behaves like equals here. An action missing from the
						// JSON reads as "" and falls through to the unknown branch.
						if (action.compareTo(PICNIC_MEMBER_LEFT) == 0) {
							// When member1 equals member2 the member left on their own. Otherwise
							// member2 was removed by member1, which are passed to the format as
							// arguments 0 and 1.
							if (member1.compareTo(member2) == 0 ) {								
								this.mMessage = MessageFormat.format(Globals.sRes.getString(R.string.picnic_member_left), member1);	
							}
							else {								
								this.mMessage = MessageFormat.format(r.getString(R.string.picnic_member_kicked_out), member2, member1);
								mSenderAimID = member2;//should be id of kickout one
							}
							mHasAction = true;
						}
						else			
						if (action.compareTo(PICNIC_MEMBER_JOINED) == 0) {
							// Joined: member2 is argument 0 and the subject, member1 is argument
							// 1.
							this.mMessage = MessageFormat.format(r.getString(R.string.picnic_member_joined), member2, member1);
							mSenderAimID = member2;
							mHasAction = true;
						}
						else
						if (action.compareTo(PICNIC_ICON_CHANGED) == 0) {
							this.mMessage = MessageFormat.format(r.getString(R.string.picnic_member_added_icon), member1);
							mHasAction = true;
						}
						else
						if (action.compareTo(PICNIC_NAME_CHANGED) == 0) {
							this.mMessage = MessageFormat.format(r.getString(R.string.picnic_member_changed_name), member1);
							// The new and old group names are kept beside the text; optString
							// gives "" for either one when it is absent.
							this.setGroupNewName(ac.optString("newValue"));
							this.setGroupOldName(ac.optString("oldValue"));
							mHasAction = true;
						}
						else {
							//Unknown activity, we ignore it.
							this.mCanDiscard = true;
						}
					}
				}							
			}		
		}		
	}
	
	public String getGroupOldName() {
		return mOldGroupName;
	}

	public void setGroupOldName(String groupOldName) {
		mOldGroupName = groupOldName;
	}
	
	public String getGroupNewName() {
		return mNewGroupName;
	}

	public void setGroupNewName(String groupNewName) {
		mNewGroupName = groupNewName;
	}

	/**
	 * Same as the full constructor, with off-the-record fixed to false.
	 */
	public IM(String message, Date timestamp, User sender, User recipient, Boolean isIncoming, Boolean isAutoResponse, Boolean isOfflineMessage, Boolean isArchivedMessage) {
		this(message, timestamp, sender, recipient, isIncoming, isAutoResponse, isOfflineMessage, isArchivedMessage, false);
	}
	
	/**
	 * Debug text only; it omits IDs, metadata and most flags.
	 */
	public String toString() {		
		return	"[IM "+
				"message='"+mMessage+"', "+
				"timestamp="+mTimestamp+", "+
				"sender="+mSender+", "+
				"recipient="+mRecipient+", "+
				"isAutoResponse="+mIsAutoResponse+", "+
				"isOffTheRecord="+mIsOffTheRecord+
				"]";
	}
	
	//
	// getters/setters
	//
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String value) {
		mMessage = value;
	}
	
	public Date getTimestamp() {
		return mTimestamp;
	}
	
	public void setTimestamp(Date value) {
		mTimestamp = value;
	}
	
	public Boolean getIsAutoResponse() {
		return mIsAutoResponse;
	}
	
	public void setIsAutoResponse(Boolean value) {
		mIsAutoResponse = value;
	}
	
	public Boolean getIsOfflineMessage() {
		return mIsOfflineMessage;
	}
	
	public void setIsOfflineMessage(Boolean value) {
		mIsOfflineMessage = value;
	}
	
	public Boolean getIsArchivedMessage() {
		return mIsArchivedMessage;
	}
	
	public void setIsArchivedMessage(Boolean value) {
		mIsArchivedMessage = value;
	}
	
	public User getSender() {
		return mSender;
	}
	
	public void setSender(User value) {
		mSender = value;
	}
	
	public User getRecipient() {
		return mRecipient;
	}
	
	public void setRecipient(User value) {
		mRecipient = value;
	}
	
	public Boolean getIncoming() {
		return mIncoming;
	}
	
	public void setIncoming(Boolean value) {
		mIncoming = value;
	}

	public IMRawMessageData getRawMessageData() {
		return mRawMessageData;
	}
	
	public void setRawMessageData(IMRawMessageData value) {
		mRawMessageData = value;
	}
	
	public String getSpecialIMType() {
		return mSpecialIMType;
	}
	
	public void setSpecialIMType(String value) {
		mSpecialIMType = value;
	}
	
	public Object getSpecialIMInfo() {
		return mSpecialIMInfo;
	}
	
	public void setSpecialIMInfo(Object value) {
		mSpecialIMInfo = value;
	}
	
	public String getSenderAimID() {
		return mSenderAimID;
	}
	
	public String getMessageID() {
		return mMessageID;
	}	
	
	public String getParentMessageID() {
		return mParentMessageID;
	}
	
	public String getMetaData() {
		return mMetaData;
	}
	
	public String getMetaDataType() {
		return mMetaDataType;
	}	
	
	public int getTimestampSeconds() {
		return mTimestampSeconds;
	}
	
	/**
	 * Returns a boxed value that is null for IMs built from plain values.
	 */
	public Boolean isPicnicNotification()
	{
		return mPicnicNotification;
	}
	
	public Boolean isOffTheRecord()
	{
		return mIsOffTheRecord;
	}
	
	/**
	 * True for join, remove and decline notices and for unknown group activities; callers use this
	 * to skip them.
	 */
	public Boolean canDiscard()
	{
		return mCanDiscard;
	}
	
	public Boolean hasAction()
	{
		return mHasAction;
	}
	
	/**
	 * Result of getMetaData. marker is -1 when absent, and each list is null unless its JSON array
	 * had at least one entry.
	 */
	public static final class MetaData {
		public int marker = -1;
		public ArrayList<PhotoMetaData> photos;
		public ArrayList<LocationMetaData> locations;
		public ArrayList<FileMetaData> files;
	}
	
	/**
	 * url is filled only for type "lsphoto" (built from assetid) or "photo" (read from the JSON);
	 * any other type leaves it null.
	 */
	public static final class PhotoMetaData {
		public String type;
		public String assetid;
		public String url;
		public String localImageUriStr;
		public int version;
		public int index;
	}
	
	/**
	 * timestamp is in seconds, as written by createLocationMetaDataString. Fields missing from the
	 * JSON read as NaN for the coordinates and 0 for the integers.
	 */
	public static final class LocationMetaData {
		public String mapUrl;
		public double latitude;
		public double longitude;
		public double altitude;
		public float accuracy;
		public float speed;
		public long timestamp;
		public int version;
		public int index;
	}
	
	/**
	 * One "file" entry. createMetadataString writes such entries with fileType "image/png".
	 */
	public static final class FileMetaData {
		public String type;
		public String name;
		public String fileType;
		public String displayType;
		public int version;
		public int index;
	}
	
	/**
	 * Returns null when either argument is empty or when the type is not "json"
	 * (case-insensitive). For "json" it always returns a MetaData: unparseable text gives marker
	 * -1 with null lists. A JSONException midway keeps the lists filled up to that point and skips
	 * the rest.
	 */
	public static MetaData getMetaData(String metadataStr, String metaDataType) {
		if (StringUtil.isNullOrEmpty(metadataStr) || StringUtil.isNullOrEmpty(metaDataType)) {
			return null;
		}
		
		MetaData meta = null;			
		if (metaDataType.equalsIgnoreCase("json")) {	
			meta = new MetaData();
			try {
				JSONObject jsonObj = new JSONObject(metadataStr);
	
				if (jsonObj != null) {
					meta.marker = jsonObj.optInt("marker", -1);
					
					// Photos
					JSONArray photoArray = jsonObj.optJSONArray("photo");
					if (photoArray != null && photoArray.length() > 0) {
						meta.photos = new ArrayList<PhotoMetaData>();
						
						final int photoArrayLen = photoArray.length();
						for (int i=0; i<photoArrayLen; i++) {
							JSONObject jObj =  photoArray.getJSONObject(i);
							if (jObj != null) {
								PhotoMetaData photo = new PhotoMetaData();
								photo.type = jObj.optString("type");
								photo.assetid = jObj.optString("assetid");
								// if Lifestream photo, set url from assetId, ignore url from the json
								if (photo.type != null) {
									// For an lsphoto with no assetid, optString yields "" and
									// createPhotoUrl returns null, so url ends up null.
									if (photo.type.equalsIgnoreCase("lsphoto") && photo.assetid != null) {
										photo.url = createPhotoUrl(photo.assetid);
									} else if (photo.type.equalsIgnoreCase("photo")) {
										photo.url = jObj.optString("url");										
									}									
								}								
								photo.localImageUriStr = jObj.optString("local_image_uri");
								photo.version = jObj.optInt("version");
								photo.index = jObj.optInt("index");
								
								meta.photos.add(photo);
							}
						}
					}	
					
					// Location
					JSONArray locationArray = jsonObj.optJSONArray("location");
					if (locationArray != null && locationArray.length() > 0) {
						meta.locations = new ArrayList<LocationMetaData>();
						
						final int locationArrayLen = locationArray.length();
						for (int i=0; i<locationArrayLen; i++) {
							JSONObject jObj = locationArray.getJSONObject(i);
							// getJSONObject throws when "coordinate" is missing. The outer catch
							// then ends parsing, so later locations and all files are skipped.
							JSONObject coordinateObj = jObj != null ? jObj.getJSONObject("coordinate") : null;							
							if (coordinateObj != null) {								
								LocationMetaData location = new LocationMetaData();
								// optDouble gives NaN for a missing value, and the float cast
								// keeps NaN.
								location.accuracy = (float)coordinateObj.optDouble("horizontal_accuracy");
								location.altitude = coordinateObj.optDouble("altitude");
								location.latitude = coordinateObj.optDouble("latitude");
								location.longitude = coordinateObj.optDouble("longitude");
								location.mapUrl = coordinateObj.optString("map_url");
								location.speed = (float)coordinateObj.optDouble("speed");
								location.timestamp = coordinateObj.optLong("timestamp");
								location.version = jObj.optInt("version");
								location.index = jObj.optInt("index");

								meta.locations.add(location);
							}
						}
					}	
					
					// File				
					JSONArray fileArray = jsonObj.optJSONArray("file");
					if (fileArray != null && fileArray.length() > 0) {
						meta.files = new ArrayList<FileMetaData>();
						
						final int fileArrayLen = fileArray.length();
						for (int i=0; i<fileArrayLen; i++) {
							// A non-object element throws here, ending parsing of the remaining
							// files.
							JSONObject jObj = fileArray.getJSONObject(i);
							if (jObj != null) {
								FileMetaData file = new FileMetaData();
								file.type = jObj.optString("type");
								file.name = jObj.optString("name");
								file.fileType = jObj.optString("fileType");
								file.displayType = jObj.optString("displayType");
								file.version = jObj.optInt("version");
								file.index = jObj.optInt("index");
								
								meta.files.add(file);
							}
						}
					}	
				}
			} catch (org.json.JSONException e) {				
			}					
		} 		
		
		return meta;
	}
	
	/**
	 * Builds the metadata JSON by string concatenation. A picture id takes precedence over an
	 * image URL, and a location is appended after either one. Example: marker 3, picture "abc", no
	 * location gives
	 * {"marker":3,"file":[{"name":"abc","fileType":"image/png","version":1,"index":0}]}.
	 */
	public static String createMetadataString(int marker, String pictureIdStr, String imageUrlStr, Location location) {
		StringBuilder metadataStrBuilder = new StringBuilder();
		metadataStrBuilder.append("{\"marker\":");
		metadataStrBuilder.append(Integer.toString(marker));
		
		boolean hasPhoto = false;
		
		if (!StringUtil.isNullOrEmpty(pictureIdStr)) {
			hasPhoto = true;
			metadataStrBuilder.append(",\"file\":[{\"name\":\"");
			metadataStrBuilder.append(pictureIdStr);
			metadataStrBuilder.append("\",\"fileType\":\"");			
			metadataStrBuilder.append("image/png");	
			metadataStrBuilder.append("\",\"version\":1,\"index\":");	
			if (location == null) {
				metadataStrBuilder.append("0}]");
			} else {
				metadataStrBuilder.append("1}]");
			}			
		} else if (!StringUtil.isNullOrEmpty(imageUrlStr)) {
			hasPhoto = true;
			metadataStrBuilder.append(",\"photo\":[{\"url\":\"");
			metadataStrBuilder.append(imageUrlStr);
			metadataStrBuilder.append("\",\"type\":\"photo\",\"version\":1,\"index\":0}]");	
		}
		
		if (location != null) {
			metadataStrBuilder.append(",");
			// The location gets index 1 when a photo or file entry precedes it, and 0 when it
			// stands alone.
			metadataStrBuilder.append(createLocationMetaDataString(location, hasPhoto ? 1 : 0));
		}
		
		metadataStrBuilder.append("}");
		
		return metadataStrBuilder.toString();
	}
	
	/**
	 * Returns a "location":[...] fragment meant to sit inside an enclosing object, not a complete
	 * JSON object. getTime() milliseconds are divided down to seconds: 1,700,000,000,123 becomes
	 * 1,700,000,000. The timestamp is written both inside coordinate, where getMetaData and
	 * getLocation read it, and on the entry itself.
	 */
	public static String createLocationMetaDataString(Location location, int index) {
		if (location == null) {
			return null;
		}
		
		double altitude = location.getAltitude();
		double latitude = location.getLatitude();	
		double longitude = location.getLongitude();	
		long timestamp = location.getTime() / 1000;
		float speed = location.getSpeed();
		float accuracy = location.getAccuracy();
		
		StringBuffer locationBuilder = new StringBuffer("\"location\":[{\"type\":\"location\",\"coordinate\":{\"course\":-1,");
		locationBuilder.append("\"altitude\":");
		locationBuilder.append(altitude);
		locationBuilder.append(",\"horizontal_accuracy\":");
		locationBuilder.append(accuracy);
		locationBuilder.append(",\"speed\":");
		locationBuilder.append(speed);
		locationBuilder.append(",\"longitude\":");
		locationBuilder.append(longitude);
		locationBuilder.append(",\"latitude\":");
		locationBuilder.append(latitude);
		locationBuilder.append(",\"timestamp\":");
		locationBuilder.append(timestamp);
		locationBuilder.append(",\"vertical_accuracy\":-1},\"version\":1,\"timestamp\":");
		locationBuilder.append(timestamp);
		locationBuilder.append(",\"index\":");
		locationBuilder.append(index);
		locationBuilder.append("}]");

		
		return locationBuilder.toString();
	}
	
	/**
	 * Variant for messages not yet sent, with no marker. A local image URI takes precedence over a
	 * URL. Returns null only when all three inputs are null; an empty URL with no URI and no
	 * location gives {}.
	 */
	public static String createMetadataStringForUnsendMessage(Uri imageUri, String imageUrlStr, Location location) {
		if (imageUri == null && imageUrlStr == null && location ==null) {
			return null;
		}
		
		StringBuilder metadataStrBuilder = new StringBuilder();
		metadataStrBuilder.append("{");
		
		boolean hasPhotoFile = false;
		if (imageUri != null) {
			hasPhotoFile = true;
			metadataStrBuilder.append("\"photo\":[{\"local_image_uri\":\"");
			metadataStrBuilder.append(imageUri.toString());
			metadataStrBuilder.append("\"}]");
		} else if (!StringUtil.isNullOrEmpty(imageUrlStr)) {
			hasPhotoFile = true;
			metadataStrBuilder.append("\"photo\":[{\"url\":\"");
			metadataStrBuilder.append(imageUrlStr);
			metadataStrBuilder.append("\",\"type\":\"photo\"");
			metadataStrBuilder.append("}]");
		}
		
		if (location != null) {
			// A comma is needed only when a photo entry was written before the location fragment.
			if (imageUri != null || !StringUtil.isNullOrEmpty(imageUrlStr)) {
				metadataStrBuilder.append(",");
			}
			metadataStrBuilder.append(createLocationMetaDataString(location, hasPhotoFile ? 1 : 0));
		}
		
		metadataStrBuilder.append("}");
		
		return metadataStrBuilder.toString();
	}
	
	/**
	 * Joins the Session base URL, "large/" and the id. For example, id "p1" gives base +
	 * "large/p1"; an empty id gives null.
	 */
	public static String createPhotoUrl(String photoId) {
		if (StringUtil.isNullOrEmpty(photoId))
			return null;
		
		StringBuilder sbUrl = new StringBuilder(Session.getBaseLifestreamPhotoGetUrl());
		sbUrl.append("large/");
		sbUrl.append(photoId);
		return sbUrl.toString();
	}
	
	/**
	 * Returns the first non-empty local_image_uri among the photo entries. Returns null when there
	 * is none, or when the text is not valid JSON or an entry is not an object.
	 */
	public static String getLocalImageUri(String metaDataStr) {
		String localImageUriStr = null;
		
		if (!StringUtil.isNullOrEmpty(metaDataStr)) {
			try {
				// Create JSONObject from the JSON string.
				JSONObject jObj = new JSONObject(metaDataStr);
				if (jObj != null) {				
					JSONArray photoJArray = jObj.optJSONArray("photo");
					if (photoJArray != null && photoJArray.length() > 0) {
						final int photoJArrayLen = photoJArray.length();
						for (int i=0; i<photoJArrayLen; i++) {
							JSONObject photoObj =  photoJArray.getJSONObject(i);
							if (photoObj != null) {
								localImageUriStr = photoObj.optString("local_image_uri", null);
								if (!StringUtil.isNullOrEmpty(localImageUriStr)) {
									return localImageUriStr;
								}
							}
						}
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		return null;
	}
	
	/**
	 * Same scan as getLocalImageUri, but for the first non-empty "url".
	 */
	public static String getImageUrl(String metaDataStr) {
		String imageUrl = null;
		
		if (!StringUtil.isNullOrEmpty(metaDataStr)) {
			try {
				// Create JSONObject from the JSON string.
				JSONObject jObj = new JSONObject(metaDataStr);
				if (jObj != null) {				
					JSONArray photoJArray = jObj.optJSONArray("photo");
					if (photoJArray != null && photoJArray.length() > 0) {
						final int photoJArrayLen = photoJArray.length();
						for (int i=0; i<photoJArrayLen; i++) {
							JSONObject photoObj =  photoJArray.getJSONObject(i);
							if (photoObj != null) {
								imageUrl = photoObj.optString("url", null);
								if (!StringUtil.isNullOrEmpty(imageUrl)) {
									return imageUrl;
								}
							}
						}
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		return null;
	}
	
	/**
	 * Reads only the first location entry, and only if its type is "location" (case-insensitive),
	 * as createLocationMetaDataString writes. Fields are read as strings and parsed, so any
	 * missing field gives "" and a NumberFormatException, which returns null.
	 */
	public static Location getLocation(String metaDataStr) {
		if (!StringUtil.isNullOrEmpty(metaDataStr)) {
			try {	
				JSONObject jsonObj = new JSONObject(metaDataStr);
				if (jsonObj != null) {
					JSONArray locationArray = jsonObj.optJSONArray("location");
					if (locationArray != null && locationArray.length() > 0) {
						JSONObject jObj = locationArray.getJSONObject(0);
						if (jObj != null) {
							String type = jObj.optString("type");
							if (type != null && type.equalsIgnoreCase("location")) {
								JSONObject coordinateObj =  jObj.optJSONObject("coordinate");
								if (coordinateObj != null) {
									String altitude = coordinateObj.optString("altitude");
									String accuracy = coordinateObj.optString("horizontal_accuracy");
									String speed = coordinateObj.optString("speed");
									String latitude = coordinateObj.optString("latitude");
									String longitude = coordinateObj.optString("longitude");
									String timestamp = coordinateObj.optString("timestamp");

									Location location = null;
									try {
										location = new Location("");
										location.setAltitude(Double.parseDouble(altitude));
										location.setAccuracy(Float.parseFloat(accuracy));
										location.setLatitude(Double.parseDouble(latitude));
										location.setLongitude(Double.parseDouble(longitude));
										location.setSpeed(Float.parseFloat(speed));
										// The metadata stores seconds, which are scaled to
										// milliseconds for setTime.
										location.setTime(Long.parseLong(timestamp) * 1000);
									} catch (NumberFormatException ex) {
										ex.printStackTrace();
										return null;
									}

									return location;
								}
							}	
						}	
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}
		
		return null;	
	}

	/**
	 * True only when the four-argument JSON constructor found an inviteMemberWithArchive object.
	 */
	public boolean isGroupChatInvite() {

		return mGroupChatInvite;
	}

	
}
