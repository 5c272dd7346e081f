/*
 * Feeds an ExpandableListView with buddy groups and their users taken from the session's
 * BuddyListManager. The adapter holds a BuddyListProxy, either the manager's full list or a
 * filtered one chosen by setFilter, and every count, group and child lookup goes through that
 * proxy's pseudo-group accessors, so a null proxy reads as an empty list. Group rows use a private
 * GroupViewHolder and buddy rows a BuddyViewHolder built by createViewHolder, and each is kept in
 * its row's tag so recycled rows skip the findViewById calls. setScrollState stores a value that
 * setupBuddyView passes on to the manager when it asks for buddy icons.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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

/* ****************************************************************************************************************
 * This version of the BuddyList Adapter uses an ExpandableListAdapter
 ******************************************************************************************************************/
public class BuddyListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Longest group label shown unchanged; longer labels are cut to one less than this and end in
	 * an ellipsis, so the shown text is this many characters long.
	 */
	private static final int MAX_GROUPNAME = 35;

	private LayoutInflater				mInflater;
	private BuddyListManager 			mBuddyListManager;
	/**
	 * Either the manager's own list or the result of a filter; null means no groups and no
	 * children.
	 */
	private BuddyListProxy 				mFilteredBuddyList = null; // Contains the pseudo groups
	private Context						mContext;
	/**
	 * Last value given to setScrollState, starting at 0; it is only passed on to loadBuddyIcon.
	 */
	private int 						mScrollState = 0;
	
	public BuddyListAdapter(Context context)
	{
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		// A session must exist when the adapter is built; the manager reference is kept for the
		// adapter's lifetime, and every later setFilter call reads the list from it.
		mBuddyListManager = Globals.getSession().getBuddyListManager();	
		// An empty filter makes mFilteredBuddyList the manager's whole list and notifies
		// observers.
		setFilter(""); // Default (none)
	}

	/**********************************************************************************************************************************************/
	public void setScrollState(int scrollState)
	{
		this.mScrollState = scrollState;
	}

	
	/**********************************************************************************************************************************************/
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	/**********************************************************************************************************************************************/
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids are positions inside the group, and group ids below are positions too, so ids
		// follow the proxy's current order.
		return childPosition;
	}

	/**********************************************************************************************************************************************/
	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**********************************************************************************************************************************************/
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**********************************************************************************************************************************************/
	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A missing proxy or a missing group at that position both count as zero children.
		GroupProxy group = (mFilteredBuddyList != null ? mFilteredBuddyList.getPseudoGroupAt(groupPosition) : null);
		return (group != null ? group.getUserCount() : 0);
	}

	/**********************************************************************************************************************************************/
	@Override
	public Object getGroup(int groupPosition)
	{
		return mFilteredBuddyList != null ? (GroupProxy) mFilteredBuddyList.getPseudoGroupAt(groupPosition) : null;
	}

	/**********************************************************************************************************************************************/
	@Override
	public int getGroupCount()
	{
		return (mFilteredBuddyList == null ? 0 : mFilteredBuddyList.getPseudoGroupCount());
	}

	/**********************************************************************************************************************************************/
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	/**********************************************************************************************************************************************/
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Stays null when there is no proxy, so nothing is inflated in that case.
		View viewToReturn = null;
		if (mFilteredBuddyList != null) 
		{
			GroupViewHolder viewHolder;
			if(convertView == null)
			{
				// The holder is built once per inflated row and stored in its tag; recycled rows
				// reuse its view references.
				convertView = mInflater.inflate(R.layout.buddylistgroup, null);
				convertView.setDrawingCacheEnabled(false);
				viewHolder = new GroupViewHolder();
				viewHolder.mGroupName = (TextView)convertView.findViewById(R.id.group_label);
				viewHolder.mGroupName.setTypeface(Globals.sAdelleSans_SemiBold);
				viewHolder.mGroupIcon = (ImageView)convertView.findViewById(R.id.group_expanded);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (GroupViewHolder)convertView.getTag();
			}
			
			// Groups with no users hide the expander with INVISIBLE, not GONE, so the row keeps
			// the icon's space.
			if (getChildrenCount(groupPosition) == 0) {
				viewHolder.mGroupIcon.setVisibility(View.INVISIBLE);
			} else
			{
				viewHolder.mGroupIcon.setVisibility(View.VISIBLE);
				if (isExpanded) {
					viewHolder.mGroupIcon.setBackgroundResource(R.drawable.expander_open);
				} else {
					viewHolder.mGroupIcon.setBackgroundResource(R.drawable.expander_close);
				}
			}
			GroupProxy group = mFilteredBuddyList.getPseudoGroupAt(groupPosition);
			String tempLabel = "";
			if (group != null) {
				// Make sure label is not too long.
				tempLabel = group.getLabel();
				// Example: a 40-character label keeps its first 34 characters plus the &#8230;
				// entity, which Html.fromHtml turns into a single ellipsis character, giving 35 in
				// all. The kept prefix is parsed by Html.fromHtml as well, so any markup or entity
				// in it is interpreted rather than shown literally.
				if (!StringUtil.isNullOrEmpty(tempLabel) && tempLabel.length() > MAX_GROUPNAME) {
					tempLabel = Html.fromHtml(tempLabel.substring(0, MAX_GROUPNAME - 1) + "&#8230;").toString();
				}
			}
			// Text size is set on every bind so a reused row follows the current
			// Globals.sUseLargerFont value: 20sp when set, 16sp otherwise.
			viewHolder.mGroupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?20:16);
			viewHolder.mGroupName.setText(tempLabel);
			viewToReturn = convertView;
		}
		return viewToReturn;
	}

	/**********************************************************************************************************************************************/
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View viewToReturn = convertView;
		BuddyViewHolder viewHolder;
		if(viewToReturn == null)
		{
			viewToReturn = mInflater.inflate(R.layout.buddylistbuddy, null);
			viewHolder = createViewHolder(viewToReturn, mContext);
		}
		else
		{
			viewHolder = (BuddyViewHolder)viewToReturn.getTag();
		}
		
		// Default to invisible status and service name
		viewHolder.mStatus.setVisibility(View.GONE);
		// A recycled row may still show the previous buddy's status and service; both are hidden
		// here first, and setupBuddyView shows them again only when the new buddy has them.
		viewHolder.mServiceName.setVisibility(View.GONE);
		
		// Get buddy from model
		viewHolder.mBuddy = (UserProxy) getChild(groupPosition, childPosition);
		
		// If we have a buddy then populate UI with it.
		if (viewHolder.mBuddy != null) {
			// The buddy is stored on the holder before this call, and the icon click listener
			// reads holder.mBuddy at click time, so a tap acts on the buddy currently bound to the
			// row.
			setupBuddyView(viewHolder);
		}
		
		viewHolder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?20:18);
		viewHolder.mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?18:15);
		viewHolder.mServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont?15:11);
		// createViewHolder does not tag the row itself; this setTag is what lets the getTag branch
		// above find the holder when the row comes back as convertView.
		viewToReturn.setTag(viewHolder);
		
		return viewToReturn;
	}

	/**********************************************************************************************************************************************/
	private void setupBuddyView(BuddyViewHolder viewHolder)
	{

		// Set the presence icon (only for non-IM users)
		if (!viewHolder.mBuddy.isIMServ()) 
		{
			// Set the presence icon
			viewHolder.mState.setBackgroundResource(viewHolder.mBuddy.getPresenceIconSmall(false));
			viewHolder.mState.setVisibility(View.VISIBLE);
			// SMS buddies show the SMS drawable with rounded corners; other non-IM buddies start
			// with the rounded placeholder icon.
			if (viewHolder.mBuddy.isSMS()) {
				Bitmap icon = BitmapFactory.decodeResource(Globals.sRes, R.drawable.sms_regular);
				viewHolder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(icon, true));
			} else {
				viewHolder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
			}
			viewHolder.mIcon.setBackgroundResource(android.R.color.transparent);
		} 
		else 
		{
			// IM users always show "offline"
			viewHolder.mState.setBackgroundResource(R.drawable.status_offline);
			// The offline background is still set, but the view is hidden, so IM-service entries
			// show no presence at all.
			viewHolder.mState.setVisibility(View.INVISIBLE); // Hide the presence
			// IM-service entries start with the rounded group placeholder instead of a buddy one.
			viewHolder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderGroupIcon());
			viewHolder.mIcon.setBackgroundResource(android.R.color.transparent);
		}
		
		// Try to load the icon into the view
		mBuddyListManager.loadBuddyIcon(viewHolder, mScrollState);
		
		// Set the display name
		viewHolder.mName.setText(viewHolder.mBuddy.getUser().getLabel());
		
		// Populate status text with status message
		if (viewHolder.mBuddy != null && viewHolder.mStatus != null && viewHolder.mServiceName != null) {
			
			// Show the name of the buddy's service
			if (viewHolder.mBuddy.isIMServ()) {
				// The first matching kind wins, in the order IM service, SMS, then the other
				// services; a buddy matching none leaves the service label hidden, as getChildView
				// reset it.
				viewHolder.mServiceName.setText(R.string.service_name_picnic);
				viewHolder.mServiceName.setVisibility(View.VISIBLE);
			} else if (viewHolder.mBuddy.isSMS()) {
				viewHolder.mServiceName.setText(R.string.service_name_sms);
				viewHolder.mServiceName.setVisibility(View.VISIBLE);
			}
			else if (viewHolder.mBuddy.isAIM()) {
				viewHolder.mServiceName.setText(R.string.service_name_aim);
				viewHolder.mServiceName.setVisibility(View.VISIBLE);
			}
			else if (viewHolder.mBuddy.isFacebook()) {
				viewHolder.mServiceName.setText(R.string.service_name_facebook);
				viewHolder.mServiceName.setVisibility(View.VISIBLE);
			}
			else if (viewHolder.mBuddy.isGoogle()) {
				viewHolder.mServiceName.setText(R.string.service_name_google);
				viewHolder.mServiceName.setVisibility(View.VISIBLE);
			}

			// If user is a non-IM user then populate with status message if it exists.
			if (!viewHolder.mBuddy.isIMServ()) {
				// Status text is shown only for non-IM buddies with a non-empty message; otherwise
				// it stays hidden from the reset in getChildView.
				String tempMessage = viewHolder.mBuddy.getStatusMessage();
				if (!StringUtil.isNullOrEmpty(tempMessage)) {
					viewHolder.mStatus.setText(tempMessage);
					viewHolder.mStatus.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**********************************************************************************************************************************************/
	public void setFilter(String filter)
	{
		// With no manager nothing changes and observers are not notified.
		if (mBuddyListManager != null)
		{
			if (StringUtil.isNullOrEmpty(filter))
			{
				// A null or empty filter uses whatever getBuddyList returns, unfiltered.
				mFilteredBuddyList = mBuddyListManager.getBuddyList();
			} 
			else if (mBuddyListManager.getBuddyList() != null)
			{
				// If getBuddyList is null while a filter is given, mFilteredBuddyList keeps its
				// previous value, yet observers are still notified below.
				mFilteredBuddyList = mBuddyListManager.getBuddyList().getFilteredBuddyGroupsList(filter, false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null when there is no proxy or no group at that position; the lookup at
	 * childPosition itself is left to GroupProxy.getUserAt.
	 */
	@Override
	public UserProxy getChild(int groupPosition, int childPosition)
	{
		if (mFilteredBuddyList != null) {
			GroupProxy pseudoGroup = mFilteredBuddyList.getPseudoGroupAt(groupPosition);
			if (pseudoGroup != null)
			{
				return pseudoGroup.getUserAt(childPosition);
			}
		}
		return null;
	}
	
	/**********************************************************************************************************************************************/
	private static final class GroupViewHolder
	{
		/**
		 * Label and expander icon of a group row, cached in the row's tag by getGroupView.
		 */
		TextView mGroupName;
		ImageView mGroupIcon;
	}

	/**********************************************************************************************************************************************/
	public static BuddyViewHolder createViewHolder(View view, Context context)
	{
		// Builds the holder for one buddy row; the holder keeps the context so its click listener
		// can start activities without the adapter.
		BuddyViewHolder holder = new BuddyViewHolder();
		holder.mContext = context;
		holder.mRow = (ViewGroup) view.findViewById(R.id.buddylist_buddyrow);
		holder.mIcon = (ImageView) view.findViewById(R.id.buddy_icon);
		holder.mState = (ImageView) view.findViewById(R.id.buddy_state);
		holder.mName = (TextView) view.findViewById(R.id.buddy_name);
		holder.mStatus = (TextView) view.findViewById(R.id.buddy_status);
		holder.mServiceName = (TextView) view.findViewById(R.id.service_name);
		
		// Tagging the icon with its holder lets the listener find the holder from the clicked view
		// alone, so one listener per row serves every buddy later bound to it.
		holder.mIcon.setTag(holder);
		holder.mIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BuddyViewHolder holder = (BuddyViewHolder) v.getTag();
				
				if (holder != null) {
					UserProxy buddyToDisplay = holder.mBuddy;
					
					// We must have a buddy with a unique id
					if ((buddyToDisplay != null) && (buddyToDisplay != null) && (!StringUtil.isNullOrEmpty(buddyToDisplay.getUniqueId()))) {
						
						// If user is a non-IM user
						if (!buddyToDisplay.isIMServ()) {
							
							// Instantiate page to display buddy details.
							Intent displayBuddyDetailsPageIntent = new Intent(holder.mContext, BuddyDetailsActivity.class);
							// Non-IM buddies with a non-empty unique id open BuddyDetailsActivity
							// keyed by that id, with a fixed string naming the caller.
							displayBuddyDetailsPageIntent.putExtra("buddyDetailsActivityUniqueId", buddyToDisplay.getUniqueId());
							displayBuddyDetailsPageIntent.putExtra("buddyDetailsActivityCallingActivity", "friendstab.class");
							holder.mContext.startActivity(displayBuddyDetailsPageIntent);
						} else {
							
							// User is an IM user so display group chat details page
							String groupName = buddyToDisplay.getImServID();

							// Instantiate page to display group chat details
							Intent displayGroupChatDetailsPage = new Intent(holder.mContext, GuestActivity.class);
							// IM-service entries open GuestActivity instead, passing the IM
							// service id, the label and the holder's stored icon URL, and a page
							// view is logged before the activity starts.
							displayGroupChatDetailsPage.putExtra("aol.client.aim.conversation.buddys", groupName);
							displayGroupChatDetailsPage.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME", buddyToDisplay.getLabel());
							displayGroupChatDetailsPage.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL", holder.mIconUrl);
            	MetricsApplication.pageview("Group Settings View (PV)");
							holder.mContext.startActivity(displayGroupChatDetailsPage);
						}
					}
				}
			}
		});
		
		return holder;
	}
}
