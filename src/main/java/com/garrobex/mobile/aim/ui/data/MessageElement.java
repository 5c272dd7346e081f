/*
 * Holds one displayable piece of a message: text, hosted image (optionally tied to a video URL),
 * local image, location image, or voice note. Instances come only from the static factories, each
 * of which sets the type and the fields that kind uses, leaving the rest null or zero. The is*
 * methods test that type. After creation, only the video URL and the voice-note playing flag have
 * setters.
 */
package com.garrobex.mobile.aim.ui.data;

/**
 * A message is divided into MessageElements:
 * Text
 * HostImage which are images hosted anywhere
 * LocalImage which are user uploaded images
 * LocationImage
 * VoiceNote
 */

public final class MessageElement {
    public static final int MESSAGE_ELEMENT_TYPE_NULL = 0;
    public static final int MESSAGE_ELEMENT_TYPE_TEXT = 1;
    public static final int MESSAGE_ELEMENT_TYPE_HOST_IMAGE = 2;
    public static final int MESSAGE_ELEMENT_TYPE_LOCAL_IMAGE = 3;
    public static final int MESSAGE_ELEMENT_TYPE_LOCATION_IMAGE = 4;
    public static final int MESSAGE_ELEMENT_TYPE_VOICE_NOTE = 5;
    
    private CharSequence mText;
    private String mImageUrlStr;
    private String mLocalImageUriStr;
    private String mLocationImageUrlStr;
    private double mLatitude;
    private double mLongitude;
    /**
     * Set only by the factories, to one of the type constants above.
     */
    private int mType;
    /**
     * For a YouTube link this holds the watch URL while mImageUrlStr holds the thumbnail; it is
     * null for plain images.
     */
    private String mVideoUrl;

    /** voice note related url and format name**/
    private String mVoiceNoteUrl;
    private String mVoiceNoteName;
    /**
     * Playback state kept on the element, so it stays with the piece while the display is
     * refreshed.
     */
    private boolean mIsPlayingVoiceNote;

    /**
     * Private so every element comes from a factory, and every element therefore gets a type.
     */
    private MessageElement(){
    }

    public static MessageElement createTextElement(CharSequence text){
        MessageElement element = new MessageElement();
        element.mText = text;
        element.mType = MESSAGE_ELEMENT_TYPE_TEXT;
        return element;
    }

    public static MessageElement createImageElement(String imageUrlStr,String videoUrl){
        MessageElement element = new MessageElement();
        element.mImageUrlStr = imageUrlStr;
        element.mType = MESSAGE_ELEMENT_TYPE_HOST_IMAGE;
        element.mVideoUrl = videoUrl;
        return element;
    }

    public static MessageElement createLocalImageElement(String localImageUriStr){
        MessageElement element = new MessageElement();
        element.mLocalImageUriStr = localImageUriStr;
        element.mType = MESSAGE_ELEMENT_TYPE_LOCAL_IMAGE;
        return element;
    }

    public static MessageElement createLocationImageElement(double latitude, double longitude,String locationImageUrlStr){
        MessageElement element = new MessageElement();
        element.mLatitude = latitude;
        element.mLongitude = longitude;
        element.mLocationImageUrlStr = locationImageUrlStr;
        element.mType = MESSAGE_ELEMENT_TYPE_LOCATION_IMAGE;
        return element;
    }

    /**
     * The extension is cut at the last dot. Example: "memo.amr" gives "memo", "a.b.c" gives "a.b",
     * a name with no dot stays as is, and null gives "".
     */
    public static MessageElement createVoiceNoteElement(String VoiceNoteUrlStr,String voiceNoteName){
        MessageElement element = new MessageElement();
        int    index;
        element.mVoiceNoteUrl = VoiceNoteUrlStr;

        /**voiceNoteName is what was provided by the sender; the file extension is stripped **/
        if ( voiceNoteName != null )
        {
           index = voiceNoteName.lastIndexOf('.');

           if ( index != -1 )
           {
              element.mVoiceNoteName =  voiceNoteName.substring(0,index);
           }
           else
           {
              element.mVoiceNoteName = voiceNoteName;
           }
        }
        else
        {
           element.mVoiceNoteName = "";
        }

       element.mIsPlayingVoiceNote = false;
        element.mType = MESSAGE_ELEMENT_TYPE_VOICE_NOTE;
        return element;
    }

    public CharSequence getText() {
        return mText;
    }

    public String getImageUrlStr() {
        return mImageUrlStr;
    }

    public String getLocalImageUriStr() {
        return mLocalImageUriStr;
    }

    public String getLocationImageUrlStr() {
        return mLocationImageUrlStr;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Covers the three image kinds; text and voice notes return false.
     */
    public boolean isImage() {
        return isHostImage() || isLocalImage() || isLocationImage();
    }

    public boolean isText() {
        return mType == MESSAGE_ELEMENT_TYPE_TEXT;
    }
    public boolean isHostImage() {
        return mType == MESSAGE_ELEMENT_TYPE_HOST_IMAGE;
    }

    public boolean isLocalImage() {
        return mType == MESSAGE_ELEMENT_TYPE_LOCAL_IMAGE;
    }

    public boolean isLocationImage() {
        return mType == MESSAGE_ELEMENT_TYPE_LOCATION_IMAGE;
    }
    public String getVideoUrl() {
        return mVideoUrl;
    }
    /**
     * Lets a caller attach or replace the video URL after a hosted image element has been created.
     */
    public void setVideoUrl(String videoUri){
        mVideoUrl = videoUri;
    }


    /** voice note related interface **/
    public String getVoiceNoteUrl() {
       return mVoiceNoteUrl;
    }

    public String getVoiceNoteName() {
       return mVoiceNoteName;
    }

    public boolean isVoiceNote() {
       return mType == MESSAGE_ELEMENT_TYPE_VOICE_NOTE;
    }

    public boolean isPlayingVoiceNote() {
       return mIsPlayingVoiceNote;
    }

    /** sets and returns mIsPlayingVoiceNote **/
    public boolean setIsPlayingVoiceNote(boolean isPlaying) {
       mIsPlayingVoiceNote = isPlaying;
       return mIsPlayingVoiceNote;
    }

}
