/*
 * Backs a searchable list that matches against the session's buddy list and the device's phone
 * contacts. The constructor starts a background load of phone contacts and keeps the result for
 * later searches. Each filter pass takes the buddy list's matches as a BuddyListProxy, adds phone
 * contacts whose normalized number contains the typed text, and hands the proxy to publishResults,
 * which swaps it in as the adapter's data. getCount, getItem and getView all read that one
 * filtered list, which stays null, showing no rows, until a non-empty search runs.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.contact.ContactAccessor;
import com.garrobex.mobile.aim.contact.ContactInfo;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.BuddyListManager.BuddyViewHolder;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class FilteredUserListAdapter extends BaseAdapter implements Filterable
{
   private BuddyListManager mBuddyListManager;
   private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
   /**
    * Filled on the UI thread when the background contact load completes; until then, searches
    * match buddies only.
    */
   private ArrayList<ContactInfo> mContactInfoList;
   private Context mContext;
   private CustomizedFilter mFilter;
   /**
    * Current result set. It is null before the first search and after an empty one, and the list
    * then reports zero rows.
    */
   private BuddyListProxy mFilteredBuddyList;

   public FilteredUserListAdapter(Context context)
   {
      mContext = context;
      mBuddyListManager = Globals.getSession().getBuddyListManager();

      if (mContactAccessor != null) {
         Uri contactUri = mContactAccessor.getContactUri();
         // Contacts are read off the main thread through the content resolver; only the first Uri
         // passed to execute is used.
         AsyncTask<Uri, Void, ArrayList<ContactInfo>> task = new AsyncTask<Uri, Void, ArrayList<ContactInfo>>() {
            protected ArrayList<ContactInfo> doInBackground(Uri... uris)
            {
               return mContactAccessor.loadContact(mContext.getContentResolver(), uris[0]);
            }

            protected void onPostExecute(ArrayList<ContactInfo> result)
            {
               mContactInfoList = result;
            }

         };
         task.execute(contactUri);
      }

   }

   @Override
   public Filter getFilter()
   {
      // Created on first request and then reused, so every caller shares one filter.
      if (mFilter == null) {
         mFilter = new CustomizedFilter(this);
      }
      return mFilter;
   }

   @Override
   public int getCount()
   {
      return mFilteredBuddyList != null ? mFilteredBuddyList.getUserCount() : 0;
   }

   @Override
   public Object getItem(int position)
   {
      if (mFilteredBuddyList != null) {
         HashMap<String, UserProxy> buddies = mFilteredBuddyList.getUserMap();
         if (buddies != null) {
            Collection<UserProxy> collection = buddies.values();
            if (collection != null) {
               // Positions index into the values of the result's HashMap, so row order is that
               // map's iteration order. The array is rebuilt on every call, and a position past
               // the end returns null.
               Object[] objArray = collection.toArray();
               if (objArray != null && position < objArray.length) {
                  Object o = objArray[position];
                  if (o != null && o instanceof UserProxy) {
                     return o;
                  }
               }
            }
         }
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
         view = LayoutInflater.from(mContext).inflate(R.layout.buddylistbuddy,
                                                      null);
         // A new row gets its holder from BuddyListAdapter; a recycled row carries its holder in
         // the view tag set below.
         holder = BuddyListAdapter.createViewHolder(view, mContext);
      }
      else {
         holder = (BuddyViewHolder) view.getTag();
      }

      holder.mBuddy = (UserProxy) getItem(position);

      if (holder.mBuddy != null) {
         setupBuddyView(holder);
      }

      view.setTag(holder);
      return view;
   }

   private void setupBuddyView(BuddyViewHolder holder)
   {
      if (holder != null) {
         UserProxy buddy = holder.mBuddy;
         if (buddy != null) {
            User user = buddy.getUser();
            if (user != null) {
               holder.mName.setTextColor(0xFF000000);
               holder.mName.setText(user.getLabel());
               String tempMessage = buddy.getStatusMessage();
               if (!StringUtil.isNullOrEmpty(tempMessage)) {
                  holder.mStatus.setText(tempMessage);
                  holder.mStatus.setVisibility(View.VISIBLE);
               }
               else {
                  holder.mStatus.setVisibility(View.GONE);
               }

               // The placeholder is set first so a recycled row does not keep the previous buddy's
               // picture; when the user has an icon URL, that image is then loaded over the
               // placeholder.
               holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes,
                                                                                                   R.drawable.placeholderbuddy),
                                                                                   true));
               holder.mIconUrl = user.getBuddyIconURL();
               if (!StringUtil.isNullOrEmpty(holder.mIconUrl)) {
                  AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl,
                                                               holder.mIcon,
                                                               R.drawable.placeholderbuddy);
               }
            }
         }
      }
   }

   /**
    *
    * Helper function to convert the phone number to the format the will allow a phone contact to be grouped with other buddies.
    */
   private String formatPhoneNumberHelper(String phoneNumberStr)
   {
      if (!StringUtil.isNullOrEmpty(phoneNumberStr)) {
         // Keypad letters become digits and only the dialable part is kept, then three shapes are
         // normalized: '+1' plus ten digits is returned as is, eleven digits starting with 1 get a
         // '+', and ten digits get '+1'. For example, '(555) 123-4567' becomes '5551234567' and
         // then '+15551234567'. Any other length gives null, and the caller then skips that
         // contact.
         String s = PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumberStr);
         s = PhoneNumberUtils.extractNetworkPortion(s);

         // return the phone number as +1 followed by ten digits
         if (s != null && s.length() == 12 && s.charAt(0) == '+' && s.charAt(1) == '1') {
            return s;
         }
         else if (s != null && s.length() == 11 && s.charAt(0) == '1') {
            return "+" + s;
         }
         else if (s != null && s.length() == 10) {
            return "+1" + s;
         }
      }
      return null;
   }

   private final class CustomizedFilter extends Filter
   {
      /**
       * Kept only to send the change notification; the result list itself is written into the
       * outer adapter's field.
       */
      private BaseAdapter mAdapter;

      public CustomizedFilter(BaseAdapter adapter)
      {
         super();
         mAdapter = adapter;
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint)
      {
         // Filter calls this on a worker thread. The result list is returned in results.values, and
         // publishResults stores it in the adapter field on the UI thread and notifies observers.
         FilterResults results = new FilterResults();
         String filter = null;
         BuddyListProxy filteredList = null;

         if (constraint != null) {
            // Surrounding spaces are trimmed, so a constraint made only of spaces counts as empty
            // and clears the results.
            filter = constraint.toString().trim();
         }

         if (!StringUtil.isNullOrEmpty(filter)) {
            // Starts from the buddy list's own matches; phone contacts are then added into this
            // same proxy.
            filteredList = mBuddyListManager.getBuddyList()
                                                  .getFilteredList(filter, true);
            if (mContactInfoList != null) {
               int size = mContactInfoList.size();
               for (int i = 0; i < size; ++i) {
                  ContactInfo contactInfo = mContactInfoList.get(i);

                  if (contactInfo != null) {
                     String phoneNumber = formatPhoneNumberHelper(contactInfo.getPhoneNumber());
                     // phone contact that match the filter should be added to
                     // the filtered list with id as their phone number
                     if (!StringUtil.isNullOrEmpty(phoneNumber)) {
                        // A plain substring test on the normalized number, so typing '555' finds
                        // '+15551234567', while letters typed in the filter never match a number.
                        if (phoneNumber.indexOf(filter) != -1) {
                           User phoneBuddy = new User(phoneNumber, null);
                           UserProxy phoneBuddyProxy = new UserProxy(phoneBuddy);
                           // updateBuddy puts the wrapped contact into the filtered proxy, so
                           // phone matches and buddy matches are counted and shown together.
                           filteredList.updateBuddy(phoneBuddyProxy);
                        }
                     }
                  }
               }

            }

         }
         else {
            filteredList = null;
         }

         results.values = filteredList;
         // The count mirrors the proxy's user count and is zero when the search was empty.
         results.count = filteredList != null ? filteredList.getUserCount()
                                             : 0;
         return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results)
      {
         // Runs on the UI thread, so the new list is in place before the change notification makes
         // the list ask for rows.
         mFilteredBuddyList = (BuddyListProxy) results.values;
         mAdapter.notifyDataSetChanged();
      }

      @Override
      public CharSequence convertResultToString(Object resultValue)
      {
         // When a row is picked, the text put back into the input is that user's AIM id; anything
         // other than a UserProxy converts to null.
         return resultValue != null && resultValue instanceof UserProxy ? ((UserProxy) resultValue).getAimId()
                                                                       : null;
      }
   }
}
