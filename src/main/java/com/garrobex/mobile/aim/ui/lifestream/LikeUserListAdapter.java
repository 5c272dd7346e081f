/*
 * Supplies ListView rows for a list of LifestreamUser objects; each row is inflated from
 * simple_user_list_item and shows a display name and a buddy icon. getView reuses recycled rows
 * through a ViewHolder stored in the view's tag and fills it from the user at that position, and
 * setupView loads the icon from the user's URL or shows the placeholder. setLikeUsers replaces the
 * backing list and notifies the list to redraw.
 */
package com.garrobex.mobile.aim.ui.lifestream;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LikeUserListAdapter extends BaseAdapter
{

    /**
     * Starts as an empty list, so getCount is 0 until setLikeUsers is called; setLikeUsers stores
     * the caller's list itself rather than a copy.
     */
    List<LifestreamUser> mLikeUsers;

    Context mContext;

    private LayoutInflater mInflater;

    public LikeUserListAdapter(Context context)
    {
        mContext = context;

        mInflater = LayoutInflater.from(mContext);

        mLikeUsers = new ArrayList<LifestreamUser>();
    }

    /**
     * Looks up the icon and name views once per inflated row and fixes the name color to black, so
     * recycled rows skip those lookups.
     */
    public static ViewHolder createViewHolder(View v)
    {
        ViewHolder holder = new ViewHolder();

        holder.mIcon = (ImageView) v.findViewById(R.id.icon_image_view);
        holder.mDisplayName = (TextView) v.findViewById(R.id.display_name_label);
        holder.mDisplayName.setTextColor(Color.BLACK);

        return holder;
    }

    /**
     * getView calls this only after setting holder.mUser to a non-null user, so the icon always
     * reflects the row's current user.
     */
    private void setupView(ViewHolder holder)
    {
        if (holder.mUser != null)
        {
            holder.mIconUrl = holder.mUser.getBuddyIconUrl();
            if (!StringUtil.isNullOrEmpty(holder.mIconUrl))
            {
                AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl, holder.mIcon, R.drawable.placeholderbuddy);
            }
            else
            {
                // Recycled rows must not keep the previous user's icon.
                holder.mIcon.setImageResource(R.drawable.placeholderbuddy);
            }
        }
        
    }

    @Override
    public int getCount()
    {
        return mLikeUsers.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mLikeUsers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View v = convertView;
        
        if (v == null)
        {
            v = mInflater.inflate(R.layout.simple_user_list_item, null);
            holder = createViewHolder(v);   
        }
        else
        {
            // Every view this adapter returns has its holder set as its tag below, so a recycled
            // convertView always carries one.
            holder = (ViewHolder) v.getTag();
        }
        
        LifestreamUser user = (LifestreamUser) getItem(position);
        // For a null item the row is returned unchanged, still showing the name and icon of the
        // user it last held.
        if (user != null)
        {
        
            holder.mUser = user;
    
    
            String name = user.getDisplayName();
    
            holder.mDisplayName.setText(name);

            setupView(holder);
        }

        // New rows get their holder attached here; recycled rows get back the same holder.
        v.setTag(holder);

        return v;
    }


    public static final class ViewHolder
    {
        LifestreamUser mUser;

        String mIconUrl;

        ImageView mIcon;

        TextView mDisplayName;
    }

    /**
     * Returns the live backing list, so changes a caller makes to it show up at the next redraw.
     */
    public List<LifestreamUser> getLikeUsers()
    {
        return mLikeUsers;
    }

    public void setLikeUsers(List<LifestreamUser> likeUsers)
    {
        mLikeUsers = likeUsers;
        notifyDataSetChanged();
    }

}
