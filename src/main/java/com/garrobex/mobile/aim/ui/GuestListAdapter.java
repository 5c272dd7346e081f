/*
 * Supplies a list view with group-chat member rows, reusing the buddy row layout and the shared
 * view holder. The constructor takes the buddy list manager from the current session, and getView
 * asks that manager to load each row's icon. removeUser edits the member list and then makes the
 * list view redraw.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.ui.data.UserProxy;

import java.util.ArrayList;

/**
 * Member list of a group chat. Rows use the buddy row layout; the owner's row is marked. The list
 * passed in is the caller's own, so members removed here leave it too.
 */
public class GuestListAdapter extends BaseAdapter
{
	private ArrayList<UserProxy> mGuests;
	/**
	 * The member shown with the owner label. It may be null, and then no row is marked.
	 */
	private UserProxy mOwner;
	private Context mContext;
	private LayoutInflater mInflater;
	private BuddyListManager mBuddyListManager;

	public GuestListAdapter(Context context, ArrayList<UserProxy> guests, UserProxy owner)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGuests = guests;
		mOwner = owner;
		mBuddyListManager = Globals.getSession().getBuddyListManager();
	}

	public UserProxy getOwner()
	{
		return mOwner;
	}

	/**
	 * Drops the member with the user's AIM id, compared ignoring case, after a kick.
	 */
	public void removeUser(User user)
	{
		// Walks from the end, so a removal does not shift entries not yet checked. Every entry
		// with a matching id is removed, duplicates included.
		for (int i = mGuests.size() - 1; i >= 0; i--)
		{
			if (mGuests.get(i).getAimId().equalsIgnoreCase(user.getAimId()))
			{
				mGuests.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return mGuests.size();
	}

	public Object getItem(int position)
	{
		return mGuests.get(position);
	}

	public long getItemId(int position)
	{
		// Ids are positions, so they change whenever a member is removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		BuddyListManager.BuddyViewHolder holder;
		View view = convertView;
		// A recycled row already carries its holder in the tag, so inflating and building the
		// holder happen only for new rows.
		if (view == null)
		{
			view = mInflater.inflate(R.layout.buddylistbuddy, parent, false);
			// The shared holder also makes the icon open the member's details.
			holder = GroupChatsListAdapter.createViewHolder(view, mContext);
			view.setTag(holder);
		}
		else
		{
			holder = (BuddyListManager.BuddyViewHolder) view.getTag();
		}

		UserProxy guest = mGuests.get(position);
		// The holder points at this row's guest before loadBuddyIcon is handed the holder.
		holder.mBuddy = guest;

		holder.mState.setBackgroundResource(guest.getPresenceIconSmall(false));
		holder.mState.setVisibility(View.VISIBLE);
		// Resets the icon background a recycled row may still show before the new icon is loaded.
		holder.mIcon.setBackgroundResource(android.R.color.transparent);
		mBuddyListManager.loadBuddyIcon(holder, 0);

		holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 20 : 18);
		holder.mName.setText(guest.getLabel());

		holder.mServiceName.setVisibility(View.GONE);
		boolean isOwner = (mOwner != null) && guest.getAimId().equalsIgnoreCase(mOwner.getAimId());
		// Both branches set the status line, so a recycled owner row does not keep its label. Case
		// is ignored: owner "Bob" and guest "bob" match.
		if (isOwner)
		{
			holder.mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 15);
			holder.mStatus.setText(R.string.guest_list_owner);
			holder.mStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.mStatus.setVisibility(View.GONE);
		}
		return view;
	}
}
