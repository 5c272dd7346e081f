/*
 * Shows one lifestream activity in a list: position 0 is a header row built from mParentActivity,
 * and each later position shows one entry of mComments. Two view types keep header and comment
 * rows recycling separately, and each view's tag holds its holder, which getView uses to tell them
 * apart. The header holder is cached in mHeaderViewHolder so updateList and
 * setParentCommentCallback can rebind it outside getView. The adapter listens to its activity for
 * updates and posts each one through uiThreadHandler to updateList, which reloads the comments and
 * rebinds the header.
 */
package com.garrobex.mobile.aim.ui.lifestream;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.data.lifestream.LifestreamComment;
import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.data.lifestream.types.LifestreamMediaItem;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.ui.Dialogs;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.TimestampManager;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LifestreamCommentsListAdapter extends BaseAdapter implements LifestreamActivity.OnSingleActivityUpdatedListener
{
    /**
     * Holder of the header row last inflated or recycled; stays null until position 0 is first
     * bound, and setupHeaderView does nothing when given null.
     */
    HeaderViewHolder mHeaderViewHolder;
    Context mContext;
    /**
     * Backs positions 1 and up; setComments replaces the reference, so a caller's list is shared
     * rather than copied.
     */
    List<LifestreamComment> mComments;
    /**
     * Activity shown in the header; its comments feed updateList, and this adapter is registered
     * as its single-activity listener.
     */
    LifestreamActivity mParentActivity;
    /**
     * Listener for the header's comment button, applied on each header bind and immediately by
     * setParentCommentCallback.
     */
    View.OnClickListener mParentCommentCallback;
    private LayoutInflater mInflater;
    /**
     * Bound to the Looper of the thread that builds the adapter, so posted updates run on that
     * thread.
     */
    private final Handler uiThreadHandler = new Handler();
    
    /**
     * Registers no listener and leaves mParentActivity null; header binding and updateList read
     * mParentActivity, so setParentActivity has to be called before the list is shown or
     * refreshed.
     */
    public LifestreamCommentsListAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mComments = new ArrayList<LifestreamComment>();
    }
    
    public LifestreamCommentsListAdapter(Context context, LifestreamActivity mainActivity)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mComments = new ArrayList<LifestreamComment>();
        
        mParentActivity = mainActivity;
        // Pairs with cleanupListener or setParentActivity, which remove this registration.
        mParentActivity.addSingleActivityListener(this);
    }
    
    /**
     * Looks up the widgets of the aggregate entry layout and stores the holder as the view's tag;
     * mActivity is left null, so the caller sets it before setupHeaderView, which skips a holder
     * without an activity.
     */
    public static HeaderViewHolder createHeaderViewHolder(View view)
    {
        HeaderViewHolder holder = new HeaderViewHolder();
        
        holder.mBuddyIcon = (ImageView) view.findViewById(R.id.aggregate_buddy_icon);
        holder.mName = (TextView) view.findViewById(R.id.aggregate_source_name);
        holder.mServiceIcon = (ImageView) view.findViewById(R.id.aggregate_service_icon);
        
        holder.mTitleHtml = (TextView) view.findViewById(R.id.aggregate_action_label);
        
        holder.mBodyHtml = (TextView) view.findViewById(R.id.aggregate_body_label);
        
        holder.mTimestamp = (TextView) view.findViewById(R.id.aggregate_timestamp);
        
        holder.mActionContainer = (LinearLayout) view.findViewById(R.id.aggregate_action_container);
        
        holder.mLikeButton = (Button) view.findViewById(R.id.aggregate_like_button);
        holder.mCommentButton = (Button) view.findViewById(R.id.aggregate_comment_button);
        
        holder.mOtherLikesButton = (Button) view.findViewById(R.id.aggregate_like_count_button);
        holder.mOtherCommentsButton = (Button) view.findViewById(R.id.aggregate_comment_count_button);
        
        holder.mMediaContainer = (LinearLayout) view.findViewById(R.id.media_container);
        
        view.setTag(holder);
        
        return holder;
    }
    
    /**
     * Binds every header widget from holder.mActivity; it runs on first inflation, on each recycle
     * and from updateList, so each branch sets both visible and hidden states rather than assuming
     * fresh views. Text sizes switch between two sets depending on Globals.sUseLargerFont.
     */
    @SuppressLint("NewApi")
    private void setupHeaderView(final HeaderViewHolder holder)
    {
        if(holder != null && holder.mActivity != null)
        {
            holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 18 : 14);
            holder.mTitleHtml.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 18 : 15);
            holder.mTimestamp.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 15 : 12);
            holder.mLikeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 16 : 12);
            holder.mCommentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 16 : 12);
            holder.mOtherLikesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 16 : 12);
            holder.mOtherCommentsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Globals.sUseLargerFont ? 16 : 12);
            
            // With no user, the icon, name and service icon keep whatever a previous bind put
            // there.
            if(holder.mActivity.getUser() != null)
            {
                holder.mIconUrl = holder.mActivity.getUser().getBuddyIconUrl();
                
                if(!StringUtil.isNullOrEmpty(holder.mIconUrl))
                {
                    AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl,
                            holder.mBuddyIcon, R.drawable.placeholderbuddy);
                }
                
                holder.mName.setText(holder.mActivity.getUser().getDisplayName());
                
                if(holder.mActivity.getUser().getService() != null)
                {
                    // Matching is by substring on the lowercased, trimmed name, so "Facebook Page"
                    // picks the Facebook icon and any unmatched name falls back to the AIM icon; a
                    // null service leaves the icon unchanged.
                    String serviceName = holder.mActivity.getUser().getService().toLowerCase()
                            .trim();
                    
                    if(serviceName.contains("facebook"))
                    {
                        holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_facebook);
                    }
                    else if(serviceName.contains("twitter"))
                    {
                        holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_twitter);
                    }
                    else if(serviceName.contains("instagram"))
                    {
                        holder.mServiceIcon.setImageResource(R.drawable.social_icons_instagram);
                    }
                    else
                    {
                        holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_aim);
                    }
                }
            }
            
            if(holder.mTimestamp != null)
            {
                String relativeTimestamp = "";
                
                // The activity timestamp is divided by 1000 before formatting, e.g. 1700000000000
                // becomes 1700000000; comment rows pass their timestamp to the same formatter
                // without dividing.
                relativeTimestamp = TimestampManager.getShortRelativeTimestamp(holder.mActivity.getTimestamp() / 1000);
                
                holder.mTimestamp.setText(relativeTimestamp);
            }
            
            if(holder.mTimestamp != null)
            {
                String relativeTimestamp = "";
                
                relativeTimestamp = TimestampManager.getShortRelativeTimestamp(holder.mActivity.getTimestamp() / 1000);
                
                holder.mTimestamp.setText(relativeTimestamp);
            }
            
            String title = holder.mActivity.getTitleHTML();
            
            // A null or empty HTML title falls back to the plain title, which Html.fromHtml then
            // renders as ordinary text.
            if(StringUtil.isNullOrEmpty(title))
            {
                title = holder.mActivity.getTitle();
            }
            
            if(holder.mTitleHtml != null)
            {
                holder.mTitleHtml.setText(Html.fromHtml(title));
                // removeUnderlines edits the spans of the text the view now holds, so it has to
                // run after setText; the movement method makes the rendered links respond to taps.
                StringUtil.removeUnderlines((Spannable) holder.mTitleHtml.getText());
                holder.mTitleHtml.setMovementMethod(LinkMovementMethod.getInstance());
            }
            
            if(holder.mBodyHtml != null)
            {
                String body = holder.mActivity.getBody();
                
                // An empty body hides the view; the other branch sets VISIBLE explicitly because a
                // recycled header may have been hidden by an earlier bind.
                if(StringUtil.isNullOrEmpty(body))
                {
                    holder.mBodyHtml.setVisibility(View.GONE);
                }
                else
                {
                    holder.mBodyHtml.setText(Html.fromHtml(holder.mActivity.getBody()));
                    StringUtil.removeUnderlines((Spannable) holder.mBodyHtml.getText());
                    holder.mBodyHtml.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.mBodyHtml.setVisibility(View.VISIBLE);
                }
            }
            
            // Lays media out as a grid of 45dp square thumbnails with 5dp gaps, reserving 100dp
            // plus two gaps of screen width for the rest of the row. At density 2.0 on a
            // 720px-wide screen: image 90px, padding 10px, reserved 200+20=220px, so imagesPerRow
            // = (720-220)/(90+10) = 5, and 12 items fill rows of 5, 5 and 2.
            if(holder.mActivity.getMedia() != null && holder.mActivity.getMedia().size() > 0)
            {
                int imgDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                        mContext.getResources().getDisplayMetrics());
                int imgDimensionHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 45, mContext.getResources()
                                .getDisplayMetrics());
                int imgPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                        mContext.getResources().getDisplayMetrics());
                
                holder.mMediaContainer.setVisibility(View.VISIBLE);
                // Clearing first keeps thumbnails from a previous bind from piling up when the
                // header is rebound.
                holder.mMediaContainer.removeAllViews();
                
                int rowNumber = 0;
                
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                
                int nonImagePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        100, displayMetrics) + imgPadding * 2;
                int imagesPerRow = (screenWidth - nonImagePixels) / (imgDimension + imgPadding);
                
                LinearLayout currentRow = new LinearLayout(mContext);
                
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams rowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                rowLayoutParams.setMargins(0, 0, 0, imgPadding); // bottom padding to the row
                
                // The first row is added before the loop; the same rowLayoutParams object, with
                // its bottom margin, is reused for every later row.
                holder.mMediaContainer.addView(currentRow, rowLayoutParams);
                
                for(int i = 0; i < holder.mActivity.getMedia().size(); i++)
                {
                    
                    // rowNumber counts images already in the current row; reaching imagesPerRow
                    // starts a new row and resets the count before this image is added.
                    if(rowNumber == imagesPerRow)
                    {
                        currentRow = new LinearLayout(mContext);
                        currentRow.setOrientation(LinearLayout.HORIZONTAL);
                        holder.mMediaContainer.addView(currentRow, rowLayoutParams);
                        rowNumber = 0;
                    }
                    
                    rowNumber++;
                    
                    // Add the image at the end of the last row
                    final LifestreamMediaItem item = holder.mActivity.getMedia().get(i);
                    
                    ImageView newImageView = new ImageView(mContext);
                    newImageView.setScaleType(ScaleType.CENTER_CROP);
                    
                    // The large image is preferred and the thumbnail is the fallback; when both
                    // are empty the ImageView is still added without an image or click listener,
                    // so it keeps its slot in the grid.
                    String imageUrl = item.getBigImage();
                    
                    if(StringUtil.isNullOrEmpty(imageUrl))
                    {
                        imageUrl = item.getThumbnailURL();
                    }
                    
                    if(!StringUtil.isNullOrEmpty(imageUrl))
                    {
                        AIMUtils.loadUrlIntoImageViewWithPlaceholder(imageUrl, newImageView,
                                R.drawable.photo_placeholder);
                        
                        newImageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Tapping opens the item's entry URL through ACTION_VIEW; a
                                // failure to start the viewer, such as no app handling the URI, is
                                // caught and logged only when tracing is on.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(item.getEntryURL()));
                                
                                try
                                {
                                    mContext.startActivity(intent);
                                }
                                catch(Exception e)
                                {
                                    if(Globals.tracing())
                                    {
                                        Log.d("aim", "PhotoThumbnailCallback - viewing photo failed");
                                    }
                                }
                            }
                        });
                    }
                    
                    LayoutParams imageLayoutParams = new LayoutParams(imgDimension,
                            imgDimensionHeight);
                    imageLayoutParams.setMargins(0, 0, imgPadding, 0); // right padding to the image
                    
                    currentRow.addView(newImageView, imageLayoutParams);
                }
            }
            else
            {
                holder.mMediaContainer.removeAllViews();
                holder.mMediaContainer.setVisibility(View.GONE);
            }
            
            boolean userLiked = holder.mActivity.isUserLiked();
            
            // A zero count hides the likes button; otherwise it shows the formatted like text and
            // opens LifestreamLikesListActivity with the activity id under the "activityId" extra.
            if(holder.mActivity.getLikeCount() == 0)
            {
                holder.mOtherLikesButton.setVisibility(View.GONE);
            }
            else
            {
                holder.mOtherLikesButton.setVisibility(View.VISIBLE);
                
                holder.mOtherLikesButton.setText(holder.mActivity.getPrettyLikeString());
                
                holder.mOtherLikesButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final Intent showLikeList = new Intent(mContext,
                                LifestreamLikesListActivity.class);
                        final Bundle extras = new Bundle();
                        extras.putString("activityId", holder.mActivity.getId());
                        showLikeList.putExtras(extras);
                        mContext.startActivity(showLikeList);
                    }
                });
            }
            
            // The label reflects userLiked as read at bind time.
            holder.mLikeButton.setText(userLiked ? mContext.getResources().getString(R.string.unlike)
                    : mContext.getResources().getString(R.string.like));
            
            holder.mLikeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The handler re-reads isUserLiked when clicked instead of using the value
                    // captured at bind time.
                    try
                    {
                        // Disallow Likes if the user is not connected to the network
                        if(!Globals.getSession().isConnected())
                        {
                            // Offline taps only show a toast; neither the label nor the like state
                            // changes.
                            Toast.makeText(
                                    Globals.sContext,
                                    Globals.sContext.getResources().getString(
                                            R.string.no_connectivity_toast), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else
                        {
                            if(!holder.mActivity.isUserLiked())
                            {
                                // The completion callback is empty; the label switches to unlike
                                // at once and the likes button shows a loading text until the
                                // header is rebound, for example by updateList.
                                holder.mActivity
                                        .addLike(new LifestreamActivity.OnLikeEventListener()
                                        {
                                            @Override
                                            public void onAddLikeCompleted(boolean successful)
                                            {
                                            }
                                        });
                                
                                holder.mLikeButton.setText(mContext.getResources().getString(
                                        R.string.unlike));
                                
                                holder.mOtherLikesButton.setVisibility(View.VISIBLE);
                                holder.mOtherLikesButton.setText(mContext.getResources()
                                        .getString(R.string.loading_));
                                
                            }
                            else
                            {
                                // Mirror of the like path: the request is sent with an empty
                                // callback and the labels change at once without waiting for the
                                // result.
                                holder.mActivity
                                        .deleteLike(new LifestreamActivity.OnUnlikeEventListener()
                                        {
                                            @Override
                                            public void onDeleteLikeCompleted(boolean successful)
                                            {
                                            }
                                        });
                                holder.mLikeButton.setText(mContext.getResources().getString(
                                        R.string.like));
                                
                                holder.mOtherLikesButton.setText(mContext.getResources().getString(
                                        R.string.loading_));
                            }
                        }
                        
                    }
                    catch(NullPointerException e)
                    {
                        // A NullPointerException thrown anywhere in the handler is printed and
                        // swallowed, leaving the labels as they were at that point.
                        e.printStackTrace();
                    }
                }
            });
            
            int commentsCount = holder.mActivity.getCommentCount();
            
            boolean commentsExist = commentsCount > 0;
            
            // The count is labelled with a plural only when it is not one, so 1 gives "1 comment"
            // and 3 gives "3 comments"; a count of 0 hides the button.
            holder.mOtherCommentsButton.setVisibility(commentsExist ? View.VISIBLE : View.GONE);
            holder.mOtherCommentsButton.setText(commentsCount + " comment"
                    + (commentsCount == 1 ? "" : "s"));
            
            boolean commentsVisibile = holder.mOtherCommentsButton.getVisibility() == View.VISIBLE;
            
            boolean likesVisible = holder.mOtherLikesButton.getVisibility() == View.VISIBLE;
            
            if(holder != null && holder.mCommentButton != null)
            {
                // Rewired on every bind; while mParentCommentCallback is null this clears any
                // earlier listener.
                holder.mCommentButton.setOnClickListener(mParentCommentCallback);
            }
        }
    }
    
    /**
     * Looks up the comment row widgets and fixes their text colors once, since they never change
     * per comment; getView stores the holder as the view's tag after binding.
     */
    public static ViewHolder createViewHolder(View view)
    {
        ViewHolder holder = new ViewHolder();
        
        holder.mIcon = (ImageView) view.findViewById(R.id.comment_user_icon);
        
        holder.mDisplayName = (TextView) view.findViewById(R.id.comment_user_name);
        holder.mDisplayName.setTextColor(Color.BLACK);
        holder.mCommentBody = (TextView) view.findViewById(R.id.comment_body);
        holder.mCommentBody.setTextColor(Color.BLACK);
        
        holder.mTimestampLabel = (TextView) view.findViewById(R.id.comment_time_ago);
        holder.mTimestampLabel.setTextColor(Color.DKGRAY);
        
        holder.mDeleteButton = (ImageButton) view.findViewById(R.id.delete_comment_button);
        
        return holder;
    }
    
    /**
     * Binds the icon and delete button for a comment whose user is already stored in holder.mUser
     * by getView. The rounded placeholder goes in first so a recycled row never shows the previous
     * user's icon while the new one loads.
     */
    private void setupView(final ViewHolder holder, final Context resourceContext,
            final LifestreamActivity parentActivity, final LifestreamComment comment,
            final LifestreamCommentsListAdapter adapter)
    {
        
        holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(
                BitmapFactory.decodeResource(Globals.sRes, R.drawable.placeholderbuddy), true));
        
        if(holder.mUser != null)
        {
            holder.mIconUrl = holder.mUser.getBuddyIconUrl();
            
            if(!StringUtil.isNullOrEmpty(holder.mIconUrl))
            {
                AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl, holder.mIcon,
                        R.drawable.placeholderbuddy);
            }
        }
        final LifestreamManager lsManager = Globals.getSession().getLifestreamManager();
        
        // The delete button is shown only when the lifestream manager reports the comment's user
        // as the current user; its listener is attached either way.
        boolean userIsSelf = lsManager.isLifestreamUserSelf(holder.mUser);
        
        holder.mDeleteButton.setVisibility(userIsSelf ? View.VISIBLE : View.GONE);
        
        holder.mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(resourceContext);
                
                builder.setTitle(resourceContext.getResources().getString(
                        R.string.hey_delete_comment_alert_title));
                builder.setMessage(resourceContext.getResources().getString(
                        R.string.hey_delete_comment_alert_message));
                
                // Choosing no just lets the dialog close with nothing else done.
                builder.setNegativeButton(resourceContext.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                
                builder.setPositiveButton(resourceContext.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Deletes by comment id through the parent activity rather than
                                // touching mComments directly.
                                parentActivity.deleteComment(comment.getCommentId(),
                                        new LifestreamActivity.OnDeleteCommentEventListener()
                                        {
                                            @Override
                                            public void onDeleteCommentCompleted(
                                                    boolean deleteSuccessful)
                                            {
                                                // Runs whatever deleteSuccessful is, reloading
                                                // comments from the parent activity and rebinding
                                                // the header so counts match.
                                                adapter.updateList();
                                            }
                                        });
                            }
                        });
                
                AlertDialog alertDialog = builder.create();
                Dialogs.showAndStyleAlertDialog(alertDialog);
            }
        });
    }
    
    @Override
    public int getCount()
    {
        // One extra row for the header: 3 comments give 4 rows, and an empty list still gives the
        // header row alone.
        return mComments.size() + 1;
    }
    
    @Override
    public Object getItem(int position)
    {
        // Position p above 0 maps to comment p-1; getView returns the header before reaching
        // getItem for position 0.
        return position > 0 ? mComments.get(position - 1) : mComments.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Header at 0, comments everywhere else; with getViewTypeCount this keeps ListView from
        // handing a header view to a comment position or the reverse, which the tag class check in
        // getView relies on.
        return position == 0 ? 0 : 1;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        final ViewHolder holder;
        if(view == null)
        {
            // A freshly inflated header is bound, cached in mHeaderViewHolder and returned before
            // any comment binding.
            if(position == 0)
            {
                view = mInflater.inflate(R.layout.lifestream_aggregate_list_entry, null);
                
                HeaderViewHolder headerViewHolder = createHeaderViewHolder(view);
                headerViewHolder.mActivity = mParentActivity;
                setupHeaderView(headerViewHolder);
                view.setTag(headerViewHolder);
                mHeaderViewHolder = headerViewHolder;
                
                // Only runs when the header view is first inflated, so a recycled header keeps
                // whatever was removed here. The match is case-sensitive, unlike the lowercased
                // check in setupHeaderView, and a missing user or service skips the removal.
                if(mParentActivity.getUser() != null
                        && mParentActivity.getUser().getService() != null
                        && mParentActivity.getUser().getService().contains("instagram"))
                {
                    View actions = view.findViewById(R.id.aggregate_action_container);
                    
                    if(actions != null)
                    {
                        ((ViewGroup) view).removeView(actions);
                    }
                }
                
                return view;
            }
            else
            {
                view = mInflater.inflate(R.layout.simple_comment_list_item, null);
                holder = createViewHolder(view);
                
                // Animate the fade-in of the comment
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(300);
                fadeInAnimation.setStartOffset(300);
                fadeInAnimation.setFillAfter(true);
                view.startAnimation(fadeInAnimation);
            }
        }
        else
        {
            // A recycled header is recognised by its tag class; if it differs from the cached
            // holder, the cache is switched so later updateList and setParentCommentCallback calls
            // reach the header actually on screen.
            if(view.getTag().getClass().equals(HeaderViewHolder.class))
            {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) view.getTag();
                
                if(!mHeaderViewHolder.equals(headerViewHolder))
                {
                    mHeaderViewHolder = headerViewHolder;
                }
                
                setupHeaderView(mHeaderViewHolder);
                return view;
            }
            
            holder = (ViewHolder) view.getTag();
        }
        
        // Sizes are set on every bind so a change to Globals.sUseLargerFont reaches recycled rows
        // too.
        holder.mDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18
                : 14);
        holder.mCommentBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18
                : 15);
        holder.mTimestampLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 15
                : 12);
        
        LifestreamComment comment = (LifestreamComment) getItem(position);
        
        if(comment != null)
        {
            holder.mCommentBody.setText(comment.getCommentString());
            // Unlike the header timestamp, the comment timestamp is formatted as stored.
            holder.mTimestampLabel.setText(TimestampManager.getShortRelativeTimestamp(comment
                    .getTimestamp()));
            
            LifestreamUser user = comment.getUser();
            
            if(user != null)
            {
                // Stored before setupView, which reads the user from the holder to load the icon
                // and decide on the delete button.
                holder.mUser = user;
                
                String buddyName = user.getDisplayName();
                
                holder.mDisplayName.setText(buddyName);
                
                setupView(holder, mContext, mParentActivity, comment, this);
            }
            else
            {
                // A comment without a user clears the row and hides the delete button, removing
                // its listener so a recycled row cannot delete the comment it showed before.
                holder.mUser = null;
                holder.mDisplayName.setText("");
                holder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerBuddyIconImage(
                        BitmapFactory.decodeResource(Globals.sRes, R.drawable.placeholderbuddy), true));
                holder.mDeleteButton.setVisibility(View.GONE);
                holder.mDeleteButton.setOnClickListener(null);
            }
            
            // This tag is what the recycled path reads back as the comment holder.
            view.setTag(holder);
        }
        
        return view;
    }
    
    /**
     * Caches a comment row's widgets together with the user currently shown in it.
     */
    static public final class ViewHolder
    {
        ImageView mIcon;
        TextView mDisplayName;
        TextView mTimestampLabel;
        TextView mCommentBody;
        ImageButton mDeleteButton;
        String mIconUrl;
        LifestreamUser mUser;
    }
    
    /**
     * Caches the header widgets plus the activity they were bound from; setupHeaderView reads
     * everything from mActivity.
     */
    static public final class HeaderViewHolder
    {
        ImageView mServiceIcon = null;
        ImageView mBuddyIcon = null;
        TextView mTimestamp = null;
        TextView mName = null;
        TextView mTitleHtml = null;
        TextView mBodyHtml = null;
        ImageView mImage = null;
        Button mLikeButton = null;
        Button mCommentButton = null;
        Button mOtherLikesButton = null;
        Button mOtherCommentsButton = null;
        LifestreamActivity mActivity;
        LinearLayout mActionContainer = null;
        LinearLayout mMediaContainer = null;
        String mIconUrl;
    }
    
    public View.OnClickListener getParentCommentCallback()
    {
        return mParentCommentCallback;
    }
    
    /**
     * Also applied to the live header right away, so callers may set the callback before or after
     * the header is first bound.
     */
    public void setParentCommentCallback(View.OnClickListener mParentCommentCallback)
    {
        this.mParentCommentCallback = mParentCommentCallback;
        
        if(mHeaderViewHolder != null && mHeaderViewHolder.mCommentButton != null)
        {
            mHeaderViewHolder.mCommentButton.setOnClickListener(this.mParentCommentCallback);
        }
    }
    
    public LifestreamActivity getParentActivity()
    {
        return mParentActivity;
    }
    
    /**
     * Moves the listener registration from the old activity to the new one; the argument must be
     * non-null, since it is dereferenced right after assignment. Comments are not reloaded here.
     */
    public void setParentActivity(LifestreamActivity mParentActivity)
    {
        if(this.mParentActivity != null)
        {
            this.mParentActivity.removeSingleActivityListener(this);
        }
        this.mParentActivity = mParentActivity;
        this.mParentActivity.addSingleActivityListener(this);
    }
    
    public List<LifestreamComment> getComments()
    {
        return mComments;
    }
    
    public void setComments(List<LifestreamComment> mComments)
    {
        this.mComments = mComments;
        
        // Triggers ListView to call getView again for the visible rows with the new list.
        notifyDataSetChanged();
    }
    
    /**
     * Unregisters from the parent activity so its updates stop posting refreshes to this adapter.
     */
    public void cleanupListener()
    {
        if(mParentActivity != null)
        {
            mParentActivity.removeSingleActivityListener(this);
        }
    }
    
    /**
     * Reloads the comments from the parent activity, then rebinds the cached header directly;
     * before a header exists, the header step does nothing.
     */
    public void updateList()
    {
        setComments(mParentActivity.getComments());
        
        setupHeaderView(mHeaderViewHolder);
    }
    
    @Override
    public void onActivityUpdated(LifestreamActivity updatedActivity)
    {
        // Updates may come from any thread, so the refresh is posted to uiThreadHandler;
        // updatedActivity is ignored and updateList reads mParentActivity.
        uiThreadHandler.post(updateRunnable);
    }
    
    /**
     * A single shared Runnable; each post queues another run of updateList.
     */
    final Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateList();
        }
    };
}
