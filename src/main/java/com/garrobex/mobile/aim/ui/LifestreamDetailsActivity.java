/*
 * Shows one lifestream activity on a screen: a header with the poster's details and like and
 * delete buttons, a collapsible like bar listing who liked it, and a list of comments with a field
 * for adding one. onCreate looks the activity up in the LifestreamManager by the "id" extra,
 * builds the headers and the adapter, calls updateUI, and then registers three listeners on the
 * session's EventManager. User actions go to the manager as LifestreamActivityEvent requests, and
 * this code does not change the screen for them. The screen is redrawn when an "activityUpdated"
 * event replaces mLifestreamActivity and updateUI runs again from it. Network and session events
 * re-run checkNetworkStatus, which enables or disables the input controls, and onDestroy
 * unregisters the listeners.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.models.Session2;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamComment;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.events.LifestreamActivityEvent;
import com.garrobex.mobile.events.LifestreamManagerEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.ui.MetricsActivity;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.TimestampManager;
import com.garrobex.mobile.utils.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs an established session: onCreate finishes before building any views when the session is
 * missing or not established, or when the id matches no activity held by the manager.
 */
public class LifestreamDetailsActivity extends MetricsActivity
{
    /**
     * Key used both as a launch extra and in saved state for a boolean that, when true, makes
     * LifestreamUserDetails disable the location link; the saved-state value overrides the extra.
     */
    public static final String LOCATION_LINK_DISABLED_PARAM = "locationLinkDisabled";

    private EventManager mEventManager;
    private LifestreamManager mLifestreamManager;
    /**
     * Activity on screen. It is replaced whenever an "activityUpdated" event carries an activity
     * with the same id, so the adapter and the handlers read this field on each call instead of
     * keeping their own copy.
     */
    private LifestreamActivity mLifestreamActivity;
    private Session mSession;
    private ImagePool mImagePool;

    private LayoutInflater mInflater;

    /**
     * Non-selectable list header holding the user details and the like/unlike and delete buttons.
     */
    private RelativeLayout mHeaderView;
    /**
     * Selectable list header holding the like icon, the like summary, the arrow and the expandable
     * list of liking users.
     */
    private RelativeLayout mHeaderView2;
    private RelativeLayout mUserDetails;
    private BaseAdapter mAdapter;
    private LifestreamUserDetails mLifestreamUserDetails;

    private TextView mCommentText;
    private Button mCommentButton;

    private Button mLikeUnlikeButton;
    private Button mActivityDeleteButton;

    private ImageView mLikeIcon;
    private TextView mLikeSummary;
    private TextView mLikeDetails;
    private ImageView mLikeArrow;
    private Drawable mArrowClose;
    private Drawable mArrowOpen;
    /**
     * Whether the list of liking users is expanded; updateUI resets it to false when there is no
     * like summary to show.
     */
    private boolean mIsLikeDetailsOpen;

    private boolean mLocationLinkDisabled = false;

    private Context mContext;

    private ListView mCommentListView;

    /**
     * Taken from the "temp" extra; when true, onDestroy asks the manager to remove this activity.
     */
    private boolean mIsTempActivity;

    InputMethodManager mInputMethodManager;

    /**
     * Placed between liking users' names, never after the last one.
     */
    private static final String NAME_SEPARATOR = ", ";

    /**
     * Template icon from the layout. setupServiceIcons removes it from its row but keeps the
     * reference so each generated service icon can copy its scale type and layout params.
     */
    private ImageView mSampleServiceIcon;
    private LinearLayout mCommentsPostTo;
    private LinearLayout mReplyPostTo;

    private List<ImagePool.ImageUpdate> mActiveImageUpdateList = new ArrayList<ImagePool.ImageUpdate>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSession = Globals.getSession();

        // Intent, data
        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null)
            extras = intent.getExtras();

        String id = extras.getString("id");

        // Session
        if (mSession == null)
        {
            finish();
            return;
        }
        else if (!mSession.isEstablished())
        {
            finish();
            return;
        }

        // Manager, activity
        mLifestreamManager = ((Session2) Globals.getSession2()).getLifestreamManager();
        // Only activities the manager already holds can be shown; a missing one ends the screen
        // just below.
        mLifestreamActivity = mLifestreamManager.getActivityById(id);

        mIsTempActivity = extras.getBoolean("temp");

        if (mLifestreamActivity == null)
        {
            finish();
            return;
        }

        // Kept so the inner listeners and spans can open the browser and create views with this
        // activity as context.
        mContext  = this;
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mImagePool = mSession.getImagePool();
        mEventManager = mSession.getEventManager();

        // UI: main layout and associated values
        mInflater = LayoutInflater.from(this);

        // Arrow images
        Resources res = getResources();
        // The two arrow images are swapped to show whether the like details are collapsed or
        // expanded.
        mArrowClose = res.getDrawable(R.drawable.like_arrow_close);
        mArrowOpen  = res.getDrawable(R.drawable.like_arrow_open);

        // UI: comment list with attached header with main content and attached
        // header with additional like details.
        // Initialize headers/adapters/etc before adding them to the lisview.

        setContentView(R.layout.lifestream_details_list);

        // Inflated without a parent; the header exists on screen only after it is added to the
        // ListView below.
        mHeaderView = (RelativeLayout) mInflater.inflate(R.layout.lifestream_details_header, null);

        mUserDetails = (RelativeLayout) mHeaderView.findViewById(R.id.user_details);

        mLikeUnlikeButton = (Button) mHeaderView.findViewById(R.id.like_unlike_button);
        mLikeUnlikeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLikeUnlikeButtonClick();
            }
        });

        mActivityDeleteButton = (Button) mHeaderView.findViewById(R.id.activity_delete);
        mActivityDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActivityDeleteButtonClick();
            }
        });

        mHeaderView2 = (RelativeLayout) mInflater.inflate(R.layout.lifestream_details_header_like_bar,
                null);

        mLikeArrow = (ImageView) mHeaderView2.findViewById(R.id.like_arrow);
        mLikeIcon = (ImageView) mHeaderView2.findViewById(R.id.like_icon);
        mLikeSummary = (TextView) mHeaderView2.findViewById(R.id.like_summary);

        mLikeDetails = (TextView) mHeaderView2.findViewById(R.id.like_details);
        mLikeDetails.setVisibility(View.GONE);
        mLikeDetails.setText("");
        mLikeDetails.setVisibility(View.GONE);

        mHeaderView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLikeBarClicked();
            }
        });

        mCommentText = (TextView) findViewById(R.id.comment_text);
        // Only the key-up of Enter submits and is consumed; other keys, and the key-down of Enter,
        // pass through to the field.
        mCommentText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        onComment();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        mCommentButton = (Button) findViewById(R.id.comment_button);
        mCommentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onComment();
            }
        });

        setupServiceIcons();

        mCommentListView = (ListView) findViewById(R.id.list_view);
        // On older platform versions, header views must be added before setAdapter. Passing false
        // makes the first header non-selectable, so it never reaches the item click listener; the
        // like bar is added as selectable, so it does.
        mCommentListView.addHeaderView(mHeaderView, null, false);
        mCommentListView.addHeaderView(mHeaderView2, null, true);
        // Lets focusable children, such as each row's delete button and the header buttons, take
        // focus instead of the whole row.
        mCommentListView.setItemsCanFocus(true);
        mAdapter = new CommentListAdapter();
        mCommentListView.setAdapter(mAdapter);
        mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the like bar and comment rows reach here, because the first header is
                // non-selectable; any other view is a comment row whose tag holds a ViewHolder.
                if (view == mHeaderView2)
                {
                    onLikeBarClicked();
                }
                else
                {
                    onCommentClicked(view);
                }
            }
        });

        // Lifestream user info
        mLifestreamUserDetails = new LifestreamUserDetails(this);

        // Location link (may be re-enabled)
        if (extras != null)
            mLocationLinkDisabled = extras.getBoolean(LOCATION_LINK_DISABLED_PARAM);

        // The saved-state value replaces the launch extra, so the value kept across recreation
        // wins.
        if (savedInstanceState != null)
            mLocationLinkDisabled = savedInstanceState.getBoolean(LOCATION_LINK_DISABLED_PARAM);

        if (mLocationLinkDisabled)
            mLifestreamUserDetails.disableLocationLink();
        else
            mLifestreamUserDetails.enableLocationLink();

        // Update screen
        updateUI();

        // Listener
        mLifestreamManagerEventListener = new EventListener<LifestreamManagerEvent>()
        {
            @Override
            public boolean onEvent(LifestreamManagerEvent event)
            {
                // Only "activityUpdated" and "activityRemoved" are handled; other event types are
                // ignored.
                String eventType = event.getType();
                if (eventType.equals("activityUpdated"))
                {
                    List<LifestreamActivity> activities = event.getActivities();
                    String id = mLifestreamActivity.getId();
                    for (LifestreamActivity activity : activities)
                    {
                        // Matched by id because the event carries new activity objects; the stored
                        // reference is swapped for the new one before the redraw, so the adapter
                        // reads the new comments.
                        if (activity.getId().equals(id))
                        {
                            mLifestreamActivity = activity;
                            mActiveImageUpdateList.clear();
                            updateUI();
                            break;
                        }
                    }
                }
                else if (eventType.equals("activityRemoved"))
                {
                    onActivityRemoved(event);
                }
                return false;
            }
        };

        // Register listener(s)
        mEventManager.addEventListener(mLifestreamManagerEventListener);
        // Listeners are registered after updateUI has built the first state, so events that arrive
        // later find the views and the adapter already set up.
        mEventManager.addEventListener(mNetworkEventListener);
        mEventManager.addEventListener(mSessionEventListener);

        // Check network status
        checkNetworkStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Location link
        outState.putBoolean(LOCATION_LINK_DISABLED_PARAM, mLocationLinkDisabled);
    }

    /**
     * Opens the comment author's profile in a browser when a profile URL exists; the action is
     * reported even when there is no URL to open.
     */
    private void onCommentClicked(View v)
    {
        ViewHolder h = (ViewHolder) v.getTag();
        String url = h.mLifestreamComment.getUser().getProfileUrl();

        if (!StringUtils.isNullOrEmpty(url))
            Utils.openBrowser(mContext, url);

        Globals.getSession().reportAction("LST:FollowLink");
    }

    /**
     * Toggles the list of liking users and swaps the arrow drawable; mIsLikeDetailsOpen flips only
     * when the toggle actually happens.
     */
    private void onLikeBarClicked()
    {
        // Do not allow use action if no likes
        if (mLifestreamActivity.getLikeCount() > 0)
        {
            // Toggle details
            if (mIsLikeDetailsOpen)
            {
                mLikeArrow.setImageDrawable(mArrowClose);
                mLikeDetails.setVisibility(View.GONE);
            }
            else
            {
                mLikeArrow.setImageDrawable(mArrowOpen);
                mLikeDetails.setVisibility(View.VISIBLE);
            }

            mIsLikeDetailsOpen = !mIsLikeDetailsOpen;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basemenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings and help each open their own screen; any other item is left unhandled by
        // returning false.
        switch (item.getItemId())
        {
            case R.id.detail_menu_settings:
            {
                Intent settingsIntent = new Intent(this, AIMPreferencesActivity.class);
                startActivity(settingsIntent);
                return true;
            }
            case R.id.detail_menu_help:
            {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Temporary activities are removed from the manager when this screen is destroyed.
        if (mIsTempActivity)
            mLifestreamManager.removeTempActivity(mLifestreamActivity);
            
        // mEventManager is still null when onCreate returned early, and then there is nothing to
        // unregister.
        if (mEventManager != null)
        {
            mEventManager.removeEventListener(mLifestreamManagerEventListener);
            mEventManager.removeEventListener(mNetworkEventListener);
            mEventManager.removeEventListener(mSessionEventListener);
        }
        
        if (mActiveImageUpdateList != null)
            mActiveImageUpdateList.clear();
    }

    /**
     * Closes the screen when the removal event lists this activity's id; events about other
     * activities leave it open.
     */
    private void onActivityRemoved(LifestreamManagerEvent event)
    {
        List<LifestreamActivity> activities = event.getActivities();
        String id = mLifestreamActivity.getId();
        for (LifestreamActivity activity : activities)
        {
            if (activity.getId().equals(id))
            {
                finish();
                break;
            }
        }
    }

    // Update UI
    private void updateUI()
    {
        // Set when a full refetch is requested for the likes, so the comment check below doesn't
        // send a second request for the same activity.
        boolean updateRequested = false;

        // The user details are rebuilt from scratch on each refresh, not updated in place.
        mUserDetails.removeAllViews();
        View v = mLifestreamUserDetails.inflateView(mLifestreamActivity);
        mLifestreamUserDetails.build(mLifestreamActivity, v, true);
        mUserDetails.addView(v);

        // Like summary (update summary)
        String text = null;
        int likeCount = mLifestreamActivity.getLikeCount();

        // Request the full activity if not all liking users are known yet
        int likeSize = mLifestreamActivity.getLikeUsers().size();
        // Example: likeCount 5 with 3 known users calls getLifestreamActivity and leaves the like
        // list as it was; 3 of 3 known builds "A, B, C". The loop runs only when likeCount is at
        // most the list size, so users.get(i) stays in range.
        if (likeCount > likeSize)
        {
            mLifestreamManager.getLifestreamActivity(mLifestreamActivity);
            updateRequested = true;
        }
        else
        {
            mLikeDetails.setText("");

            SpannableStringBuilder sb = new SpannableStringBuilder();
            List<LifestreamUser> users = mLifestreamActivity.getLikeUsers();
            for (int i = 0; i < likeCount; i++)
            {
                LifestreamUser user = users.get(i);

                String s = user.getDisplayName();
                int start = sb.length();
                sb.append(s);
                int end = sb.length();

                // Each name is its own clickable span, which opens that user's profile.
                ClickableSpan clickSpan = new MyClickableSpan(user);
                sb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i + 1 < likeCount)
                    sb.append(NAME_SEPARATOR);

                mLikeDetails.setText(sb);
                MovementMethod m = mLikeDetails.getMovementMethod();
                // LinkMovementMethod is what makes the ClickableSpans respond to taps; it is
                // installed the first time and reused after that.
                if ((m == null) || !(m instanceof LinkMovementMethod))
                {
                    mLikeDetails.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        // The summary counts the current user apart from the others. Example: likeCount 3 with the
        // user among them drops to 2, and the multiple-likes pattern is formatted with 2. With the
        // user alone it drops to 0, and the "you like this" string is used.
        if (mLifestreamActivity.isUserLiked())
        {
            likeCount--;

            if (likeCount <= 0)
                text = Globals.sRes.getString(R.string.you_like_this);
            else if (likeCount == 1)
                text = Globals.sRes.getString(R.string.you_and_one_like_this);
            else
            {
                text = Globals.sRes.getString(R.string.you_and_multiple_like_this);
                text = MessageFormat.format(text, Integer.valueOf(likeCount));
            }
        }
        else
        {
            // Without the user's like, zero likes leave text null, which hides the icon and
            // collapses the bar below.
            if (likeCount > 0)
            {
                if (likeCount == 1)
                {
                    text = Globals.sRes.getString(R.string.one_likes_this);
                }
                else
                {
                    text = Globals.sRes.getString(R.string.multiple_like_this);
                    text = MessageFormat.format(text, Integer.valueOf(likeCount));
                }
            }
        }

        // No summary means nothing to expand, so the arrow is hidden (INVISIBLE keeps its space)
        // and the open state is reset to closed.
        if (text == null)
        {
            mLikeIcon.setVisibility(View.GONE);

            mLikeSummary.setText("");
            mLikeArrow.setVisibility(View.INVISIBLE);
            mLikeArrow.setImageDrawable(mArrowClose);

            mLikeDetails.setVisibility(View.GONE);

            mIsLikeDetailsOpen = false;
        }
        else
        {
            mLikeIcon.setVisibility(View.VISIBLE);

            // The summary strings are parsed as HTML, so they may carry markup.
            Spanned str = Html.fromHtml(text);
            mLikeSummary.setText(str);
            // The visibility of the details is left as it is, so an expanded list stays open
            // across refreshes.
            mLikeArrow.setVisibility(View.VISIBLE);
        }

        // Comments (request updated items)
        if (!updateRequested)
        {
            // Comments are refetched when the count exceeds the loaded list, for example 4
            // comments with 2 loaded; a count of 0 never triggers a fetch.
            int commentCount = mLifestreamActivity.getCommentCount();
            if (commentCount > 0)
            {
                int commentSize = mLifestreamActivity.getComments().size();
                if (commentCount > commentSize)
                {
                    mLifestreamManager.getLifestreamActivity(mLifestreamActivity);
                }
            }
        }

        // Comment adapter
        mAdapter.notifyDataSetChanged();

        // Modifier buttons
        updateModifierButtons();
    }

    /**
     * Sets the visibility and enabled state of the comment, like and delete controls from the
     * manager's permission checks for this activity. checkNetworkStatus calls it to restore them
     * once a connection is reported.
     */
    private void updateModifierButtons()
    {
        // Comments
        boolean canComment = mLifestreamManager.canCommentOnActivity(mLifestreamActivity);
        if (canComment)
        {
            mCommentText.setEnabled(true);
            mCommentText.setFocusable(true);
            mCommentText.setFocusableInTouchMode(true);
            mCommentButton.setEnabled(true);
            mCommentButton.setFocusable(true);
        }
        else
        {
            mCommentText.setEnabled(false);
            mCommentText.setFocusable(false);
            mCommentText.setFocusableInTouchMode(false);
            mCommentButton.setEnabled(false);
            mCommentButton.setFocusable(false);
        }

        // Likes
        boolean canLike = mLifestreamManager.canLikeActivity(mLifestreamActivity);
        if (canLike)
        {
            // The label follows the current like state, and onLikeUnlikeButtonClick reads the same
            // state to choose between adding and deleting a like.
            if (mLifestreamActivity.isUserLiked())
                mLikeUnlikeButton.setText(R.string.unlike);
            else
                mLikeUnlikeButton.setText(R.string.like);

            mLikeUnlikeButton.setVisibility(View.VISIBLE);
            mLikeUnlikeButton.setEnabled(true);
            mLikeUnlikeButton.setFocusable(true);
        }
        else
        {
            mLikeUnlikeButton.setVisibility(View.GONE);
        }

        // Delete
        boolean canDelete = mLifestreamManager.canDeleteActivity(mLifestreamActivity);
        if (canDelete)
        {
            mActivityDeleteButton.setVisibility(View.VISIBLE);
            mActivityDeleteButton.setEnabled(true);
            mActivityDeleteButton.setFocusable(true);
        }
        else
        {
            mActivityDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an add-like or delete-like request depending on the current state. Nothing on screen
     * changes here; redrawing is left to the "activityUpdated" listener.
     */
    private void onLikeUnlikeButtonClick()
    {
        if (mLifestreamActivity.isUserLiked())
        {
            // TODO: notify of failure - [show loading]
            LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("likeDeleting",mLifestreamActivity);
            mLifestreamManager.lifestreamDeleteLike(lsEvent);
        }
        else
        {
            // TODO: notify of failure - [show loading]
            LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("likeAdding",mLifestreamActivity);
            mLifestreamManager.lifestreamAddLike(lsEvent);
        }
    }

    /**
     * Requests deletion and closes the screen at once, without waiting for a result.
     */
    private void onActivityDeleteButtonClick()
    {
        // TODO: notify of failure - [delete action]
        LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("actvityDeleting",mLifestreamActivity);
        mLifestreamManager.lifestreamDeleteActivity(lsEvent);
        finish();
    }

    /**
     * Ignores input that is empty after trimming, for example only spaces. Otherwise it hides the
     * keyboard and clears the field, then sends the trimmed text.
     */
    private void onComment()
    {
        String commentMsg = mCommentText.getText().toString().trim();
        if (commentMsg.length() > 0)
        {
            
            mInputMethodManager.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
            
            // clear text
            mCommentText.setText("");

            // Q & D: just add the comment
            LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("commentAdding",mLifestreamActivity);
            mLifestreamManager.lifestreamAddComment(lsEvent, commentMsg);
        }
    }

    /**
     * Only the session user's own comments are sent for deletion, the same rule getView uses to
     * show the delete button; a null comment is ignored.
     */
    private void deleteComment(LifestreamComment comment)
    {
        if (comment != null)
        {
            if (comment.getUser().getAimId().equals(mLifestreamManager.getSessionAimId()))
            {
                LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("commentDeleting",mLifestreamActivity);
                lsEvent.setRelatedComment(comment);
                mLifestreamManager.lifestreamDeleteComment(lsEvent);
            }
        }
    }

    /**
     * Builds the row of icons for the services a comment will be posted to, and decides whether
     * the reply row for "twitter" is shown.
     */
    private void setupServiceIcons()
    {
        mCommentsPostTo = (LinearLayout) findViewById(R.id.comments_will_post_to);
        mSampleServiceIcon = (ImageView) findViewById(R.id.sample_service_icon);
        mReplyPostTo = (LinearLayout) findViewById(R.id.reply_will_post_to);

        // remove default icons
        mCommentsPostTo.removeView(mSampleServiceIcon);
        // The template icon is removed and the reply row is hidden at first; icons and the reply
        // row come back only when commenting is allowed.
        mReplyPostTo.setVisibility(View.GONE);

        if (mLifestreamManager.canCommentOnActivity(mLifestreamActivity))
        {
            // A combined activity adds one entry for each activity it contains, and without any
            // the activity itself is used. Two contained activities on the same service add two
            // icons.
            List<LifestreamActivity> combinedActivities = mLifestreamActivity.getCombinedActivities();
            int len = combinedActivities != null ? combinedActivities.size() : 0;
            if (combinedActivities != null && combinedActivities.size() > 0)
            {
                for (int i = 0; i < len; i++)
                {
                    LifestreamActivity activity = combinedActivities.get(i);
                    addCrossPostableServiceIcons(activity);
                }
            }
            else
            {
                addCrossPostableServiceIcons(mLifestreamActivity);
            }
        }

        // addServiceIcon adds one child for each icon; the row is hidden while it holds just one
        // child.
        if (mCommentsPostTo.getChildCount() == 1)
        {
            mCommentsPostTo.setVisibility(View.GONE);
        }
    }

    /**
     * An activity on "twitter" shows the reply row instead of adding an icon; every other service
     * goes through addServiceIcon.
     */
    private void addCrossPostableServiceIcons(LifestreamActivity activity)
    {
		LifestreamUser user = activity.getUser();
		String service = user.getService();

		// special case twitter
		if (service.equals("twitter"))
		{
			mReplyPostTo.setVisibility(View.VISIBLE);
		}
		else
		{
			addServiceIcon(service, user.getServiceIconUrl());
		}
    }

    /**
     * Services without an icon URL are skipped. Each icon copies the template's scale type and
     * layout params and is passed to the image pool with the service name and URL.
     */
    private void addServiceIcon(String service, String url)
    {
		if (!StringUtils.isNullOrEmpty(url))
		{
			ImageView icon = new ImageView(mContext);
			icon.setScaleType(mSampleServiceIcon.getScaleType());
			icon.setLayoutParams(mSampleServiceIcon.getLayoutParams());
			mImagePool.loadImageFromPool(service, url, icon);

			mCommentsPostTo.addView(icon);
		}
    }

    /**
     * Serves the comments of mLifestreamActivity, read again on every call, so the list follows a
     * swapped activity after notifyDataSetChanged. Positions here are comment indices; the
     * ListView offsets them for its two headers.
     */
    private class CommentListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            int count = 0;
            // A missing activity or comment list counts as zero rows.
            if ((mLifestreamActivity != null) && ((mLifestreamActivity.getComments() != null)))
            {
                count = mLifestreamActivity.getComments().size();
            }

            return count;
        }

        @Override
        public Object getItem(int position)
        {
            List<LifestreamComment> comments = mLifestreamActivity.getComments();
            return comments.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Lifestream comment
            List<LifestreamComment> lifestreamComments = mLifestreamActivity.getComments();
            LifestreamComment lifestreamComment = lifestreamComments.get(position);

            // Holder
            ViewHolder viewHolder;
            // New rows look up their child views once into a ViewHolder; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.lifestream_comment, null);

                viewHolder = new ViewHolder();
                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.mUser = (TextView) convertView.findViewById(R.id.comment_user);
                viewHolder.mTimestamp = (TextView) convertView.findViewById(R.id.timestamp);
                viewHolder.mComment = (TextView) convertView.findViewById(R.id.comment);

                viewHolder.mDeleteButton = (ImageView) convertView.findViewById(R.id.comment_delete);
                // Reads the comment from the button's tag at click time, so it acts on whichever
                // comment the recycled row shows at that moment.
                viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        LifestreamComment lifestreamComment = (LifestreamComment) v.getTag();
                        deleteComment(lifestreamComment);
                    }
                });
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The holder and the delete button are re-tagged on every bind, because a recycled row
            // may now show a different comment.
            viewHolder.mLifestreamComment = lifestreamComment;
            viewHolder.mDeleteButton.setTag(lifestreamComment);
            convertView.setTag(viewHolder);
            final View v = convertView;

            // Author icon
            LifestreamUser lifestreamUser = lifestreamComment.getUser();
            String displayName = lifestreamUser.getDisplayName();
            String url = lifestreamUser.getBuddyIconUrl();
            if (!StringUtils.isNullOrEmpty(url))
            {
                // The callback may arrive after the row was recycled. It re-reads the holder from
                // the row and applies the drawable only when the image id still equals the shown
                // author's name, which is the id the image was requested under.
                ImagePool.ImagePoolCallback cb = new ImagePool.ImagePoolCallback()
                {
                    @Override
                    public void onImageUpdate(String imageId, Drawable drawable)
                    {
                        ViewHolder h = (ViewHolder) v.getTag();
                        LifestreamComment lifestreamComment = h.mLifestreamComment;
                        LifestreamUser lifestreamUser = lifestreamComment.getUser();
                        String displayName = lifestreamUser.getDisplayName();

                        if (imageId.equals(displayName))
                            h.mIcon.setImageDrawable(drawable);
                    }
                };
                mImagePool.loadImageFromPool(displayName, url, null, cb);
            }

            // Text
            viewHolder.mUser.setText(displayName);

            // The time is shown relative to now and is computed when the row is bound.
            String ts = TimestampManager.getRelativeTimestamp(lifestreamComment.getTimestamp());
            viewHolder.mTimestamp.setText(ts);

            viewHolder.mComment.setText(lifestreamComment.getComment());

            // set the visibility of the delete button
            int visibility = View.GONE;
            // Delete shows only on the session user's own comments; otherwise it is GONE and takes
            // no space.
            if (lifestreamUser.getAimId().equals(mLifestreamManager.getSessionAimId()))
                visibility = View.VISIBLE;

            viewHolder.mDeleteButton.setVisibility(visibility);

            // Return populated view
            return convertView;
        }
    }

    /**
     * Caches a row's child views. It is stored as the row's tag and also read by onCommentClicked
     * to find the comment.
     */
    private class ViewHolder
    {
        ImageView mIcon;
        TextView mUser;
        TextView mTimestamp;
        TextView mComment;
        ImageView mDeleteButton;

        // Comment shown in this row
        LifestreamComment mLifestreamComment;
    }
    
    /**
     * Span over one liking user's name in the like list; a tap opens that user's profile URL.
     */
    private class MyClickableSpan extends ClickableSpan
    {
        private LifestreamUser mUser;
        
        public MyClickableSpan(LifestreamUser user)
        {
            mUser = user;
        }

        @Override
        public void onClick(View widget)
        {
            Utils.openBrowser(mContext, mUser.getProfileUrl());
        }

        /**
         * The empty override leaves the text paint unchanged, so the names don't get
         * ClickableSpan's default underline and link color.
         */
        @Override
        public void updateDrawState(TextPaint ds)
        {
        }    
    }

    // Event listener handles
    EventListener<LifestreamManagerEvent> mLifestreamManagerEventListener;

    /**
     * Every network event, whatever its type, checks the connection state again.
     */
    EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
    {
        @Override
        public boolean onEvent(NetworkEvent event)
        {
            checkNetworkStatus();

            return false;
        }
    };

    EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
    {
        @Override
        public boolean onEvent(SessionEvent event)
        {

            // Only session state changes lead to a check; other session events are ignored.
            if (event.getType().equals("stateChanged"))
                checkNetworkStatus();

            return false;
        }
    };

    /**
     * Refreshes the network indicator and sets the controls from the result. When connected,
     * updateModifierButtons restores them; when disconnected, the comment field and all buttons
     * are disabled and their visibility is kept. Nothing is changed while mCommentButton is still
     * null.
     */
    private void checkNetworkStatus()
    {
        if (mSession != null)
        {
            boolean isConnected = ((Session2) Globals.getSession2()).getConversationManager()
                    .updateNetworkStatusIndicator(this);

            if (mCommentButton != null)
            {
                if (isConnected)
                {
                    updateModifierButtons();
                }
                else
                {
                    mCommentButton.setEnabled(false);
                    mCommentButton.setFocusable(false);

                    mCommentText.setEnabled(false);
                    mCommentText.setEnabled(false);

                    mLikeUnlikeButton.setEnabled(false);
                    mLikeUnlikeButton.setFocusable(false);

                    mActivityDeleteButton.setEnabled(false);
                    mActivityDeleteButton.setFocusable(false);
                }
            }
        }
    }
}
