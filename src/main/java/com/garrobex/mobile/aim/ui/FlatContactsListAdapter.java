/*
 * Supplies list rows for the contacts group of the session's buddy list, optionally narrowed by a
 * name filter. setFilter switches mFilteredBuddyList between the full list and a filtered copy and
 * refreshes the view. getCount, getItem and getBuddy all read the contacts group of whichever list
 * is current. getView reuses row views, resets their optional labels, fills them through
 * setupBuddyView and applies the font size setting. A row's icon opens either a buddy details
 * screen or a group screen, depending on the entry.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.BuddyListManager.BuddyViewHolder;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.GroupProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

/**
 * This class is a base adapter for the contacts list. It is setup in such way to allow for filtering. The filter word is a part of the name of a contact.
 */
public class FlatContactsListAdapter extends BaseAdapter
{
   private BuddyListManager mBuddyListManager;
   private BuddyListProxy mFilteredBuddyList;
   private LayoutInflater mInflater;
   /**
    * Last scroll state reported through setScrollState; it is handed to loadBuddyIcon for every
    * row that gets bound.
    */
   private int mScrollState;
   private Context mContext;

   public FlatContactsListAdapter(Context context)
   {
      super();

      mFilteredBuddyList = null;

      mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
      mContext = context;
      mInflater = LayoutInflater.from(context);

      // The manager must be set before setFilter runs, because setFilter does nothing when the
      // manager is null. The empty filter makes the full buddy list current.
      mBuddyListManager = Globals.getSession().getBuddyListManager();
      // default to no filter
      setFilter("");
   }

   /**
    * The new value affects only rows bound after this call.
    */
   public void setScrollState(int scrollState)
   {
      mScrollState = scrollState;
   }

   private void setupBuddyView(BuddyViewHolder holder)
   {
      // IMServ entries are drawn as groups: their state icon is made INVISIBLE, which keeps its
      // space in the row, and they get the group placeholder. All other entries show a presence
      // icon and either the SMS image or the buddy placeholder.
      if (!holder.mBuddy.isIMServ()) {
         // buddy not group
         holder.mState.setBackgroundResource(holder.mBuddy.getPresenceIconSmall(false));
         holder.mState.setVisibility(View.VISIBLE);

         if (holder.mBuddy.isSMS()) {
            holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes,
                                                                                        R.drawable.sms_regular),
                                                                                        true));
         }
         else {
            holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
         }
         holder.mIcon.setBackgroundResource(android.R.color.transparent);
      }
      else {

         // group
         holder.mState.setBackgroundResource(R.drawable.status_offline);
         holder.mState.setVisibility(View.INVISIBLE);

         holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderGroupIcon());

         holder.mIcon.setBackgroundResource(android.R.color.transparent);

      }
      // The placeholder set above stays until loadBuddyIcon replaces it; the current scroll state
      // is passed along with the holder.
      mBuddyListManager.loadBuddyIcon(holder, mScrollState);

      holder.mName.setText(holder.mBuddy.getUser().getLabel());
      if (holder.mBuddy != null && holder.mStatus != null
            && holder.mServiceName != null) {

         // Kinds are checked in this order, so an entry that is IMServ and also another kind is
         // labeled as a group. An entry that matches none of them keeps the label hidden, because
         // getView hid it before binding.
         if (holder.mBuddy.isIMServ()) // group
         {
            holder.mServiceName.setText(R.string.service_name_picnic);
            holder.mServiceName.setVisibility(View.VISIBLE);
         }
         else if (holder.mBuddy.isSMS()) // sms
         {
            holder.mServiceName.setText(R.string.service_name_sms);
            holder.mServiceName.setVisibility(View.VISIBLE);
         }
         else if (holder.mBuddy.isAIM()) {
            holder.mServiceName.setText(R.string.service_name_aim);
            holder.mServiceName.setVisibility(View.VISIBLE);
         }
         else if (holder.mBuddy.isFacebook())
         {
            holder.mServiceName.setText(R.string.service_name_facebook);
            holder.mServiceName.setVisibility(View.VISIBLE);
         }
         else if (holder.mBuddy.isGoogle())
         {
            holder.mServiceName.setText(R.string.service_name_google);
            holder.mServiceName.setVisibility(View.VISIBLE);
         }

         // Groups never show a status line, and an empty message also leaves the line hidden by
         // getView's reset.
         if (!holder.mBuddy.isIMServ()) {
            String tempMessage = holder.mBuddy.getStatusMessage();
            if (!StringUtil.isNullOrEmpty(tempMessage)) {
               holder.mStatus.setText(tempMessage);
               holder.mStatus.setVisibility(View.VISIBLE);
            }

         }
      }
   }

   /**
    * Update the filtered buddy list with new string
    *
    * @param newFilter the filter text; empty shows the whole list
    */
   public void setFilter(String newFilter)
   {

      // With no manager, nothing changes and no refresh is sent. A non-empty filter over a missing
      // buddy list keeps the previous result but still refreshes.
      if (mBuddyListManager != null) {
         if (StringUtil.isNullOrEmpty(newFilter)) {
            mFilteredBuddyList = mBuddyListManager.getBuddyList();
         }
         else {
            if (mBuddyListManager.getBuddyList() != null) {
               mFilteredBuddyList = mBuddyListManager.getBuddyList()
                                                     .getFilteredContactsList(newFilter, false);
            }
         }
         notifyDataSetChanged();
      }
   }

   /**
    * create the ViewHolder during inflation.
    */
   public static BuddyViewHolder createViewHoler(View view, Context context)
   {
      // The holder is stored as the icon's tag so the click listener reads the row's buddy at
      // click time rather than at inflation; getView sets the row view's own tag.
      BuddyViewHolder holder = new BuddyViewHolder();
      holder.mContext = context;
      holder.mRow = (ViewGroup) view.findViewById(R.id.buddylist_buddyrow);
      holder.mIcon = (ImageView) view.findViewById(R.id.buddy_icon);
      holder.mState = (ImageView) view.findViewById(R.id.buddy_state);
      holder.mName = (TextView) view.findViewById(R.id.buddy_name);
      holder.mName.setTextColor(0xFF000000);
      holder.mStatus = (TextView) view.findViewById(R.id.buddy_status);
      holder.mServiceName = (TextView) view.findViewById(R.id.service_name);
      holder.mIcon.setTag(holder);
      holder.mIcon.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            BuddyViewHolder viewHolder = (BuddyViewHolder) v.getTag();
            if (viewHolder != null) {
               UserProxy user = viewHolder.mBuddy;

               if (user != null && user != null
                     && !StringUtil.isNullOrEmpty(user.getUniqueId())) {

                  // Ordinary contacts open BuddyDetailsActivity keyed by unique id. IMServ groups
                  // open GuestActivity with the group id, label and the holder's icon URL, and a
                  // pageview is recorded before the screen starts.
                  if (!user.isIMServ()) {
                     Intent buddyDetailsIntent = new Intent(viewHolder.mContext,
                                                            BuddyDetailsActivity.class);
                     buddyDetailsIntent.putExtra("buddyDetailsActivityUniqueId",
                                                 user.getUniqueId());
                     buddyDetailsIntent.putExtra("buddyDetailsActivityCallingActivity",
                                                 "friendstab.class");
                     viewHolder.mContext.startActivity(buddyDetailsIntent);

                  }
                  else {
                     String mImServID = user.getImServID();
                     Intent guestIntent = new Intent(viewHolder.mContext,
                                                     GuestActivity.class);
                     guestIntent.putExtra("aol.client.aim.conversation.buddys",
                                          mImServID);
                     guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME",
                                          user.getLabel());
                     guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL",
                                          viewHolder.mIconUrl);

                     MetricsApplication.pageview("Group Settings View (PV)");

                     viewHolder.mContext.startActivity(guestIntent);

                  }

               }
            }

         }
      });

      return holder;
   }

   /**
    * Get the number of contacts in the filtered list.
    */
   @Override
   public int getCount()
   {
      // Only the contacts group is counted, so entries outside it never appear here; no list or no
      // group gives zero rows.
      if (mFilteredBuddyList != null) {
         GroupProxy contactsGroup = mFilteredBuddyList.getContactsGroup();
         if (contactsGroup != null)
            return contactsGroup.getUserCount();
      }
      return 0;
   }

   @Override
   public Object getItem(int position)
   {
      if (mFilteredBuddyList != null) {
         GroupProxy contactsGroup = mFilteredBuddyList.getContactsGroup();
         if (contactsGroup != null)
            return contactsGroup.getUserAt(position);
      }

      return null;
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View view = convertView;
      BuddyViewHolder holder;

      if (view == null) {
         view = mInflater.inflate(R.layout.buddylistbuddy, null);

         holder = createViewHoler(view, mContext);
      }
      else {
         holder = (BuddyViewHolder) view.getTag();
      }

      // A recycled row may still show the previous entry's status and service labels. They are
      // hidden here, and setupBuddyView shows only the ones that apply.
      holder.mStatus.setVisibility(View.GONE);
      holder.mServiceName.setVisibility(View.GONE);

      holder.mBuddy = getBuddy(position);

      if (holder.mBuddy != null) {
         setupBuddyView(holder);
      }
      // Sizes are reapplied on every bind: 20, 18 and 15 sp with larger fonts on, otherwise 18, 15
      // and 11 sp, for name, status and service label.
      holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                               Globals.sUseLargerFont ? 20 : 18);
      holder.mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                 Globals.sUseLargerFont ? 18 : 15);
      holder.mServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                      Globals.sUseLargerFont ? 15 : 11);

      view.setTag(holder);
      return view;
   }

   /**
    * Get the contact at the given position of the filtered list.
    *
    * @param position
    * @return the contact, or null if there is none
    */
   public UserProxy getBuddy(int position)
   {
      // Same lookup as getItem but typed as UserProxy. What happens at an out-of-range position is
      // decided by GroupProxy.getUserAt.
      if (mFilteredBuddyList != null) {
         GroupProxy contactsGroup = mFilteredBuddyList.getContactsGroup();
         if (contactsGroup != null)
            return contactsGroup.getUserAt(position);
      }
      return null;
   }

}
