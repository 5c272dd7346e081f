/*
 * Backs the contact list of ChatSetupActivity with a flat List of User rows. getView binds each
 * row through a ContactViewHolder kept in the row's tag, and shows a one-letter header above a row
 * whenever isNewCategory finds that its label starts a new letter compared with the row before, so
 * headers group labels only as far as the list's own order does. Tapping the icon opens a details
 * screen for that user, and tapping the row container hands the User stored in the container's tag
 * to the activity's onUserSelected. updateAdapterList swaps the backing list reference.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

public class ContactListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * Held as given; null counts as an empty list in getCount and getItem.
	 */
	List<User> mContactArrayList;
	/**
	 * Activity handed to each new holder, which uses it to start screens.
	 */
	ChatSetupActivity mActivity;

	/**********************************************************************************************************************************************/
	public static final class ContactViewHolder
	{
		/**
		 * User currently bound to the row; the icon click listener reads it at click time.
		 */
		User mBuddy;
		ChatSetupActivity mActivity;
		/**
		 * Icon URL saved by setupContactView and passed on when an IM-service entry's icon is
		 * tapped.
		 */
		String mBuddyIconUrl;
		TextView mHeader;
		RelativeLayout mHeaderContainer;
		RelativeLayout mContactContainer;
		TextView mDisplayName;
		TextView mAimId;
		ImageView mBuddyIcon;
		ImageView mState;
		TextView mServiceName;
	}

	/**********************************************************************************************************************************************/
	public static ContactViewHolder createViewHolder(View view, ChatSetupActivity activity)
	{
		ContactViewHolder holder = new ContactViewHolder();
		holder.mHeaderContainer = (RelativeLayout) view.findViewById(R.id.separatorContainer);
		holder.mHeader = (TextView) view.findViewById(R.id.contact_category_header);
		holder.mHeader.setTypeface(Globals.sAdelleSans_SemiBold);
		holder.mDisplayName = (TextView) view.findViewById(R.id.display_name);
		holder.mAimId = (TextView) view.findViewById(R.id.screen_name);
		holder.mServiceName = (TextView) view.findViewById(R.id.service_name);
		holder.mBuddyIcon = (ImageView) view.findViewById(R.id.buddy_icon);
		holder.mState = (ImageView) view.findViewById(R.id.buddy_presence_state);
		holder.mContactContainer = (RelativeLayout) view.findViewById(R.id.contact_container);
		holder.mActivity = activity;
		
		// The icon's tag is the holder, while the container's tag is the User set in getView; each
		// listener reads its own view's tag.
		holder.mBuddyIcon.setTag(holder);
		
		holder.mBuddyIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContactViewHolder holder = (ContactViewHolder) v.getTag();
				
				if (holder != null) {
					User buddyToDisplay = holder.mBuddy;
					
					// We must have a buddy with a unique id
					if ((buddyToDisplay != null) && (buddyToDisplay != null) && (!StringUtil.isNullOrEmpty(buddyToDisplay.getUniqueId()))) {
						
						// If user is a non-IM user
						if (!buddyToDisplay.isIMServ()) {
							
							// Instantiate page to display buddy details.
							Intent displayBuddyDetailsPageIntent = new Intent(holder.mActivity, BuddyDetailsActivity.class);
							// Non-IM users with a non-empty unique id open BuddyDetailsActivity
							// keyed by that id, with a fixed string naming the caller.
							displayBuddyDetailsPageIntent.putExtra("buddyDetailsActivityUniqueId", buddyToDisplay.getUniqueId());
							displayBuddyDetailsPageIntent.putExtra("buddyDetailsActivityCallingActivity", "guestactivity.class");
							holder.mActivity.startActivity(displayBuddyDetailsPageIntent);
						} else {
							
							// User is an IM user so display group chat details page
							String groupName = buddyToDisplay.getImServID();

							// Instantiate page to display group chat details
							Intent displayGroupChatDetailsPage = new Intent(holder.mActivity, GuestActivity.class);
							// IM-service entries open GuestActivity with the IM service id, the
							// label and the saved icon URL, and a page view is logged first.
							displayGroupChatDetailsPage.putExtra("aol.client.aim.conversation.buddys", groupName);
							displayGroupChatDetailsPage.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME", buddyToDisplay.getLabel());
							displayGroupChatDetailsPage.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL", holder.mBuddyIconUrl);
            	MetricsApplication.pageview("Group Settings View (PV)");
							holder.mActivity.startActivity(displayGroupChatDetailsPage);
						}
					}
				}
			}
		});
		
		holder.mContactContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is the User set in getView, or null for a row without a user, in which
				// case the tap does nothing.
				User user = (User)v.getTag();
				if (user != null) {
					// The row was inflated by an inflater made from the activity, so its context
					// is that ChatSetupActivity.
					ChatSetupActivity activity = (ChatSetupActivity)v.getContext();
					if (activity != null) {
						activity.onUserSelected(user);
					}
				}
			}
		});
		
		return holder;
	}

	/**********************************************************************************************************************************************/
	// Off line, Away, Offline, Idle, Mobile, Available(Online)
	private int getPresenceIconSmall(User user)
	{
		// Matches exact lower-case state strings: away and occupied give the away icon, mobile the
		// mobile icon, idle and online the available icon, invisible and offline the offline icon.
		// Blocked users and any other state fall through to this offline default.
		int presenceIconState = R.drawable.status_offline; // Default

		if (user.isBlocked()) {
			// User is blocked so show as offline
			presenceIconState = R.drawable.status_offline;
		} else {
			// User is not blocked so check their current state
			String aimState = user.getState();
			if (aimState.equals("away"))
				return R.drawable.status_away;
			else if (aimState.equals("occupied"))
				return R.drawable.status_away;
			else if (aimState.equals("mobile"))
				return R.drawable.status_mobile;
			else if (aimState.equals("idle"))
				return R.drawable.status_available;
			else if (aimState.equals("invisible"))
				return R.drawable.status_offline;
			else if (aimState.equals("offline"))
				return R.drawable.status_offline;
			else if (aimState.equals("online"))
				return R.drawable.status_available;
		}

		return presenceIconState;
	}

	/**********************************************************************************************************************************************/
	private void setupContactView(ContactViewHolder viewHolder)
	{
		if (viewHolder.mBuddy != null) 
		{
			// -------------------------------------
			// Set presence icon if not an IM service
			// -------------------------------------
			if (!viewHolder.mBuddy.isIMServ()) 
			{
				// Only non-IM users show presence; IM-service entries keep the state view's space
				// but hide it.
				viewHolder.mState.setBackgroundResource(getPresenceIconSmall(viewHolder.mBuddy));
				viewHolder.mState.setVisibility(View.VISIBLE);
			} 
			else 
			{
				viewHolder.mState.setVisibility(View.INVISIBLE); // Hide the presence
			}

			// -------------------------------------
			// Remember the icon URL
			// -------------------------------------			
			viewHolder.mBuddyIconUrl = viewHolder.mBuddy.getBuddyIconURL();
			
			// ----------------------
			// Populate display name 
			// ----------------------
			viewHolder.mDisplayName.setText(viewHolder.mBuddy.getLabel());

			// -------------------------------------------------
			// Populate identifier -- either SN or IESN label
			// -------------------------------------------------
			// Hide the ID field for FB users because it's redundant.
			if(viewHolder.mBuddy.isFacebook())
			{
				// Users for which isFacebook is true never show the id line.
				viewHolder.mAimId.setVisibility(View.GONE);
			} 
			else
			{
				// If display name equals ID then no need to show both
				if (viewHolder.mBuddy.getLabel().equals(viewHolder.mBuddy.getAimId()) )
				{
					// The id is hidden when it equals the label exactly, case included.
					viewHolder.mAimId.setVisibility(View.GONE);
				} 
				else if(viewHolder.mBuddy.isGoogle() && viewHolder.mBuddy.getAimId().endsWith(".gchat"))
				{
					// For isGoogle users whose id ends in .gchat, the id is shown cut at the first
					// .gchat: buddy.gchat becomes buddy.
					String saIesn = viewHolder.mBuddy.getAimId();
					viewHolder.mAimId.setText(saIesn.substring(0, saIesn.indexOf(".gchat")));
					viewHolder.mAimId.setVisibility(View.VISIBLE);
				} 
				else
				{
					viewHolder.mAimId.setText(viewHolder.mBuddy.getAimId());
					viewHolder.mAimId.setVisibility(View.VISIBLE);
				}
			}
			
			// Set the description name (same as name)
			viewHolder.mBuddyIcon.setContentDescription(viewHolder.mDisplayName.getText());;

				// With a URL, the icon is loaded from it using a placeholder chosen in this order:
				// the group drawable for IM-service entries, the SMS drawable for SMS users, the
				// buddy placeholder for everyone else. Without a URL, the matching shared default
				// bitmap from Globals is set in the same order.
				if (!StringUtil.isNullOrEmpty(viewHolder.mBuddyIconUrl)) 
				{
					// Load icon from the Web
					int placeholderIcon = viewHolder.mBuddy.isIMServ() ? R.drawable.group_regular: viewHolder.mBuddy.isSMS() ? R.drawable.sms_regular : R.drawable.placeholderbuddy;
					AIMUtils.loadUrlIntoImageViewWithPlaceholder(viewHolder.mBuddyIconUrl, viewHolder.mBuddyIcon, placeholderIcon);
				} 
				else 
				{
					// Use default icon
					if (viewHolder.mBuddy.isIMServ()) 
					{
						viewHolder.mBuddyIcon.setImageBitmap(Globals.sDefaultGroupIcon);
					} 
					else if (viewHolder.mBuddy.isSMS() ) 
					{
						viewHolder.mBuddyIcon.setImageBitmap(Globals.sDefaultSmsIcon);
					}
					else 
					{
						viewHolder.mBuddyIcon.setImageBitmap(Globals.sDefaultBuddyIcon);
					}
				}

				// Show the name of the contact's service
				if (viewHolder.mBuddy.isIMServ()) {
					// IM-service entries get a fixed string resource; everyone else gets the
					// user's own service display name.
					viewHolder.mServiceName.setText(R.string.service_name_picnic);
				} else {
					viewHolder.mServiceName.setText(viewHolder.mBuddy.getServiceDisplayName());
				}
		}
	}

	/**********************************************************************************************************************************************/
	public ContactListAdapter(ChatSetupActivity activity, List<User> mContactArrayList)
	{
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		this.mContactArrayList = mContactArrayList;
	}

	/**********************************************************************************************************************************************/
	public void updateAdapterList(List<User> contacts)
	{
		// The reference is replaced as given; getCount and getItem read the new list from then on.
		this.mContactArrayList = contacts;
	}

	/**********************************************************************************************************************************************/
	@Override
	public int getCount()
	{
		int count = 0;
		if (mContactArrayList != null) {
			count = mContactArrayList.size();
		}
		return count;
	}

	/**********************************************************************************************************************************************/
	@Override
	public Object getItem(int position)
	{
		Object obj = null;
		// Out-of-range positions return null, which getView relies on when it asks for position -
		// 1 at the first row.
		if (mContactArrayList != null && position >= 0 && position < mContactArrayList.size()) 
		{
			obj = mContactArrayList.get(position);
		}
		return obj;
	}

	/**********************************************************************************************************************************************/
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**********************************************************************************************************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View viewToRet = convertView;
		ContactViewHolder viewHolder = null;

		if (viewToRet == null) {
			// Load layout file
			viewToRet = mInflater.inflate(R.layout.chat_contact_list_row, null);

			// Create view holder
			viewHolder = ContactListAdapter.createViewHolder(viewToRet, mActivity);
			
		} else {
			viewHolder = (ContactViewHolder) viewToRet.getTag();
		}

		// Get the friend data.
		User user = (User) getItem(position);
		if (user != null) 
		{
			// Get the display name of the current and previous items.
			String previousDisplayName = "";
			// The header depends on the previous item's label; at position 0, getItem(-1) is null,
			// so the previous name stays empty and the first row with a non-empty label gets a
			// header.
			User previousBuddy = (User)getItem(position-1);
			if (previousBuddy != null) previousDisplayName = previousBuddy.getLabel();
			String currentDisplayName = user.getLabel();
			
			if (isNewCategory(currentDisplayName, previousDisplayName)) 
			{
				// Get the name in upper case.
				String temp = user.getLabel().toUpperCase();
				// If first character is not a letter then set it to '#'.
				if (!Character.isLetter(temp.charAt(0))) 
				{
					// Example: labels apple then Banana give header B on the Banana row; a
					// digit-led label after a letter-led one gets #, and a second digit-led label
					// right after it gets no header.
					temp = "#";
				}
				
				viewHolder.mHeader.setText(temp.substring(0, 1));
			    viewHolder.mHeaderContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.mHeaderContainer.setVisibility(View.GONE);
			}

			// Populate view
			viewHolder.mBuddy = user;
			setupContactView(viewHolder);
			// The container tag carries the User for the row-click listener; a row without a user
			// clears it below, so a tap on it does nothing.
			viewHolder.mContactContainer.setTag(user);
			
		}
		else
		{
			viewHolder.mContactContainer.setTag(null);
		}
		
		// Sizes are applied on every bind so recycled rows follow the current
		// Globals.sUseLargerFont value.
		viewHolder.mHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?16:14);
		viewHolder.mDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?20:18);
		viewHolder.mAimId.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?18:15);
		viewHolder.mServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?15:11);
		
		// Save view holder
		viewToRet.setTag(viewHolder);

		return viewToRet;
	}
	
	/**********************************************************************************************************************************************/
	private boolean isNewCategory(String currentName, String previousName)
	{
		// Compares first characters case-insensitively. An empty current name never starts a
		// category, and with a non-empty current name an empty previous one always does. Two names
		// that both start with a non-letter stay in one category, matching the single # header
		// those names share.
		boolean retval = false;
		
		if ((!StringUtil.isNullOrEmpty(currentName)) && (currentName.length() >= 1) ) 
		{
			if (!StringUtil.isNullOrEmpty(previousName) && !Character.isLetter(currentName.charAt(0)) && !Character.isLetter(previousName.charAt(0))) 
			{
				// First character of each is not a letter so always return false.
				retval = false;
			} 
			else if (!StringUtil.isNullOrEmpty(currentName)) 
			{
				String currentLK = currentName.toLowerCase();
				if (StringUtil.isNullOrEmpty(previousName)) 
				{
					// Previous item is empty so returning true.
					retval = true;
				} 
				else 
				{
					String previousLK = previousName.toLowerCase();
					// Differing first characters, such as b after a or a letter after a digit,
					// start a new category.
					if (currentLK.charAt(0) != previousLK.charAt(0)) 
					{
						retval = true;
					}
				}
			}
		}
		return retval;
	}	
}
