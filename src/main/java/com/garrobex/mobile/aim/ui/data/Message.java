/*
 * Turns a raw chat message string plus optional attached metadata into an ordered list of
 * MessageElement pieces for display. The constructor does all the work. It replaces
 * non-breaking-space entities, splits off the text after the metadata marker as whitespace tokens,
 * turns newlines into breaks and drops div/font/span tags, then parses the HTML and linkifies it.
 * It then overlays text emoticons with image spans and splits the text around image and YouTube
 * links, adding an image element after each such link. Photo, file and location elements from the
 * metadata come last, and the flags they set are read through hasImage, hasLocation and
 * hasVoiceNote.
 */
package com.garrobex.mobile.aim.ui.data;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.MyLinkify;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Message {
    private String mOriginalMessage;
    /**
     * Parsed body text carrying link and emoticon spans; stays null when the message text is null
     * or empty, which isEmoticonOnly checks.
     */
    private SpannableStringBuilder mSpannableStringBuilder;
    private IM.MetaData mMetaData;
    /**
     * These three flags are set only by the add*Helper methods, so they reflect metadata and file
     * attachments, not links found in the text.
     */
    private boolean mHasImage = false;
    private boolean mHasLocation = false;
    private boolean mHasVoiceNote = false;

    /**
     * Element order is the text and link pieces first, then photo, file and location elements, in
     * the order the constructor calls the helpers.
     */
    private ArrayList<MessageElement> mElementList;
    /**
     * Lazy .*? stops each match at the first '>' so text between tags survives; only the tags
     * themselves are removed before HTML parsing.
     */
    public static final Pattern mDivSpanFontElementPattern = Pattern.compile("(<div.*?>|</div>|<font.*?>|</font>|<span.*?>|</span>)", Pattern.CASE_INSENSITIVE);
    /**
     * A URL qualifies if it has an http(s) prefix followed later by a common image extension, or
     * if it contains the session's photo base URL. Case variants are listed because no
     * CASE_INSENSITIVE flag is given. The base URL is read once, when the class initialises.
     */
    private static final Pattern mLinkPattern = Pattern.compile("((http://|https://|HTTP://|HTTPS://).*?" +
            "(\\.png|\\.jpg|\\.gif|\\.jpeg|\\.PNG|\\.JPG|\\.GIF|\\.JPEG))" +
            "|("+ Session.getBaseLifestreamPhotoGetUrl() +".*?\\b)"
    );

    /**
     * Used with find(), so any URL containing either YouTube prefix qualifies.
     */
    private static final Pattern mYouTubePattern = Pattern.compile("http://www.youtube.com/watch\\?v=*?|http://youtu.be/*?");
    /**
     * Newlines are rewritten to <br/> because Html.fromHtml otherwise collapses them as ordinary
     * whitespace.
     */
    public static final Pattern mNewlinePattern =Pattern.compile(System.getProperty("line.separator"));

    /** "&#160;" is the non-breaking space entity, it gets replaced with the normal space symbol **/
    public static final Pattern mRemoveSpaceSymbol =Pattern.compile("&#160;");
    /**
     * Used only to measure how much the <br> tags lengthen the text before the marker is applied.
     */
    public static final Pattern mBRPattern = Pattern.compile("(<br/>|<br>)");

    /**
     * Builds the whole element list at once; metaData may be null. If both the text and metaData
     * are empty, the list stays empty and mSpannableStringBuilder stays null.
     */
    public Message(String originalMessage,boolean isEmoticonOnly, IM.MetaData metaData) {
        mMetaData = metaData;
        mElementList = new ArrayList<MessageElement>();
        /** message without text, only metadata **/
        if(StringUtil.isNullOrEmpty(originalMessage)  && metaData != null){
            // Text-less message: only the photo and location are added, since file elements need
            // tokens taken from the text.
            addPhotoElementHelper(metaData);
            addLocationImageElementHelper(metaData);

        }else if (!StringUtil.isNullOrEmpty(originalMessage)) {
        	// The unmodified text is kept because the metadata parse further down derives its
        	// tokens from it again.
        	mOriginalMessage = originalMessage;
        	
            String mDivLessMessage = null;
            String[] metaStringArray = null;
            
            // The marker is applied to this collapsed text, where each 6-char "&#160;" is one
            // space.
            originalMessage = mRemoveSpaceSymbol.matcher(originalMessage).replaceAll(" ");

            if(metaData != null && metaData.marker >= 0 && metaData.marker <= originalMessage.length()) {
                int countBR=0;
                int markerAddOn = 0;
                Matcher m = mBRPattern.matcher(originalMessage);
                while(m.find()) {
                    markerAddOn += m.group().length();
                    countBR++;
                }
                // The marker counts each <br> as one character, so each tag adds its length minus
                // one; every <br> in the whole text is counted. Example: marker 10 with one
                // "<br/>" gives markerAddOn 5, countBR 1, markerEnd 14, clamped to the text
                // length.
                int markerEnd = Math.min(metaData.marker + (markerAddOn - countBR), originalMessage.length());
                // Only the text before markerEnd is displayed. The tail is split on single
                // whitespace characters into tokens that FileMetaData.index points into, so two
                // adjacent spaces give an empty token.
                metaStringArray = originalMessage.substring(markerEnd, originalMessage.length()).split("\\s");
                originalMessage = originalMessage.substring(0, markerEnd);
            }

            originalMessage = mNewlinePattern.matcher(originalMessage).replaceAll("<br/>");
            mDivLessMessage = mDivSpanFontElementPattern.matcher(originalMessage).replaceAll("");
            // The text is trimmed before parsing so leading or trailing whitespace does not become
            // text.
            mSpannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(mDivLessMessage.trim()));

            // ImageSpans that came from <img> tags are removed so the only image spans left are
            // the emoticons added below, which isEmoticonOnly relies on.
            ImageSpan[] imageSpans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), ImageSpan.class);
            for(ImageSpan imageSpan:imageSpans)
            {
                mSpannableStringBuilder.removeSpan(imageSpan);
            }

            //link detection needs a webview package; without one, ask the user for a system update
            if(Globals.sContext.isPackageExisted("com.google.android.webview") || Globals.sContext.isPackageExisted("com.android.webview"))
            {
                // Without either webview package no links are added here, so the link split below
                // finds no URL spans and emits the whole text as one element.
                MyLinkify.addLinks(mSpannableStringBuilder, Linkify.ALL);
            }
            else
            {
                Toast.makeText(Globals.sContext, R.string.system_update_message, Toast.LENGTH_SHORT).show();
            }

            // The scan stops at length-3 so that index+2 is always in range. Codes are three
            // characters unless offSet is set to 4. Example: ":-)" at index 5 gets a span over
            // 5..8 and the scan resumes at 8.
            int index = 0;
            int length = mSpannableStringBuilder.length();
            while (index < length-2) {
                Drawable img = null;
                int offSet = -1;
                switch (mSpannableStringBuilder.charAt(index)) {
                    case ':':
                        switch(mSpannableStringBuilder.charAt(index+1)) {
                            case '\'':
                                if (mSpannableStringBuilder.charAt(index+2) == '(') {
                                    img = Emoticon.getEmoticonDrawable(10);
                                    break;
                                }
                                // ":'-(" needs a fourth character, so the length is checked before
                                // reading index+3.
                                if(mSpannableStringBuilder.length() > (index+3) && mSpannableStringBuilder.charAt(index+2) == '-'
                                        &&mSpannableStringBuilder.charAt(index+3) == '('){
                                    img = Emoticon.getEmoticonDrawable(10);
                                    offSet = 4;
                                }
                                break;
                            case '-':
                                switch (mSpannableStringBuilder.charAt(index+2)) {
                                    case ')':
                                        img = Emoticon.getEmoticonDrawable(0);
                                        break;
                                    case '(':
                                        img = Emoticon.getEmoticonDrawable(1);
                                        break;
                                    case 'p':
                                    case 'P':
                                        img = Emoticon.getEmoticonDrawable(2);
                                        break;
                                    case 'D':
                                        img = Emoticon.getEmoticonDrawable(3);
                                        break;
                                    case '[':
                                        img = Emoticon.getEmoticonDrawable(4);
                                        break;
                                    case '!':
                                        img = Emoticon.getEmoticonDrawable(5);
                                        break;
                                    case '$':
                                        img = Emoticon.getEmoticonDrawable(6);
                                        break;
                                    case '*':
                                        img = Emoticon.getEmoticonDrawable(7);
                                        break;
                                    case 'x':
                                    case 'X':
                                        img = Emoticon.getEmoticonDrawable(8);
                                        break;
                                    case '\\':
                                        img = Emoticon.getEmoticonDrawable(9);
                                        break;
                                }
                                break;
                        }
                        break;
                    case '8':
                        if ((mSpannableStringBuilder.charAt(index+1) == '-') && (mSpannableStringBuilder.charAt(index+2) == ')')) {
                            img = Emoticon.getEmoticonDrawable(15);
                        }
                        break;
                    case ';':
                        if ((mSpannableStringBuilder.charAt(index+1) == '-') && (mSpannableStringBuilder.charAt(index+2) == ')')) {
                            img = Emoticon.getEmoticonDrawable(11);
                        }
                        break;
                    case '=':
                        if ((mSpannableStringBuilder.charAt(index+1) == '-') && (mSpannableStringBuilder.charAt(index+2) == 'O')) {
                            img = Emoticon.getEmoticonDrawable(12);
                        }
                        break;
                    case '>':
                        if ((mSpannableStringBuilder.charAt(index+1) == ':') && ((mSpannableStringBuilder.charAt(index+2) == 'o') || (mSpannableStringBuilder.charAt(index+2) == 'O'))) {
                            img = Emoticon.getEmoticonDrawable(13);
                        }
                        break;
                    case 'O':
                        if ((mSpannableStringBuilder.charAt(index+1) == ':') && (mSpannableStringBuilder.charAt(index+2) == '-')) {
		                  	// "O:-)" is four characters long; index < length-3 guards the read at
		                  	// index+3.
		                  	if(index < length-3 && mSpannableStringBuilder.charAt(index+3) == ')'){
		                  		img = Emoticon.getEmoticonDrawable(14);
		                  		offSet = 4;
		                  	}
                        }
                        break;
                }
                if (img != null) {
                    if(offSet == -1) {
                        offSet = 3;
                    }

                    img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                    // The ImageSpan draws the drawable over the covered characters. Advancing
                    // index past them keeps one code from starting inside another.
                    mSpannableStringBuilder.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), index, index+offSet, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    index+=offSet;
                } else {
                    ++index;
                }
            }
            
            // Only URL spans that point at images or YouTube are kept; other links stay as linked
            // text inside the text elements.
            URLSpan[] urlSpans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(),URLSpan.class);
            ArrayList<URLSpan> validUrls = new ArrayList<URLSpan>();
            for(URLSpan span:urlSpans){
                if(span != null&& !StringUtil.isNullOrEmpty(span.getURL())
                        &&(mLinkPattern.matcher(span.getURL()).find())){
                    validUrls.add(span);
                }else if(span != null&& !StringUtil.isNullOrEmpty(span.getURL())
                        &&(mYouTubePattern.matcher(span.getURL()).find())){
                    validUrls.add(span);
                }
            }

            int urlCount = validUrls.size();
            if(urlCount > 0){
                int previousSpanEndIndex =0;
                int currentSpanStartIndex;
                int currentSpanEndIndex;
                URLSpan currentUrlSpan;
                for(int i =0; i<urlCount; i++){
                    currentUrlSpan = validUrls.get(i);
                    currentSpanStartIndex = mSpannableStringBuilder.getSpanStart(currentUrlSpan);
                    currentSpanEndIndex = mSpannableStringBuilder.getSpanEnd(currentUrlSpan);

                    // The previous end is re-read from the previous kept span on each pass. The
                    // first link uses 0, so text before it is included.
                    previousSpanEndIndex = 0;
                    if(i>0){
                        previousSpanEndIndex = mSpannableStringBuilder.getSpanEnd(validUrls.get(i-1));
                    }

                    if(previousSpanEndIndex != currentSpanStartIndex){
                        mElementList.add(MessageElement.createTextElement(mSpannableStringBuilder.subSequence(previousSpanEndIndex,currentSpanStartIndex)));
                    }
                    mElementList.add(MessageElement.createTextElement(mSpannableStringBuilder.subSequence(currentSpanStartIndex,currentSpanEndIndex)));
                    // For YouTube links the image is the thumbnail URL, and the watch URL goes in
                    // as the video URL.
                    if(AIMUtils.isYouTubeUrl(currentUrlSpan.getURL())){
                        mElementList.add(MessageElement.createImageElement(AIMUtils.getYouTubeThumbnailUrl(currentUrlSpan.getURL()),currentUrlSpan.getURL()));
                    }else{
                        mElementList.add(MessageElement.createImageElement(currentUrlSpan.getURL(),null));
                    }

                    /** after the last link span, append all the remaining text to the end**/
                    if(i== urlCount-1 && currentSpanEndIndex < mSpannableStringBuilder.length()){
                        mElementList.add(MessageElement.createTextElement(mSpannableStringBuilder.subSequence(currentSpanEndIndex,mSpannableStringBuilder.length())));
                    }
                }
            }else{
                // With no kept links the whole parsed text becomes a single element.
                mElementList.add(MessageElement.createTextElement(mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length())));
            }

            /**parse metadata **/
            if(metaData != null && metaData.files != null && metaData.files.size()> 0 && !StringUtil.isNullOrEmpty(mOriginalMessage)){
                String mOriginalMessageNoBR = mOriginalMessage;
                mOriginalMessageNoBR = mRemoveSpaceSymbol.matcher(mOriginalMessageNoBR).replaceAll(" ");

                if(metaData != null && metaData.marker >= 0 && metaData.marker < mOriginalMessageNoBR.length()) {
                    int index1 = metaData.marker;
                    if(mOriginalMessageNoBR.charAt(metaData.marker) == ' ') {
                        index1++;
                    }
                    metaStringArray = mOriginalMessageNoBR.substring(index1, mOriginalMessageNoBR.length()).split("\\s");
                }
            }
            // The helpers run in the order photo, file, location, which sets the order of the
            // trailing elements.
            addPhotoElementHelper(metaData);
            addFileElementHelper(metaData,metaStringArray);
            addLocationImageElementHelper(metaData);
        }
    }

    /**
     * True once a photo element or an image-type file element has been added.
     */
    public boolean hasImage(){
        return mHasImage;
    }

    /**
     * Only the first photo is used; a remote URL takes precedence over a local URI.
     */
    private void addPhotoElementHelper(IM.MetaData metaData){
        if(metaData != null && metaData.photos != null && metaData.photos.size()>0){
            IM.PhotoMetaData data = metaData.photos.get(0);
            if(data != null){
                if(!StringUtil.isNullOrEmpty(data.url)){
                    mElementList.add(MessageElement.createImageElement(data.url,null));
                    mHasImage = true;
                }
                else if(!StringUtil.isNullOrEmpty(data.localImageUriStr)){
                    mHasImage = true;
                    mElementList.add(MessageElement.createLocalImageElement(data.localImageUriStr));
                }
            }
        }
    }

    public boolean hasLocation(){
        return mHasLocation;
    }

    public boolean hasVoiceNote(){
        return mHasVoiceNote;
    }

    /**
     * Only the first location is used, and it is skipped when both coordinates are exactly 0.
     */
    private void addLocationImageElementHelper(IM.MetaData metaData){
        if(mElementList != null && metaData != null && metaData.locations != null && metaData.locations.size()>0){
            IM.LocationMetaData data = metaData.locations.get(0);
            if(data != null && (data.latitude != 0 || data.longitude != 0)){
                mHasLocation = true;
                mElementList.add(MessageElement.createLocationImageElement(data.latitude,data.longitude,data.mapUrl));
            }

        }
    }

    /**
     * Each file whose index falls inside the token array takes its content from that token. Image
     * MIME types give a hosted image, a "VoiceNote" display type gives a voice note, and anything
     * else is parsed as HTML and linkified. Files with an out-of-range index are dropped.
     */
    private void  addFileElementHelper(IM.MetaData metaData,String[] metaDataStringArray){
        if(mElementList != null && metaData != null && metaData.files != null && metaData.files.size()>0){
            SpannableStringBuilder spb;
            IM.FileMetaData fileData;
            int size = metaData.files.size();
            for(int i=0; i<size; i++){
                fileData = metaData.files.get(i);
                if(fileData != null && fileData.index >= 0 && metaDataStringArray != null && metaDataStringArray.length > 0 && fileData.index < metaDataStringArray.length){
                    // The MIME type is matched as a substring, so extra parameters after the type
                    // still count.
                    if(fileData.fileType.indexOf("image/jpg") != -1
                            || fileData.fileType.indexOf("image/jpeg") != -1
                            || fileData.fileType.indexOf("image/gif") != -1
                            || fileData.fileType.indexOf("image/png") != -1
                            ){
                        mHasImage = true;
                        mElementList.add(MessageElement.createImageElement(metaDataStringArray[fileData.index],null));
                    } else if(!StringUtil.isNullOrEmpty(fileData.displayType) &&  StringUtil.equalsIgnoreCase(fileData.displayType,"VoiceNote")){
                        mHasVoiceNote = true;
                        mElementList.add(MessageElement.createVoiceNoteElement(metaDataStringArray[fileData.index],fileData.name));
                    }
                    else{
                        // Only div tags are removed here, not the font and span tags stripped from
                        // the body.
                        spb = new SpannableStringBuilder(Html.fromHtml(metaDataStringArray[fileData.index].replaceAll("(<div.*?>|</div>)", "").trim()));
                        Linkify.addLinks(spb, Linkify.ALL);
                        mElementList.add(MessageElement.createTextElement(spb.subSequence(0, spb.length())));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when image spans cover the text back to back from 0 to the end; returns
     * false when there is no text. Example: ":-):-(" has spans at 0..3 and 3..6 and length 6, so
     * true; ":-) hi" ends at 3, not 6, so false.
     */
    public boolean isEmoticonOnly() {
        int index = 0;
    	boolean isEmoticonOnly = false;
    	if(mSpannableStringBuilder != null) {
        	ImageSpan[] imageSpans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), ImageSpan.class);
        	for(ImageSpan imageSpan:imageSpans)
        	{
        		if(mSpannableStringBuilder.getSpanStart(imageSpan) != index) {
        			return isEmoticonOnly;
        		}
        		
        		index = mSpannableStringBuilder.getSpanEnd(imageSpan);
            }
        	
        	if(index == mSpannableStringBuilder.length()) {
        		isEmoticonOnly = true;
        	}
        }
        
        return isEmoticonOnly;
    }
    
    public String getOriginalMessage() {
    	return mOriginalMessage;
    }
    
    /**
     * Returns the list itself, so changes made by callers show up in this message.
     */
    public final ArrayList<MessageElement> getElementList() {
    	return mElementList;
    }

    public IM.MetaData getMetaData() {
        return mMetaData;
    }


}
