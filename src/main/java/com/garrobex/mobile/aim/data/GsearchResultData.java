/*
 * Wraps one search-result JSON object and reads its size, URL and thumbnail URL as strings. Many
 * key names are declared as constants, but the constructor reads only width, height, url and
 * tbUrl.
 */
package com.garrobex.mobile.aim.data;

import org.json.JSONObject;

public class GsearchResultData {
    private String mURL;
    private String mTbUrl;
    private String mWidth;
    private String mHeight;
    
    public static final String G_SEARCH_RESULTS_CLASS = "GsearchResultClass";
    public static final String UNESCAPED_URL = "unescapedUrl";
    public static final String URL = "url";
    public static final String VISIBLE_URL = "visibleUrl";
    public static final String ORIGINAL_CONTEXT_URL = "originalContextUrl";
    public static final String TITLE = "title";
    public static final String TITLE_NO_FORMATTING = "titleNoFormatting";
    public static final String CONTENT = "content";
    public static final String CONTENT_NO_FORMATTING = "contentNoFormatting";
    public static final String TB_URL = "tbUrl";
    public static final String TB_WIDTH = "tbWidth";
    public static final String TB_HEIGHT = "tbHeight";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String IMAGE_ID = "imageId";
    
    /**
     * A null object leaves all four fields null, while a present object with missing keys gives
     * empty strings from optString, so callers may see either. Sizes stay as text, e.g. "640".
     */
    public GsearchResultData(JSONObject resultData){
    	if(resultData!=null){
    		mWidth=resultData.optString(WIDTH);
    		mHeight=resultData.optString(HEIGHT);
    		mURL=resultData.optString(URL);
    		mTbUrl=resultData.optString(TB_URL);
    	}
    }
    
    public String getTbUrl(){
    	return mTbUrl;
    }
    
    public String getUrl(){
    	return mURL;
    }
    
    public String getWidth(){
    	return mWidth;
    }
    
    public String getHeight(){
    	return mHeight;
    }
}
