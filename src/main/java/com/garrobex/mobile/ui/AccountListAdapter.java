package com.garrobex.mobile.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.models.ImagePool;

import java.util.List;

/**
 * Rows are the accounts in list order, then one 'Add Account' footer at position size(). A null or
 * empty list shows no rows at all, not even the footer.
 */
public class AccountListAdapter extends BaseAdapter 
{
    private Context       mContext;
    private LayoutInflater mInflater;
    private List<IdentityPreference> mAccounts;
    private View           mFooterView;
    
    public AccountListAdapter(Context context, List<IdentityPreference> accounts) 
    {
        mInflater = LayoutInflater.from(context);
        mAccounts = accounts;
        mContext = context;
        mFooterView = mInflater.inflate(R.layout.account_list_footer, null);
        // The Boolean tag marks the footer, so getView can tell it apart from recycled rows tagged
        // with a ViewHolder.
        mFooterView.setTag( new Boolean(true) );
    }

    /**
     * The number of items in the list
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() 
    {
        if(mAccounts == null)
        {
            return 0;
        }
        
        int count = mAccounts.size();
        // For example, 3 accounts give 4 rows, and 0 accounts give 0 rows.
        if(count > 0)
          count += 1;  //extra for the 'Add Account'
        
        return count;
    }

    /**
     * Returns the account at the given position, or null for the footer row.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) 
    {
        // Returns null for the footer position and for any position at or past size(); callers
        // treat null as the footer.
        return (mAccounts == null || mAccounts.size() <= 0 || position >= mAccounts.size()) ? null : mAccounts.get(position);
    }

    /**
     * Use the array index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) 
    {
        // Ids are just positions, so they shift when an account is removed.
        return position;
    }

    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;

        if ( mAccounts == null || mAccounts.size() <= 0 )
          return null; //empty
        
        // With 3 accounts, positions 0 to 2 are accounts and position 3 is the footer.
        boolean bIsFooter = ( position == mAccounts.size() );  //last row

        // the footer view is tagged with a Boolean instead of a ViewHolder
        boolean bConvertViewIsFooter = false;
        if( convertView != null )
        {
           Object tagObj = convertView.getTag();
           if( tagObj instanceof Boolean )
              bConvertViewIsFooter = true;
        }

        // The footer always uses the one shared view; a recycled view is never used for it.
        if ( bIsFooter )
        {
           convertView = mFooterView;
           holder = null;
           
        }
        else if(convertView != null && !bConvertViewIsFooter )
        {
            // Only non-footer views are reused here; casting the footer's Boolean tag to
            // ViewHolder would throw.
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = mInflater.inflate(R.layout.account_list_row, null);
    
            // Creates a ViewHolder and store references to the three children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.mIcon = (ImageView)convertView.findViewById(R.id.account_icon);
            holder.mName = (TextView)convertView.findViewById(R.id.account_name);
            holder.mServiceIcon = (ImageView)convertView.findViewById(R.id.service_icon);

            convertView.setTag(holder);
        }

        if(holder != null)
        {
            IdentityPreference acnt = (IdentityPreference)getItem(position);
            holder.mIdentity = acnt;
            
            // Bind the data efficiently with the holder.
            if(acnt != null)
            {
                holder.mName.setText(acnt.getLabel());
    
                // An account that matches none of the three types keeps whatever service icon the
                // reused row already had.
                if(acnt.isFacebook())
                {
                    holder.mServiceIcon.setImageResource(R.drawable.fb_service_icon);
                }
                else if(acnt.isAIM())
                {
                    holder.mServiceIcon.setImageResource(R.drawable.aim_service_icon);
                }
                else if(acnt.isLifestream())
                {
                    holder.mServiceIcon.setImageResource(R.drawable.lifestream_circle);
                }
    
                String iconUrlStr = acnt.getIconURL();
                // The placeholder is shown when there is no icon URL or when ImagePool has no
                // local image for it.
                if(iconUrlStr != null)
                {
                    Drawable dr = ImagePool.getLocalImage(mContext, iconUrlStr);
                    if(dr != null)
                        holder.mIcon.setImageDrawable( dr );
                    else
                        holder.mIcon.setImageResource(R.drawable.placeholderbuddy);
                }
                else
                    holder.mIcon.setImageResource(R.drawable.placeholderbuddy);
            }
        }

        return convertView;
    }

    /**
     * Encapsulates the views from R.layout.account_list_row.
     * Reduces time spend looking up the views when a View is being recycled.
     */
    private static class ViewHolder 
    {
        IdentityPreference mIdentity;
        ImageView  mIcon;
        TextView   mName;
        ImageView  mServiceIcon;
        Drawable   mDrawable;
    }

    public void setAccounts(List<IdentityPreference> accounts)
    {
      // This does not refresh the list; the caller must call notifyDataSetChanged, as
      // AccountActivity does.
      mAccounts = accounts;
    }
}
