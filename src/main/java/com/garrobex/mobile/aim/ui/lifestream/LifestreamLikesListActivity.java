/*
 * Shows the users who liked one lifestream activity, found by the "activityId" intent extra in the
 * session's LifestreamManager cache. onCreate fills a LikeUserListAdapter from the cached
 * activity, registers mListener, and then sends a LifestreamGetActivity request for that activity.
 * When a "getActivityResult" event arrives, the listener merges the returned data into the cached
 * activity, gives the new like list to the adapter, hides the spinner and fades the list in.
 * onDestroy removes the listener.
 */
package com.garrobex.mobile.aim.ui.lifestream;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamGetActivity;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

public class LifestreamLikesListActivity extends MetricsNoActionBarActivity
{
    private Context mContext;

    private LifestreamActivity mCurrentActivity;

    private ListView mLikeList;

    private LikeUserListAdapter mAdapter;

    private TextView mTitleLabel;

    private ProgressBar mSpinner;

    private void init(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_like_list);

        init(this);

        mLikeList = (ListView) findViewById(R.id.like_list_view);
        mTitleLabel = (TextView) findViewById(R.id.like_title_bar);
        mSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        // With no extras the activity toasts and calls finish, but onCreate still runs to the end
        // with mCurrentActivity null, so the listener is still registered and no request is sent.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            String activityId = bundle.getString("activityId");
            // mCurrentActivity stays null when the id is null or empty or the session has no
            // LifestreamManager; everything below checks for that.
            if (!StringUtil.isNullOrEmpty(activityId))
            {
                LifestreamManager manager = Globals.getSession().getLifestreamManager();
                if (manager != null)
                {
                    mCurrentActivity = manager.getActivityWithActivityId(activityId);
                }
            }
        } else
        {
            Toast.makeText(this, getResources().getString(R.string.group_chat_invite_activity_bundle_null), Toast.LENGTH_SHORT).show();
            finish();
        }

        // The adapter is created only here, under the same condition the listener checks before
        // touching mAdapter, so the listener never uses it unset.
        if (mCurrentActivity != null)
        {
            mTitleLabel.setText(mCurrentActivity.getPrettyLikeString());
            mAdapter = new LikeUserListAdapter(mContext);
            mAdapter.setLikeUsers(mCurrentActivity.getLikeUsers());
            mLikeList.setAdapter(mAdapter);

            mAdapter.notifyDataSetChanged();
        }

        // The listener is registered before updateActivity sends the request, so it is in place
        // for that request's result event.
        Globals.getSession().getEventManager().addEventListener(mListener);

        updateActivity();
    }

    @Override
    protected void onDestroy()
    {
        Globals.getSession().getEventManager().removeEventListener(mListener);

        super.onDestroy();
    }

    /**
     * Reacts only to "getActivityResult", matched ignoring case, and merges only the first
     * returned activity. It does nothing when mCurrentActivity was not found in onCreate.
     */
    private EventListener<LifestreamEvent> mListener = new EventListener<LifestreamEvent>() {
        @Override
        public boolean onEvent(LifestreamEvent eventData) {

            String eventType = eventData.getType();
            if (eventType != null && eventType.equalsIgnoreCase("getActivityResult"))
            {
                List<LifestreamActivity> activities = eventData.getActivities();
                if (mCurrentActivity != null && activities != null && !activities.isEmpty())
                {
                    // Only the first returned activity is merged, and it is merged into the cached
                    // object, so the cache shared through LifestreamManager also sees the fresh
                    // likes.
                    mCurrentActivity.updateActivityWithAnotherActivity(activities.get(0));

                    List<LifestreamUser> userList = mCurrentActivity.getLikeUsers();

                    mAdapter.setLikeUsers(userList);

                    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setDuration(300);
                    fadeOutAnimation.setFillAfter(true);

                    // The fade-in lasts 300 ms and starts after a 300 ms offset, so the list
                    // appears about 600 ms after the result; setFillAfter keeps it at full alpha
                    // afterward.
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(300);
                    fadeInAnimation.setStartOffset(300);
                    fadeInAnimation.setFillAfter(true);

                    mLikeList.setVisibility(View.VISIBLE);
                    mSpinner.setVisibility(View.GONE);
                    mLikeList.startAnimation(fadeInAnimation);
                }
            }

            // Returns false for every event, whether it was handled or not.
            return false;
        }
    };

    /**
     * Sends the refresh only for a known activity; the reply comes back asynchronously through
     * mListener, not as a return value.
     */
    private void updateActivity()
    {
        if (mCurrentActivity != null)
        {
            LifestreamGetActivity getActivityRequest = new LifestreamGetActivity(mCurrentActivity.getId());
            getActivityRequest.execute();
        }
    }


}
