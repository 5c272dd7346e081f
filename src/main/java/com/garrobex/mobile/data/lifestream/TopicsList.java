package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This class maintains the list of last topics
 */
public class TopicsList {
	
	/**
	 * Stays null until a non-empty array is parsed or addItem first runs. Readers must handle
	 * null.
	 */
	private List<String> mRecents;
	
	/**
	 * Show in alphabetical order
	 */
	public final static int ORDER_ALPHABETICALY = 0;
	
	/**
	 * Show recent items first
	 */
	public final static int ORDER_RECENT = 1;
	
	private int mOrder = ORDER_ALPHABETICALY;
	
	public TopicsList(String str) { 
		// Order 0 is ORDER_ALPHABETICALY.
		this(0, str);
	}

	public TopicsList(int order, String str) { 
		mOrder = order;
		
		if (!StringUtil.isNullOrEmpty(str)) {
			// A string that will not parse is silently ignored, which leaves the list null.
			try {
				JSONArray array = new JSONArray(str);
				int len = array.length();
				// An empty array also leaves the list null, so toJSONString then returns null
				// rather than "[]".
				if (len > 0) {
					mRecents = new ArrayList<String>(len);
					for (int i=0; i < array.length(); i++) {
						// Entries keep the array's order. They are not sorted, even in
						// alphabetical mode.
						String topic = array.optString(i);
						mRecents.add(topic);
					}
				}
			}
			catch (Exception e){
				
			}
		}
	}
	
	/**
	 * Add new topic. If it already exists it is moved: to the top in
	 * recent order, to its alphabetical place otherwise
	 * @param id - topic to add
	 */
	public void addItem(String id) {
		if (id != null) {
			checkListCreated();
			// Removing first keeps each topic at most once. The match is case-sensitive, although
			// the ordering below ignores case.
			removeItem(id);
			
			// Any order value other than ORDER_RECENT inserts alphabetically.
			if (mOrder == ORDER_RECENT) 
				mRecents.add(0, id);
			else {
				//insert alphabetically
				int i = 0;
				// Inserts before the first entry that sorts after id, so adding "b" to [a, c]
				// gives [a, b, c].
				for (i=0; i < mRecents.size(); i++)
					if (id.compareToIgnoreCase(mRecents.get(i)) < 0)
						break;
				mRecents.add(i, id);
			}
		}		
	}
	
	/**
	 * Remove topic from this list (if exist here)
	 * @param id Topic to remove 
	 */
	public void removeItem(String id) {
		if (id != null && mRecents != null)
			mRecents.remove(id);
	}
	
	/**
	 * Remove all items from the list
	 */
	public void clear(){
		if (mRecents != null)
			mRecents.clear();
	}
	
	/**
	 * Get all items from this list
	 * @return All items from this list (or null if the list was never created)
	 */
	public List<String> getAll(){
		// Returns the live list, so changes made by the caller affect this object.
		return mRecents;
	}

	/**
	 * Check if topic exists in this list
	 * @param id Topic to check
	 * @return true if topic exists or false otherwise
	 */
	public boolean exists(String id){
		boolean res = false;
		if (mRecents != null && id != null)
			res = mRecents.contains(id);
		
		return res;
	}
	
	/**
	 * Save internal list to corresponding JSONArray
	 * @return Json array with current items
	 */
	public String toJSONString(){
		String res = null;
		// Gives null if the list was never created. An emptied list gives "[]".
		if (mRecents != null) {
			// List<String> => JSONArray => String
			JSONArray arr = new JSONArray(mRecents);			
			res = arr.toString();	
		}
		
		return res;
	}
	

	private void checkListCreated(){
		if (mRecents == null)
			mRecents = new ArrayList<String>();
	}

}
