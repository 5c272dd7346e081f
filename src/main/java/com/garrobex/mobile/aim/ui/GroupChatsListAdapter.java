/*
 * Supplies the rows of a list of group chats: every row is a user from the picnics group of the
 * current buddy list, and the text filter decides which buddy list that group is read from.
 * setFilter swaps the backing list and refreshes the list, and getCount, getItem and getBuddy all
 * read the same picnics group so the row count and row contents stay in step. getView reuses or
 * inflates a row, resets its optional labels, then binds the user through setupBuddyView, which
 * also hands the current scroll state to the icon loader. Tapping a row's icon opens a details
 * screen for an ordinary buddy or the guest screen for a group chat.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.GroupProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

public class GroupChatsListAdapter extends BaseAdapter
{
    /**
     * Stays null until setFilter finds a manager; while null, getCount returns 0 and getItem and
     * getBuddy return null.
     */
    private BuddyListProxy mFilteredBuddyList = null;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Last value passed to setScrollState, starting at 0, and forwarded to loadBuddyIcon each time
     * a row is bound.
     */
    private int mScrollState = 0;
    private BuddyListManager mBuddyListManager;

    public GroupChatsListAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Must be assigned before the setFilter call below, because setFilter does nothing while
        // the manager is null.
        mBuddyListManager = Globals.getSession().getBuddyListManager();
        // An empty filter selects the whole buddy list, so the adapter has rows as soon as it is
        // built.
        setFilter("");
    }

    public void setScrollState(int state)
    {
        mScrollState = state;
    }

    /**
     * Binds holder.mBuddy into the row, so mBuddy must already be set. It only ever makes mStatus
     * and mServiceName visible, so it depends on getView having hidden them first.
     */
    private void setupBuddyView(BuddyListManager.BuddyViewHolder holder)
    {
        int iconResource;
        // Group chats hide the presence image and get the group placeholder. Other users show
        // their presence icon, with the SMS image for SMS users and the buddy placeholder
        // otherwise.
        if (!holder.mBuddy.isIMServ())
        {
            iconResource = holder.mBuddy.getPresenceIconSmall(false);

            holder.mState.setBackgroundResource(iconResource);
            holder.mState.setVisibility(View.VISIBLE);
            if (holder.mBuddy.isSMS())
            {
                holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes,
                        R.drawable.sms_regular), true));
            }
            else
                holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
            holder.mIcon.setBackgroundResource(android.R.color.transparent);
        }
        else
        {
            holder.mState.setBackgroundResource(R.drawable.status_offline);
            holder.mState.setVisibility(View.GONE);
            holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderGroupIcon());
            holder.mIcon.setBackgroundResource(android.R.color.transparent);
        }

        // The placeholder set above stays in the icon until loadBuddyIcon supplies another image
        // for this holder.
        mBuddyListManager.loadBuddyIcon(holder, mScrollState);
        holder.mName.setText(holder.mBuddy.getUser().getLabel());

        if (holder.mBuddy != null && holder.mStatus != null && holder.mServiceName != null)
        {
            // The checks run in order and the first match sets the label; a user matching none of
            // them keeps the label hidden.
            if (holder.mBuddy.isIMServ())
            {
                holder.mServiceName.setText(R.string.service_name_picnic);
                holder.mServiceName.setVisibility(View.VISIBLE);
            }

            else if (holder.mBuddy.isSMS())
            {
                holder.mServiceName.setText(R.string.service_name_sms);
                holder.mServiceName.setVisibility(View.VISIBLE);
            }
            else if (holder.mBuddy.isAIM())
            {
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

            // Show status only for non group chats
            if (!holder.mBuddy.isIMServ())
            {

                // change buddys message
                String tempMessage = holder.mBuddy.getStatusMessage();
                // A null or empty message leaves the status line hidden, as getView left it.
                if (!StringUtil.isNullOrEmpty(tempMessage))
                {
                    holder.mStatus.setText(tempMessage);
                    holder.mStatus.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A null or empty filter uses the full buddy list. Otherwise the list is filtered with group
     * chats included. If the manager has no list at that moment, the previous mFilteredBuddyList
     * is kept, but the list is still refreshed.
     */
    public void setFilter(String filter)
    {
        if (mBuddyListManager != null)
        {
            if (StringUtil.isNullOrEmpty(filter))
                mFilteredBuddyList = mBuddyListManager.getBuddyList();
            else
            {
                if (mBuddyListManager.getBuddyList() != null)
                    mFilteredBuddyList = mBuddyListManager.getBuddyList().getFilteredListWithGroupChats(filter, false);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Finds the row's views by id and stores the holder as the icon's tag. Because getView
     * reassigns mBuddy on reuse, the click handler reads the user the row shows at the time of the
     * click, not the user it showed when it was created.
     */
    public static BuddyListManager.BuddyViewHolder createViewHolder(View view, Context context)
    {
        BuddyListManager.BuddyViewHolder holder = new BuddyListManager.BuddyViewHolder();
        holder.mContext = context;
        holder.mRow = (ViewGroup) view.findViewById(R.id.buddylist_buddyrow);
        holder.mIcon = (ImageView) view.findViewById(R.id.buddy_icon);
        holder.mState = (ImageView) view.findViewById(R.id.buddy_state);
        holder.mName = (TextView) view.findViewById(R.id.buddy_name);
        holder.mStatus = (TextView) view.findViewById(R.id.buddy_status);
        holder.mServiceName = (TextView) view.findViewById(R.id.service_name);
        holder.mIcon.setTag(holder);

        holder.mIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BuddyListManager.BuddyViewHolder viewHolder = (BuddyListManager.BuddyViewHolder) v.getTag();
                if (viewHolder != null)
                {
                    UserProxy user = viewHolder.mBuddy;

                    // No screen opens unless the user has a non-empty unique id.
                    if (user != null && user != null && !StringUtil.isNullOrEmpty(user.getUniqueId()))
                    {
                        if (!user.isIMServ())
                        {
                            // Opens the details screen with the user's unique id and a fixed
                            // calling-activity marker.
                            Intent buddyDetailsIntent = new Intent(viewHolder.mContext, BuddyDetailsActivity.class);
                            buddyDetailsIntent.putExtra("buddyDetailsActivityUniqueId", user.getUniqueId());
                            buddyDetailsIntent.putExtra("buddyDetailsActivityCallingActivity", "friendstab.class");
                            viewHolder.mContext.startActivity(buddyDetailsIntent);
                        }
                        else
                        {
                            // Go to the GuestActivity
                            String mImServID = user.getImServID();
                            // Passes the group chat's IMServ id, its label and the icon URL stored
                            // in the holder, and records a page view before starting the guest
                            // screen.
                            Intent guestIntent = new Intent(viewHolder.mContext, GuestActivity.class);
                            guestIntent.putExtra("aol.client.aim.conversation.buddys", mImServID);
                            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_NAME", user.getLabel());
                            guestIntent.putExtra("com.garrobex.mobile.aim.extra.GUEST_ICON_URL", viewHolder.mIconUrl);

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
     * The count is the number of users in the picnics group, or 0 when there is no list or no such
     * group.
     */
    public int getCount()
    {
        if (mFilteredBuddyList != null)
        {
            GroupProxy picnicsGroup = mFilteredBuddyList.getPicnicsGroup();

            if (picnicsGroup != null)
                return picnicsGroup.getUserCount();
        }

        return 0;
    }

    public Object getItem(int position)
    {
        if (mFilteredBuddyList != null)
        {
            GroupProxy picnicsGroup = mFilteredBuddyList.getPicnicsGroup();

            if (picnicsGroup != null)
                return picnicsGroup.getUserAt(position);
        }

        return null;
    }

    /**
     * The position is used as the id, so ids describe places in the list rather than particular
     * users, and they change when the filter changes.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        BuddyListManager.BuddyViewHolder holder;
        View view = convertView;

        // New rows are inflated and given a holder. Reused rows get their holder back from the tag
        // set at the end of this method.
        if (view == null)
        {
            view = mInflater.inflate(R.layout.buddylistbuddy, null);
            holder = createViewHolder(view, mContext);
        }
        else
        {
            holder = (BuddyListManager.BuddyViewHolder) view.getTag();
        }

        // A reused row may still show these labels from its earlier user, so they are hidden
        // before binding.
        holder.mStatus.setVisibility(View.GONE);
        holder.mServiceName.setVisibility(View.GONE);

        // Sizes are in sp. For example, with the larger font the name, status and service sizes
        // are 20, 18 and 15; otherwise they are 18, 15 and 11.
        holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 20 : 18);
        holder.mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 15);
        holder.mServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 15 : 11);

        holder.mBuddy = getBuddy(position);
        // Bind buddy data to the view holder
        if (holder.mBuddy != null)
            setupBuddyView(holder);

        // The tag is set on every call, so the holder stays attached to the view that is returned.
        view.setTag(holder);

        return view;
    }

    /**
     * Reads the same picnics group as getItem but returns the typed user; getView relies on it to
     * fill holder.mBuddy.
     */
    public UserProxy getBuddy(int position)
    {
        if (mFilteredBuddyList != null)
        {
            GroupProxy picnicsGroup = mFilteredBuddyList.getPicnicsGroup();

            if (picnicsGroup != null)
                return picnicsGroup.getUserAt(position);
        }

        return null;
    }
}
