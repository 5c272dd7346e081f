/*
 * Builds the rows of the blocked-user list from the buddy list manager's blocked map and binds
 * each row's label, id and icon. The constructor and refreshList both rebuild the list through
 * getBuddyList, which then notifies observers, while removeUser drops a single entry without a
 * rebuild. getView reuses row views through a ViewHolder kept in each view's tag.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class BlockedListAdapter extends BaseAdapter {

  public static final class ViewHolder {
    UserProxy mBuddy;
    TextView mDisplayName;
    TextView mName;
    ImageView mIcon;
    String mIconUrl;
  }

  Context mContext;
  private LayoutInflater mInflater;
  /**
   * This stays false, so the list is told that some rows may be disabled.
   */
  private boolean mAllItemsEnabled;
  List<UserProxy> mBlockedBuddyList; // data to display
  private BuddyListManager mBuddyListManager;

  public BlockedListAdapter(Context context) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mAllItemsEnabled = false;
    mBuddyListManager = Globals.getSession().getBuddyListManager();
    mBlockedBuddyList = new ArrayList<UserProxy>();
    getBuddyList();
  }
  
  /**
   * Clears the list before refilling it, so repeated calls don't add duplicates; with no manager,
   * the list stays as it was. Rows follow HashMap iteration order and are not sorted.
   */
  public void getBuddyList() {
    // Take the blocked Buddies Hash and put them all into an array
    if (mBuddyListManager != null){
      mBlockedBuddyList.clear();
      HashMap<String, Integer> blockedBuddies = mBuddyListManager.getBlockedBuddiesList();
      Set<String> keys = blockedBuddies.keySet();
      Iterator<String> itr = keys.iterator();
    
      // only keep entries with a positive value
      
      while(itr.hasNext()){ 
        String aimId = itr.next(); 
        // An id mapped to null, zero or a negative number is skipped; for example, {a=1, b=0}
        // yields a row for a only.
        if(blockedBuddies.get(aimId)!=null && blockedBuddies.get(aimId)>0){ 
          UserProxy up = mBuddyListManager.getUser(aimId);
          if(up == null){
            // An id the manager can't resolve still gets a row, built from the id alone.
            up = new UserProxy(aimId);
          }
          if(up!=null){
            mBlockedBuddyList.add(up); 
          }
        }
      }
      notifyDataSetChanged();
    }
  }

  public void refreshList() {
    getBuddyList();
  }

  public static ViewHolder createViewHolder(View view) {
    final ViewHolder holder = new ViewHolder();
    holder.mIcon = (ImageView) view.findViewById(R.id.buddy_icon);
    holder.mDisplayName = (TextView) view.findViewById(R.id.display_name);
    holder.mName = (TextView) view.findViewById(R.id.buddy_name);
    return holder;
  }

  /**
   * The placeholder is set first so that a recycled row never shows the previous user's icon; the
   * URL load then replaces it when the user has a non-empty icon URL.
   */
  private void setupView(ViewHolder holder) {
    final Bitmap iconFromRes = BitmapFactory.decodeResource(Globals.sRes, R.drawable.placeholderbuddy);
    holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(iconFromRes, true));
    if (holder.mBuddy != null && holder.mBuddy.getUser() != null){
      holder.mIconUrl = holder.mBuddy.getUser().getBuddyIconURL();
      
      if (!StringUtil.isNullOrEmpty(holder.mIconUrl)) {
        AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl, holder.mIcon, R.drawable.placeholderbuddy);
      }
    }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return mAllItemsEnabled;
  }

  public void removeUser(UserProxy user) {
    if (mBlockedBuddyList != null && mBlockedBuddyList.size()>0){
      Iterator<UserProxy> itr = mBlockedBuddyList.iterator();
      while(itr.hasNext()){ 
        UserProxy currentGuest = itr.next(); 
        // Ids match ignoring case, and only the first match is removed; leaving the loop right
        // after the removal keeps the iterator from advancing over a changed list, which would
        // throw ConcurrentModificationException.
        if (user.getAimId().equalsIgnoreCase(currentGuest.getAimId())){
          mBlockedBuddyList.remove(currentGuest);
          break;
        }
      }
      // Observers are notified even when no entry matched.
      notifyDataSetChanged();
    }
  }
  
  @Override
  public int getCount() {
    int count = 0;
    if (mBlockedBuddyList != null) {
      count = mBlockedBuddyList.size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    Object item = null;
    // An out-of-range position gives null, which getView and the click handler both treat as no
    // item.
    if (mBlockedBuddyList != null && position >= 0 && position < mBlockedBuddyList.size()) {
      item = mBlockedBuddyList.get(position);
    }
    return item;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever the list is rebuilt or an entry is removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // A ViewHolder keeps references to children views to avoid unneccessary
    // calls
    // to findViewById() on each row.
    ViewHolder holder;

    // When convertView is not null, we can reuse it directly, there is no need
    // to re-inflate it. We only inflate a new View when the convertView
    // supplied by ListView is null.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.buddy_block_list, null);

      // Creates a ViewHolder and store references to the children views
      // we want to bind data to.
      holder = BlockedListAdapter.createViewHolder(convertView);

      // Bind the data efficiently with the holder.
      convertView.setTag(holder);
    } else {
      // Get the ViewHolder back to get fast access to the TextViews.
      holder = (ViewHolder) convertView.getTag();
    }

    UserProxy user = (UserProxy) getItem(position);
    if (user != null) {
      holder.mBuddy = user;
      String buddyName = user.getLabel();

      // The name view gets the label and the display-name view gets the id.
      holder.mName.setText(buddyName);
      holder.mDisplayName.setText((user.getAimId()));

      setupView(holder);

    }
    convertView.setTag(holder);

    return convertView;
  }
}
