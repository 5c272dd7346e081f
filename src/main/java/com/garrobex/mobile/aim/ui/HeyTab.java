/*
 * Shows one pull-to-refresh list that holds either social notifications or an aggregated feed of
 * updates. Two header buttons switch between them, and a filter dialog narrows each one.
 * onCreateUI must run before onCreate: it gets the event and lifestream managers from the session,
 * inflates the layout and finds the list, which onCreate then binds to a HeyListAdapter and starts
 * fetching into. Fetches go out through LifestreamManager, and LifestreamEvents coming back make
 * the tab copy the manager's current list into the adapter. currentMode and one filter per mode
 * are shared by the fetch calls, the filter dialog, the click handlers and the row layout.
 */
package com.garrobex.mobile.aim.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.data.lifestream.types.LifestreamMediaItem;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.ui.lifestream.LifestreamActivityDetailsActivity;
import com.garrobex.mobile.aim.ui.lifestream.LifestreamLikesListActivity;
import com.garrobex.mobile.aim.ui.lifestream.LifestreamUpdateStatusActivity;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.PullListForRecents;
import com.garrobex.mobile.aim.utils.TimestampManager;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Acts as a page of a view pager through ViewPagerViewContract (onViewDisplayed and onViewAway).
 * It also receives single-activity changes through ActivitiesUpdatedListener.onActivityUpdated,
 * which relays out the matching visible row.
 */
public class HeyTab extends RelativeLayout implements ViewPagerViewContract, LifestreamManager.ActivitiesUpdatedListener {
	
	/**
	 * HeyListAdapter.setNotificationList drops every activity whose id starts with this prefix, so
	 * such entries never appear in either mode.
	 */
	final public static String 			MAIL_ACTIVITY_PREFIX 									= "M:";
	
    /**
     * Delay in milliseconds before the timestamp refresh runnable runs. The runnable reposts
     * itself with this same delay, so relative times are redrawn every 30 seconds until its
     * callbacks are removed.
     */
    private static final long			RELATIVE_TIME_REFRESH_INTERVAL							= 30000;	// 30 seconds
    /**
     * Only onSelectionChanged assigns this after construction. onCreateUI ends by selecting index
     * 1, so the tab starts in aggregate mode. The adapter, the click handlers, the filter dialog
     * and the event listener all branch on it.
     */
    private HeyTabMode                  currentMode = HeyTabMode.AGGREGATE_MODE_ALL;
    
    /**
     * Assigned from the session in onCreateUI. onCreate registers mLifestreamEventListener on it,
     * and onDestroy removes that listener.
     */
    private EventManager                mEventManager;
    /**
     * Source of every list the adapter shows and target of every fetch. The tab reads its lists
     * again each time a result event arrives.
     */
    private LifestreamManager			mLifestreamManager;
    /**
     * Both constructors cast the context, so this view can only be created inside a
     * TabHostActivity; any other context throws ClassCastException.
     */
    private TabHostActivity				mTabHostActivity;
    /**
     * Null until onCreateUI finds it in the inflated layout, which is why several methods check it
     * for null before use.
     */
    private PullListForRecents 			mHeyList;
    /**
     * Created in onCreate. The rest of the class reaches the adapter through getHeyListAdapter,
     * which also unwraps it when the list has wrapped it.
     */
    HeyListAdapter			 			mListAdapter;
    /**
     * Set when the load-more row starts a fetch, and cleared by the event listener after any
     * lifestream event. While it is set, further load-more taps are ignored and onRefreshComplete
     * is not called.
     */
    private boolean						mIsLoadingMore;
    private boolean						mInitialized;
    /**
     * The session's handler when a session exists, otherwise a new Handler. Both onHide and
     * onDestroy use it to cancel the refresh runnable.
     */
    private Handler						mRelativeTimeRefreshHandler;
    /**
     * Built by setRelativeTimeRefreshRunnable in onCreate and first posted by onDisplay.
     */
    private Runnable					mRelativeTimeRefreshRunnable;
    
    /**
     * The header button for index 0 of onSelectionChanged (notifications mode).
     */
    private Button                      mNotificationsButton;
    /**
     * The header button for index 1 of onSelectionChanged (aggregate updates mode).
     */
    private Button                      mUpdatesButton;
    /**
     * Opens the filter dialog for the current mode. Its background shows that mode's filter
     * through getFilterButtonImageForValue.
     */
    private ImageButton                 mFilterButton;
    private ImageButton                 mUpdateStatusButton;

    /**
     * AGGREGATE_MODE_ALL lists updates fetched page by page with a load-more row.
     * SOCIAL_NOTIFICATION_MODE lists notifications without one.
     */
    public enum HeyTabMode { AGGREGATE_MODE_ALL,
                             SOCIAL_NOTIFICATION_MODE }

    /**
     * Each constant's number is its row in the aggregate-mode filter dialog. The notification
     * dialog uses a different row order, which getValue and notificationFilterForValue translate.
     */
    public enum HeyTabFilter { FILTER_VIEW_ALL (0),
                               FILTER_MY_UPDATES (1),
                               FILTER_AIM (2),
                               FILTER_FACEBOOK (3),
                               FILTER_INSTAGRAM (4),
                               FILTER_TWITTER (5); 
    
                               private final int value;
                               private HeyTabFilter(int value) { this.value = value; }
                       
                               /**
                                * Returns the dialog row to preselect for this filter in the given
                                * mode. Aggregate mode returns the constant's own value.
                                * Notification mode maps to that dialog's order: FILTER_TWITTER
                                * gives 3, FILTER_INSTAGRAM gives 4, and FILTER_MY_UPDATES has no
                                * notification row, so it falls to 0.
                                */
                               public int getValue(HeyTabMode mode) { int result = 0;
                                                                      if (mode == HeyTabMode.AGGREGATE_MODE_ALL) {
                                                                          result = value;                                                                          
                                                                      }
                                                                      else { // must be SOCIAL_NOTIFICATION_MODE
                                                                          if (this == FILTER_VIEW_ALL) {
                                                                              result = 0;
                                                                          }
                                                                          else if (this == FILTER_AIM) {
                                                                              result = 1;
                                                                          }
                                                                          else if (this == FILTER_FACEBOOK) {
                                                                              result = 2;
                                                                          }
                                                                          else if (this == FILTER_TWITTER) {
                                                                              result = 3;
                                                                          }
                                                                          else if (this == FILTER_INSTAGRAM) {
                                                                              result = 4;
                                                                          }
                                                                          else {
                                                                              result = 0;
                                                                          }
                                                                      }
                                                                      return result; }
                       
                               /**
                                * Turns an aggregate dialog row back into a filter. Rows 0 to 4
                                * match the constants' own values, and any other number gives
                                * FILTER_VIEW_ALL. This method never returns FILTER_TWITTER.
                                */
                               public static HeyTabFilter aggregateFilterForValue(int value) { HeyTabFilter result = FILTER_VIEW_ALL;
                                                                                               switch (value) {
                                                                                                 case 0:  result = FILTER_VIEW_ALL;
                                                                                                          break;
                                                                                                 case 1:  result = FILTER_MY_UPDATES;
                                                                                                          break;
                                                                                                 case 2:  result = FILTER_AIM;
                                                                                                          break;
                                                                                                 case 3:  result = FILTER_FACEBOOK;
                                                                                                          break;
                                                                                                 case 4:  result = FILTER_INSTAGRAM;
                                                                                                          break;
                                                                                                 default: result = FILTER_VIEW_ALL;
                                                                                                          break;
                                                                                              }
                                                                                              return result;
                                                                                            }
                                                                                    
                               /**
                                * Turns a notification dialog row back into a filter, in that
                                * dialog's order: 3 is twitter and 4 is instagram. It never returns
                                * FILTER_MY_UPDATES, and out-of-range rows give FILTER_VIEW_ALL.
                                */
                               public static HeyTabFilter notificationFilterForValue(int value) { HeyTabFilter result = FILTER_VIEW_ALL;
                          	                                                                      switch (value) {
                          	                                                                        case 0:  result = FILTER_VIEW_ALL;
                          	                                                                                 break;
                          	                                                                        case 1:  result = FILTER_AIM;
                          	                                                                                 break;
                          	                                                                        case 2:  result = FILTER_FACEBOOK;
                          	                                                                                 break;
                          	                                                                        case 3:  result = FILTER_TWITTER;
                          	                                                                                 break;
                          	                                                                        case 4:  result = FILTER_INSTAGRAM;
                          	                                                                                 break;
                          	                                                                        default: result = FILTER_VIEW_ALL;
                          	                                                                        	     break;
                          	                                                                       }
                          	                                                                       return result;                         	                                                                      
                          	                                                                     }
                               
                               /**
                                * Builds the service_name query fragment passed to the aggregate
                                * and my-updates fetches. FILTER_VIEW_ALL, FILTER_MY_UPDATES and
                                * the fallback branch, which FILTER_TWITTER reaches, all give the
                                * same three-service list.
                                */
                               public static String getUpdatesFilterStringForValue(HeyTabFilter filter) {
                                                           String result;
                                                           if (filter == FILTER_VIEW_ALL) {
                                                        	   result = "service_name=aim,facebook,instagram";
                                                           }
                                                           else if (filter == FILTER_MY_UPDATES) {
                                                        	   result = "service_name=aim,facebook,instagram";
                                                           }
                                                           else if (filter == FILTER_AIM) {
                                                        	   result = "service_name=aim";
                                                           }
                                                           else if (filter == FILTER_FACEBOOK) {
                                                        	   result = "service_name=facebook";
                                                           }
                                                           else if (filter == FILTER_INSTAGRAM) {
                                                        	   result = "service_name=instagram";
                                                           }
                                                           else {
                                                        	   result = "service_name=aim,facebook,instagram";
                                                           }
                                                           return result;
                               }
                               
                               /**
                                * Builds the service argument for heyGetNotifications.
                                * FILTER_VIEW_ALL and every filter without its own branch,
                                * including FILTER_MY_UPDATES, give the empty string.
                                */
                               public static String getNotificationsFilterStringForValue(HeyTabFilter filter) {
                            	   String result;
                            	   if (filter == FILTER_VIEW_ALL) {
                            		   result = "";
                            	   }
                            	   else if (filter == FILTER_AIM) {
                            		   result = "aim";
                            	   }
                            	   else if (filter == FILTER_FACEBOOK) {
                            		   result = "facebook";
                            	   }
                            	   else if (filter == FILTER_TWITTER) {
                            		   result = "twitter";
                            	   }
                            	   else if (filter == FILTER_INSTAGRAM) {
                            		   result = "instagram";
                            	   }
                            	   else {
                            		   result = "";
                            	   }
                            	   return result;
                               }
                               
                               /**
                                * Returns the localized label used in the dialog rows and in the
                                * "not set up" alert. All six constants have a branch, so the "???"
                                * fallback is reached only for a null filter.
                                */
                               public static String getPrettyStringForValue(HeyTabFilter filter, Context resourceContext) {
                            	   String result;
                            	   if (filter == FILTER_VIEW_ALL) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_view_all);
                            	   }
                            	   else if (filter == FILTER_MY_UPDATES) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_my_updates);
                            	   }
                            	   else if (filter == FILTER_AIM) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_aim);
                            	   }
                            	   else if (filter == FILTER_FACEBOOK) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_facebook);
                            	   }
                            	   else if (filter == FILTER_INSTAGRAM) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_instagram);
                            	   }
                            	   else if (filter == FILTER_TWITTER) {
                            		   result = resourceContext.getString(R.string.hey_tab_filter_twitter);
                            	   }
                            	   else {
                            		   result = "???";
                            	   }
                            	   return result;
                               }
                               
                               /**
                                * Picks the filter button background. Each service filter and
                                * my-updates has its own drawable. FILTER_VIEW_ALL and null share
                                * the generic filter drawable.
                                */
                               public static Drawable getFilterButtonImageForValue(HeyTabFilter filter, Context resourceContext) {
                                                          Drawable result;
                                                          if (filter == FILTER_AIM) {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_aim);
                                                          }
                                                          else if (filter == FILTER_FACEBOOK) {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_facebook);
                                                          }
                                                          else if (filter == FILTER_TWITTER) {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_twitter);
                                                          }
                                                          else if (filter == FILTER_INSTAGRAM) {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_instagram);
                                                          }
                                                          else if (filter == FILTER_MY_UPDATES) {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_my_updates);
                                                          }
                                                          else {
                                                        	  result = resourceContext.getResources().getDrawable(R.drawable.hey_filter_background_filter);
                                                          }
                                                          return result;
                               }
                                                                               
    }
    /**
     * The aggregate-mode and notification-mode filters are kept separately. Switching modes
     * therefore brings back each mode's last choice, and onRefresh and the load-more handler read
     * the one for the current mode.
     */
    private HeyTabFilter aggregateFilter = HeyTabFilter.FILTER_VIEW_ALL;
    private HeyTabFilter notificationFilter = HeyTabFilter.FILTER_VIEW_ALL;
    
    /**
     * Used when the view is built in code. The fields that onCreateUI fills stay null until that
     * method runs.
     */
    public HeyTab(Context context) {
        super(context);
        mTabHostActivity = (TabHostActivity) context;
    }

    /**
     * Used when the view is inflated from XML. It also requires that the context be a
     * TabHostActivity.
     */
    public HeyTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mTabHostActivity = (TabHostActivity) context;
    }
  
    /**
     * Requires that onCreateUI has already run: mHeyList, mLifestreamManager and mEventManager are
     * dereferenced here without null checks. It wires the list, builds the adapter, registers for
     * results and then starts the first three fetches.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        // A pull-down on the list routes to HeyTab.onRefresh, which refetches whichever list the
        // current mode and filter select.
        mHeyList.setOnRefreshListener(new PullListForRecents.OnRefreshListener() {
            public void onRefresh() {
                HeyTab.this.onRefresh();
            }
        });
        
        // The adapter copies the manager's list into its own ArrayList. Later changes to the
        // manager's lists show only after updateHeyList or updateAggregateList pushes them in
        // again.
        if(currentMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE) {
            mListAdapter = new HeyListAdapter(mTabHostActivity, mLifestreamManager.getHeyNotificationsList(), listItemListener);
        } else {
            mListAdapter = new HeyListAdapter(mTabHostActivity, mLifestreamManager.getAggregateNotificationsList(), listItemListener);
        }
        mListAdapter.setHeyTabMode(currentMode);
        mHeyList.setAdapter(mListAdapter);
        mIsLoadingMore = false;
        
        mHeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  HeyListAdapter adapter = HeyTab.this.getHeyListAdapter();
                  
                  if (HeyTab.this.currentMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE) {
                      // The click handler treats list position p as adapter index p - 1. Tapping
                      // list position 1 therefore gives adapter item 0. For the load-more row,
                      // getItem returns null and nothing happens.
                      LifestreamActivity lsa = (LifestreamActivity) adapter.getItem(position - 1);
                      
                      if (lsa != null)
                      {
                          String link = lsa.getLinkURL();
                          if(!StringUtil.isNullOrEmpty(link))
                          {
                              String url = link;
                              // A reauthorization notification opens the fixed manage URL instead
                              // of its own link. This happens only when the notification has a
                              // non-empty link, because of the check above.
                              if(lsa.isReauthNotification()) {
                            	  url = HeyTab.this.getResources().getString(R.string.manage_chat_url);
                              }
                              
                              if(!StringUtil.isNullOrEmpty(url)) {
                            	  Log.d("HeyTab", "launching activity link: " + url);
                                  Intent i = new Intent(HeyTab.this.mTabHostActivity, EmbeddedWebview.class);
                                  i.putExtra("extra_url", url);
                                  HeyTab.this.mTabHostActivity.startActivity(i);
                              }
                          }
                      }
                  } else {
                      // The load-more row sits at adapter index equal to the item count. With 20
                      // items it is adapter index 20, which is list position 21, so 21 - 1 >= 20
                      // selects it.
                      if (position - 1 >= adapter.getLoadMoreIndex()) {
                          Log.d("HeyTab", "Tapped on Load more!");
                          
                          // Stops a second tap from starting a duplicate page fetch before the
                          // first result event clears the flag.
                          if(!mIsLoadingMore) {
                              //fetch more
                              if (HeyTab.this.aggregateFilter == HeyTabFilter.FILTER_MY_UPDATES) {
                                  // The fetch continues the my-updates or aggregate paging that
                                  // matches the current filter, so the next page joins the list
                                  // the user is looking at.
                                  mLifestreamManager.lifestreamGetMyUpdates(HeyTabFilter.getUpdatesFilterStringForValue(aggregateFilter));
                              }
                              else {
                                  mLifestreamManager.lifestreamGetAggregate(HeyTabFilter.getUpdatesFilterStringForValue(HeyTab.this.aggregateFilter));
                              }

                              // This is the load-more cell that getView built most recently. Its
                              // label is hidden and its spinner shown until the result arrives and
                              // the list is rebuilt.
                              View loadView = adapter.getLoadMoreView();
                                  
                              ((TextView)loadView.findViewById(R.id.load_more_cell_text_view)).setVisibility(View.INVISIBLE);
                              ((ProgressBar)loadView.findViewById(R.id.load_more_cell_activity_indicator)).setVisibility(View.VISIBLE);
                              mIsLoadingMore = true;
                          }
                      }
                  }
              }
          });
        
        // Uses the session's handler when a session exists, so the runnable posts go to that
        // handler's thread; otherwise it uses a new Handler on the current thread.
        mRelativeTimeRefreshHandler = Globals.getSession() != null ? Globals.getSession().getHandler() : new Handler();
		// Only creates the runnable. onDisplay posts it, and only when the list already has rows.
		setRelativeTimeRefreshRunnable();

		// The listener is registered before the fetches below, so their result events reach
		// updateHeyList and updateAggregateList.
		mEventManager.addEventListener(mLifestreamEventListener);
		// The first notifications fetch takes no filter argument. Later ones pass the notification
		// filter string.
		mLifestreamManager.heyGetNotifications();
		mLifestreamManager.fetchLifestreamMyInfo();
		// The first aggregate fetch always uses the unfiltered service list, matching the
		// FILTER_VIEW_ALL default of aggregateFilter.
		mLifestreamManager.lifestreamGetAggregate(HeyTabFilter.getUpdatesFilterStringForValue(HeyTabFilter.FILTER_VIEW_ALL));
    }
    
    
    /**
     * Must run before onCreate, and Globals.getSession() must be non-null here. It gets the
     * managers, inflates the content into this layout, wires the header and filter buttons and
     * selects the updates view.
     */
    protected void onCreateUI(final Bundle savedInstanceState) {
        mEventManager = Globals.getSession().getEventManager();
        mLifestreamManager = Globals.getSession().getLifestreamManager();
        // Registers for per-activity updates that are relayed to onActivityUpdated. onDestroy
        // removes the registration.
        mLifestreamManager.addActivityUpdateListener(this);
        
        LayoutInflater inflater = (LayoutInflater)mTabHostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
        // Passing this as the root attaches the inflated content directly to this RelativeLayout,
        // so findViewById below searches it.
        inflater.inflate(R.layout.hey_tab_content, this);
     
        mHeyList = (PullListForRecents) findViewById(R.id.hey_list);
        
        if (mHeyList != null) {
            // Applies the current font preference to the list once it is found.
            mHeyList.notifyFontSizeChanged();
        }
        
        mNotificationsButton = (Button) findViewById(R.id.btn_notifications);
        // The size is 20sp when the larger-font setting is on and 16sp otherwise. setTextSizes
        // repeats this when the setting changes.
        mNotificationsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 20 : 16));
        mNotificationsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HeyTab.this.onSelectionChanged(0);
            }
        });

        mUpdatesButton = (Button) findViewById(R.id.btn_updates);
        // The condition is written negated, but the result is the same as for the notifications
        // button: 16sp normally and 20sp with the larger font.
        mUpdatesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (!Globals.sUseLargerFont ? 16 : 20));
        mUpdatesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HeyTab.this.onSelectionChanged(1);
            }
        });

        mFilterButton = (ImageButton) findViewById(R.id.heytab_filter_button);
        mFilterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap. Its rows, preselected row and handler depend
                // on the mode at tap time.
                AlertDialog.Builder builder = new AlertDialog.Builder(HeyTab.this.mTabHostActivity);

                if (HeyTab.this.currentMode == HeyTabMode.AGGREGATE_MODE_ALL) {
                    // The row order here must match aggregateFilterForValue and HeyTabFilter's
                    // values: view all, my updates, aim, facebook, instagram.
                    CharSequence[] items = { HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_view_all),
                                             HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_my_updates),
                    		                 HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_aim), 
                                             HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_facebook),
                                             HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_instagram) };
                    
                    // getValue in aggregate mode returns the filter's own value, which is its row
                    // in this list. FILTER_INSTAGRAM, for example, preselects row 4.
                    builder.setSingleChoiceItems(items, aggregateFilter.getValue(HeyTab.this.currentMode), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            HeyTabFilter newFilter = HeyTabFilter.aggregateFilterForValue(item);
                            
                            // Choosing the row that is already selected starts no fetch and leaves
                            // the button as it is, but the list is still refreshed and the dialog
                            // closed.
                            if(newFilter != aggregateFilter) {
                                aggregateFilter = newFilter;
                                
                                // Every filter other than my-updates reads the aggregate list. Its
                                // page is reset and the list cleared before the fetch, so the new
                                // results replace the old ones instead of being added to them.
                                if (aggregateFilter != HeyTabFilter.FILTER_MY_UPDATES) {
                                    mLifestreamManager.resetAggregatePage();
                                    mLifestreamManager.clearAggregateList();
                                    
                                    // Runs before the fetch so the list shows the now-empty
                                    // aggregate list at once instead of the previous filter's
                                    // rows.
                                    updateAggregateList();
                                    mLifestreamManager.lifestreamGetAggregate(HeyTabFilter.getUpdatesFilterStringForValue(aggregateFilter));
                                    
                                    /*  Check the user's lifestream_myinfo, if we don't have anything cached, it's likely
                                     *  the user isn't connected.  We'll show Connect if the new filter is just specific to
                                     *  that service.
                                     */
                                    String service = null;

                                    // Both strings pass the filter's label to String.format, so
                                    // the title and message resources are expected to contain a
                                    // format placeholder.
                                    String alertTitle = String.format(getResources().getString(R.string.hey_filter_not_set_up_alert_title), HeyTabFilter.getPrettyStringForValue(aggregateFilter, mTabHostActivity));
                                    String alertMessage = String.format(getResources().getString(R.string.hey_filter_not_set_up_alert_message), HeyTabFilter.getPrettyStringForValue(aggregateFilter, mTabHostActivity));
                                    
                                    // Only the facebook, twitter and instagram filters set a
                                    // service key. View-all and aim leave it null, and the alert
                                    // below then never shows.
                                    if (aggregateFilter == HeyTabFilter.FILTER_FACEBOOK) {
                                        service = "facebook";
                                    }
                                    else if (aggregateFilter == HeyTabFilter.FILTER_TWITTER) {
                                        service = "twitter";
                                    }
                                    else if (aggregateFilter == HeyTabFilter.FILTER_INSTAGRAM) {
                                        service = "instagram";
                                    }
                                    
                                    LifestreamUser myInfo = mLifestreamManager.getMyInfoForServiceKey(service);
                                    // The alert shows only when a service key was set and the
                                    // manager has no user info cached for it. A null result for a
                                    // null key is therefore ignored.
                                    if (myInfo == null && !StringUtil.isNullOrEmpty(service)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mTabHostActivity);
                                        builder.setTitle(alertTitle);
                                        builder.setMessage(alertMessage);
                                        // The cancel button has an empty handler, so pressing it
                                        // only closes the alert.
                                        builder.setNegativeButton(getResources().getString(R.string.hey_filter_not_set_up_cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        // Connect opens the manage URL in EmbeddedWebview so the
                                        // user can link the chosen service.
                                        builder.setPositiveButton(getResources().getString(R.string.hey_filter_not_set_up_connect), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent i = new Intent(mTabHostActivity, EmbeddedWebview.class);
                                                i.putExtra("extra_url", HeyTab.this.getResources().getString(R.string.menu_manage_Hey_url));
                                                mTabHostActivity.startActivity(i);
                                            }
                                        });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                                else {
                                    // The my-updates filter has its own page and list, which are
                                    // reset and cleared the same way before its fetch.
                                    mLifestreamManager.resetUpdatesPage();
                                    mLifestreamManager.clearUpdatesList();
                                    
                                    updateAggregateList();
                                    mLifestreamManager.lifestreamGetMyUpdates(HeyTabFilter.getUpdatesFilterStringForValue(aggregateFilter));
                                }
                                
                                // The button background is updated only when the filter actually
                                // changed.
                                mFilterButton.setBackgroundDrawable(HeyTabFilter.getFilterButtonImageForValue(aggregateFilter, mTabHostActivity));
                            }
                            
                            // Pushes the current mode into the adapter and redraws it if it has
                            // rows.
                            refreshHeyList();
                            dialog.dismiss();
                        }
                    });
                    
                } else if (HeyTab.this.currentMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE) {
                    CharSequence[] items = { HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_view_all),
                    		                 HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_aim),
                    		                 HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_facebook), 
                    		                 HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_twitter),
                    		                 HeyTab.this.mTabHostActivity.getString(R.string.hey_tab_filter_instagram) };

                    // getValue in notification mode maps the stored filter to this list's order.
                    // FILTER_TWITTER, for example, preselects row 3.
                    builder.setSingleChoiceItems(items, notificationFilter.getValue(HeyTab.this.currentMode), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            HeyTabFilter newFilter = HeyTabFilter.notificationFilterForValue(item);
                            
                            if(newFilter != notificationFilter) {
                                notificationFilter = newFilter;
                                
                                // Nothing is cleared before this fetch. The notification list
                                // changes only when the heyGetNotificationsResult event arrives
                                // and updateHeyList copies it in.
                                mLifestreamManager.heyGetNotifications(HeyTabFilter.getNotificationsFilterStringForValue(notificationFilter));
                                
                                /*  Check the user's lifestream_myinfo, if we don't have anything cached, it's likely
                                 *  the user isn't connected.  We'll show Connect if the new filter is just specific to
                                 *  that service.
                                 */
                                String service = null;

                                String alertTitle = String.format(getResources().getString(R.string.hey_filter_not_set_up_alert_title), HeyTabFilter.getPrettyStringForValue(notificationFilter, mTabHostActivity));
                                String alertMessage = String.format(getResources().getString(R.string.hey_filter_not_set_up_alert_message), HeyTabFilter.getPrettyStringForValue(notificationFilter, mTabHostActivity));
                                
                                if (notificationFilter == HeyTabFilter.FILTER_FACEBOOK) {
                                    service = "facebook";
                                }
                                else if (notificationFilter == HeyTabFilter.FILTER_TWITTER) {
                                    service = "twitter";
                                }
                                else if (notificationFilter == HeyTabFilter.FILTER_INSTAGRAM) {
                                    service = "instagram";
                                }
                                
                                // Same check as in aggregate mode: the Connect alert appears only
                                // for a service filter whose user info is not cached.
                                LifestreamUser myInfo = mLifestreamManager.getMyInfoForServiceKey(service);
                                if (myInfo == null && !StringUtil.isNullOrEmpty(service)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mTabHostActivity);
                                    builder.setTitle(alertTitle);
                                    builder.setMessage(alertMessage);
                                    builder.setNegativeButton(getResources().getString(R.string.hey_filter_not_set_up_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.hey_filter_not_set_up_connect), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(mTabHostActivity, EmbeddedWebview.class);
                                            i.putExtra("extra_url", HeyTab.this.getResources().getString(R.string.menu_manage_Hey_url));
                                            mTabHostActivity.startActivity(i);
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                            
                            refreshHeyList();
                            dialog.dismiss();
                            
                            // Unlike the aggregate branch, this sets the button background even
                            // when the same row was chosen again.
                            mFilterButton.setBackgroundDrawable(HeyTabFilter.getFilterButtonImageForValue(notificationFilter, mTabHostActivity));
                        }
                    });
                } 
                
                // If currentMode matched neither branch, the dialog would be shown with no choice
                // list.
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mUpdateStatusButton = (ImageButton) findViewById(R.id.heytab_update_status_button);
        mUpdateStatusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchUpdateStatusIntent = new Intent(mTabHostActivity, LifestreamUpdateStatusActivity.class);
                // Request code 1010 separates this screen's result from the details screen, which
                // uses 1011.
                mTabHostActivity.startActivityForResult(launchUpdateStatusIntent, 1010);
            }
        });
        
        // Make "Updates"/Aggregate the current view since it's the one to select by default
        onSelectionChanged(1);
    }

   
    /**
     * Re-applies the header and row text sizes after the larger-font setting changes.
     */
    public void notifyFontSizeChanged() {
        setTextSizes();
    }
    
    /**
     * Requires that onCreateUI has run, because both header buttons are used without null checks.
     * Notifying the adapter makes every visible row go through layoutViewWithLifestreamActivity
     * again, which reads Globals.sUseLargerFont.
     */
    private void setTextSizes()
    {
        mNotificationsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 20 : 16));
        mUpdatesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (!Globals.sUseLargerFont ? 16 : 20));
        this.notifyDatasetChanged();
        if (mHeyList != null) {
            mHeyList.notifyFontSizeChanged();
        }
    }
    
    
	/**
	 * Does nothing before onCreate has created the adapter.
	 */
	public void notifyDatasetChanged()
	{
		if (mListAdapter != null)
		{
			mListAdapter.notifyDataSetChanged();
		}
	}
    
	/**
	 * Undoes the registrations made in onCreate and onCreateUI. It also stops the self-reposting
	 * runnable, which would otherwise keep running refreshHeyList after the view is gone.
	 */
	public void onDestroy()
	{
		if (mEventManager != null)
		{
			mEventManager.removeEventListener(mLifestreamEventListener);
		}
		if (mLifestreamManager != null)
		{
			mLifestreamManager.removeActivityUpdateListener(this);
		}

    	if (mRelativeTimeRefreshHandler != null)
    	{
    		mRelativeTimeRefreshHandler.removeCallbacks(mRelativeTimeRefreshRunnable);
    	}
    }
    
	/**
	 * Each run redraws the list and posts itself again, so a single post from onDisplay keeps it
	 * going every 30 seconds until onHide or onDestroy removes it.
	 */
	private void setRelativeTimeRefreshRunnable()
	{
		mRelativeTimeRefreshRunnable = new Runnable() {
			public void run()
			{
				refreshHeyList();
				mRelativeTimeRefreshHandler.postDelayed(mRelativeTimeRefreshRunnable, RELATIVE_TIME_REFRESH_INTERVAL);
			}
		};
	}
    
    /**
     * Only redraws. It sets the adapter's mode first, so row types and layouts follow currentMode,
     * and skips notifying an empty adapter.
     */
    private void refreshHeyList() {
        if(mHeyList != null) {
            HeyListAdapter hla = getHeyListAdapter();
            
            if(hla != null) {
                hla.setHeyTabMode(currentMode);
                
            if (hla.getCount() > 0) {
                hla.notifyDataSetChanged();
            }
            }
        }
    }
    
    /**
     * The menu is cleared and inflated again on every call, so the presence title and the network
     * item always reflect the current state.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        mTabHostActivity.getMenuInflater().inflate(R.menu.hey_tab_menu, menu);
        
        MenuItem menuItem = menu.findItem(R.id.menu_presence);
        String title = (String) menuItem.getTitle();
        // The title resource is used as a MessageFormat pattern and filled with the presence state
        // string.
        menuItem.setTitle(MessageFormat.format(title, mTabHostActivity.getPresenceStateString()));
        
        // hide or show no internet icon
        MenuItem netItem = menu.findItem(R.id.network_indicator);
        // The no-internet item shows when the session is either not connected or not online, and
        // is hidden only when both checks pass.
        if(!Globals.getSession().isConnected() || !Globals.getSession().isOnline())
        {
            netItem.setVisible(true);
            netItem.setIcon(this.getResources().getDrawable(R.drawable.no_internet));
            netItem.setTitle("Aim is not connected to internet");
        }
        else
        {
            netItem.setVisible(false);

        }

        
        return true;
    }
    
    
    /**
     * Returns true only for the manage item. The presence item opens its dialog but still returns
     * false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.menu_presence:
            	// The presence dialog belongs to the host activity, so this tab only delegates to
            	// it.
            	mTabHostActivity.showPresenceDialog();
                break;
            case R.id.menu_managehey:
            {
            	MetricsApplication.event("Social Notifications - Manage Notifications Menu Option");
                Intent i = new Intent(mTabHostActivity, EmbeddedWebview.class);
                i.putExtra("extra_url", this.getResources().getString(R.string.menu_manage_Hey_url));
                mTabHostActivity.startActivity(i);
                result = true;
                break;
            }
            default:
                break;
        }

        return result;
    }
    
    
    /**
     * Declares no context menu items, and onContextItemSelected handles none.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
    }
    
    
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }
    
    
    /**
     * Stops the timestamp refresh while the page is off screen. The null checks let it run before
     * onCreate has set up the handler and runnable.
     */
    public void onHide() {
        if (mRelativeTimeRefreshHandler != null && mRelativeTimeRefreshRunnable != null) {
        	mRelativeTimeRefreshHandler.removeCallbacks(mRelativeTimeRefreshRunnable);
        }
    }
    
    
    /**
     * Restarts the 30-second refresh only when the list already has rows. It then marks
     * notifications read if any are unread, clears the manager's data and starts a list refresh.
     */
    public void onDisplay() {
        if (mHeyList != null) {
            HeyListAdapter hla = getHeyListAdapter();
            if(hla != null && hla.getCount() > 0) {
        		mRelativeTimeRefreshHandler.postDelayed(mRelativeTimeRefreshRunnable, RELATIVE_TIME_REFRESH_INTERVAL);
            }
            
            // The unread check reads the manager's notification list, so it runs before
            // clearAllData.
            if (isAnySocialNotificationUnread()) {
                mLifestreamManager.heyMarkNotifications();
                mTabHostActivity.updateHeyUnreadCount();
            }

            mLifestreamManager.clearAllData();
            // A new refresh starts each time the page is displayed, after the manager's data has
            // been cleared.
            mHeyList.onRefresh();
        }
    }
    
    /**
     * The list may wrap the adapter in a WrapperListAdapter. The wrapped adapter is returned when
     * it is a HeyListAdapter, and null is returned otherwise. This throws if mHeyList has not been
     * found yet.
     */
    public HeyListAdapter getHeyListAdapter()
    {
    	ListAdapter la = null;
    	if (mHeyList.getAdapter() instanceof HeyListAdapter)
    		la = (HeyListAdapter)mHeyList.getAdapter();
    	else if (mHeyList.getAdapter() instanceof WrapperListAdapter)
    	{
    		la = ((WrapperListAdapter) mHeyList.getAdapter()).getWrappedAdapter();
    		if (la instanceof HeyListAdapter)
    		{
    			la = (HeyListAdapter)la;
    		}
    		else
    		{
    			la = null;
    		}
    	}

    	return (HeyListAdapter) la; 
    }
      
    /**
     * Keeps its own copy of the activity list and can add one load-more row after it. Rows use
     * three view types: notification layout, load-more cell and aggregate layout.
     */
    private class HeyListAdapter extends BaseAdapter {
    	private LayoutInflater 						mInflater;
    	private ArrayList<LifestreamActivity>		mHeyNotificationsList;
    	private Context								mContext;
    	private boolean								mShowLoadMore;
    	private								        ListViewItemClickListener mListener;
    	private HeyTabMode                          viewMode;
    	        
		/**
		 * The internal list is created before setNotificationList, because that method fills it
		 * only when it is non-null.
		 */
		HeyListAdapter(Context context, ArrayList<LifestreamActivity> list, ListViewItemClickListener aListener) {
            mInflater = LayoutInflater.from(context);
            mHeyNotificationsList = new ArrayList<LifestreamActivity>();  // Need to create an instance for the first time arround since we may remove items later.
            mContext = context;
			mShowLoadMore = false;
			mListener = aListener;
			
			setNotificationList(list);
        }
		        		
		/**
		 * Replaces the contents with newList, skipping mail-prefixed ids and duplicates by equals.
		 * For example, [A, M:1, A] becomes [A]. A null or empty newList leaves the adapter empty
		 * and invalidates it instead of notifying.
		 */
		public void setNotificationList(ArrayList<LifestreamActivity> newList)
		{
			if (mHeyNotificationsList != null)
			{
				mHeyNotificationsList.clear();
				
				if((newList != null) && (newList.size() > 0))
				{
					for(LifestreamActivity lsActivity : newList) {
						if (!lsActivity.getId().startsWith(MAIL_ACTIVITY_PREFIX) && !mHeyNotificationsList.contains(lsActivity)) {
							mHeyNotificationsList.add(lsActivity);
						}
					}
				}
			}
			if (mHeyNotificationsList != null && mHeyNotificationsList.size() > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
		
		/**
		 * The mode is read by getItemViewType and layoutViewWithLifestreamActivity. HeyTab sets it
		 * again in refreshHeyList and in onCreate.
		 */
		public void setHeyTabMode(HeyTabMode newMode) {
		    viewMode = newMode;
		}
		
		/**
		 * This does not notify by itself. updateAggregateList calls it before setNotificationList,
		 * whose notify then picks up the new count.
		 */
		public void setShowsLoadMore(boolean showLoadMore) {
		    mShowLoadMore = showLoadMore;
		}
		
		/**
		 * Adds one for the load-more row. For example, 20 activities with load-more shown gives
		 * 21.
		 */
		public int getCount() {
		    if (mHeyNotificationsList != null) {
		        return mHeyNotificationsList.size() + (mShowLoadMore ? 1 : 0);
		    } else {
		        return 0;
		    }
		}
		
		/**
		 * Returns null for the load-more index and for any out-of-range position. getView relies
		 * on that null to recognize the load-more row.
		 */
		public Object getItem(int position) {
		    LifestreamActivity lsActivity = null;
		    
		    if(position >= 0 && mHeyNotificationsList != null && position < mHeyNotificationsList.size()) {
		        lsActivity = mHeyNotificationsList.get(position);
		    }
		    
		    return lsActivity;
		}
		
		public long getItemId(int position) {
		    return position;
		}
		    
		private View loadMoreView;
		
		/**
		 * Type 1 is the load-more row. Type 0 is used for every notification-mode row and for
		 * aggregate rows whose service contains "instagram". Type 2 is the aggregate layout. This
		 * keeps recycled views on the same layout that layoutViewWithLifestreamActivity would
		 * inflate.
		 */
		public int getItemViewType(int position) {
		    int result = 0;
		    
		    if(position >= mHeyNotificationsList.size()) {
		        result = 1;  // load more cell
		    } else {
		        if (viewMode != HeyTabMode.SOCIAL_NOTIFICATION_MODE)
		        {
		        	LifestreamActivity activity = (LifestreamActivity)getItem(position);
		        	if (activity.getUser().getService().contains("instagram"))
		        	{
		        		result = 0;
		        	}
		        	else
		        	{
		        		result = 2;	
		        	}
		        }
		    }
		    
		    return result;
		}
		
		/**
		 * Must stay equal to the number of types getItemViewType can return, which is 0, 1 and 2.
		 */
		public int getViewTypeCount() {
		    return 3;
		}
		
		/**
		 * Holds the load-more cell from the last getView that built one. The item click handler
		 * switches it to a spinner.
		 */
		public View getLoadMoreView() {
		    return loadMoreView;
		}
		
		/**
		 * The load-more row always follows the last activity, so its index equals the activity
		 * count.
		 */
		public int getLoadMoreIndex() {
		    return mHeyNotificationsList.size();
		}
		
		/**
		 * Relays out an updated activity's row only when it is currently on screen. indexOf
		 * returns -1 for an activity that is not in the list, which fails the visibility check, so
		 * nothing happens.
		 */
		public void updateRowForLifestreamActivity(LifestreamActivity updatedActivity, ListView listView, Activity baseActivity) {
		    // Find the index for this and update it, if it exists in the list
		    int index = 0;
		    int firstVisiblePosition = listView.getFirstVisiblePosition();
		    int lastVisiblePosition = listView.getLastVisiblePosition();
		        
		    index = mHeyNotificationsList.indexOf(updatedActivity);
		        
		    if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
		            
		        // Child index is the list position minus the first visible position, and the list
		        // position is the adapter index plus one. With firstVisible 3 and index 5, the
		        // child is 5 + 1 - 3 = 3.
		        View view = listView.getChildAt(index + 1 - firstVisiblePosition);
		        final View targetView = view;
		        // The relayout goes through runOnUiThread so the row's views are changed on the UI
		        // thread, whatever thread delivered the update.
		        baseActivity.runOnUiThread(new Runnable() { public void run() { layoutViewWithLifestreamActivity(updatedActivity, targetView); }});
		    }
		}
		
		/**
		 * Inflates a new row when convertView is null, or reuses the holder stored in its tag. It
		 * then binds the icon, name, time, title, body and thumbnail. For aggregate rows it also
		 * binds likes, comments and media thumbnails. The holder type read from the tag depends on
		 * getItemViewType keeping layouts apart.
		 */
		@SuppressLint("NewApi") private View layoutViewWithLifestreamActivity(LifestreamActivity lsActivity, View convertView)
		{
		    ViewHolder holder;
			if (convertView == null)
			{
				// This condition must match getItemViewType and the aggregate branch further down.
				// Notification rows and "instagram" rows get the simple layout and a plain
				// ViewHolder.
				if (viewMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE || lsActivity.getUser().getService().contains("instagram"))
				{
				    convertView = mInflater.inflate(R.layout.lifestream_list_entry, null);
				    convertView.setDrawingCacheEnabled(false);
					holder = new ViewHolder();
					holder.mBuddyIcon = (ImageView) convertView.findViewById(R.id.buddy_icon);					
					holder.mTimestamp = (TextView) convertView.findViewById(R.id.conv_timestamp);
					holder.mName = (TextView) convertView.findViewById(R.id.name);
					holder.mTitleHtml = (TextView) convertView.findViewById(R.id.title_html);
					holder.mBodyHtml = (TextView) convertView.findViewById(R.id.body_html);
					holder.mImage = (ImageView) convertView.findViewById(R.id.photo);
					holder.mServiceIcon = (ImageView) convertView.findViewById(R.id.service_icon);
					convertView.setTag(holder);
				}
				else
				{
					// Get Aggregate View            
					convertView = mInflater.inflate(R.layout.lifestream_aggregate_list_entry, null);
					convertView.setDrawingCacheEnabled(false);
					holder = new AggregateViewHolder();
					holder.mBuddyIcon = (ImageView) convertView.findViewById(R.id.aggregate_buddy_icon);                    
			        holder.mName = (TextView) convertView.findViewById(R.id.aggregate_source_name);
			        holder.mServiceIcon = (ImageView) convertView.findViewById(R.id.aggregate_service_icon);
			        holder.mTitleHtml = (TextView) convertView.findViewById(R.id.aggregate_action_label);
			        holder.mBodyHtml = (TextView) convertView.findViewById(R.id.aggregate_body_label);
			        holder.mTimestamp = (TextView) convertView.findViewById(R.id.aggregate_timestamp);
			        ((AggregateViewHolder)holder).mActionContainer = (LinearLayout) convertView.findViewById(R.id.aggregate_action_container);
			        ((AggregateViewHolder)holder).mLikeButton = (Button) convertView.findViewById(R.id.aggregate_like_button);
			        ((AggregateViewHolder)holder).mCommentButton = (Button) convertView.findViewById(R.id.aggregate_comment_button);
			        ((AggregateViewHolder)holder).mOtherLikesButton = (Button) convertView.findViewById(R.id.aggregate_like_count_button);
			        ((AggregateViewHolder)holder).mOtherCommentsButton = (Button) convertView.findViewById(R.id.aggregate_comment_count_button);
			        ((AggregateViewHolder)holder).mMediaContainer = (LinearLayout) convertView.findViewById(R.id.media_container);
			        ((AggregateViewHolder)holder).mHasMoreMedia = (ImageView) convertView.findViewById(R.id.has_more_media);
                    convertView.setTag(holder);
				}
			}
			else
			{
				// A recycled row already holds its views in the tag, so no lookups are repeated.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Sizes are applied on every bind, so a changed font setting reaches recycled rows
			// too: 18, 18 and 15sp with the larger font, 14, 15 and 12sp without it.
			holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 18 : 14));
			holder.mTitleHtml.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 18 : 15));
			holder.mTimestamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 15 : 12));
			if (holder instanceof AggregateViewHolder)
			{
				((AggregateViewHolder)holder).mLikeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 16 : 12));
				((AggregateViewHolder)holder).mCommentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 16 : 12));
				((AggregateViewHolder)holder).mOtherLikesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 16 : 12));
				((AggregateViewHolder)holder).mOtherCommentsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 16 : 12));
			}
			
			
			
            // The holder stores the bound activity, so click handlers created below read the row's
            // current activity.
            holder.mActivity = lsActivity;
            holder.mIconUrl = holder.mActivity.getUser().getBuddyIconUrl();
            // download and display buddy icon
            if(holder.mBuddyIcon != null && !StringUtil.isNullOrEmpty(holder.mIconUrl)) {
                AIMUtils.loadUrlIntoImageViewWithPlaceholder(holder.mIconUrl, holder.mBuddyIcon, R.drawable.placeholderbuddy);
            } else {
                holder.mBuddyIcon.setImageBitmap(Globals.sDefaultBuddyIcon);
            }
            
            if (holder.mTimestamp != null)
            {
            	// The timestamp is divided by 1000 before formatting; for example, 1500000 becomes
            	// 1500.
            	String time = TimestampManager.getShortRelativeTimestamp((long)(holder.mActivity.getTimestamp() / 1000));                  
            	holder.mTimestamp.setText(time);
            }
            
			if(holder.mName != null)
			{
				holder.mName.setText(holder.mActivity.getUser().getServiceDisplayName());
				
				// The name shown is the service user name, or the display name when that is empty.
				// It replaces the service display name set just above.
				String displayName = holder.mActivity.getUser().getServiceUserName();
				
				if (StringUtil.isNullOrEmpty(displayName)) {
					displayName = holder.mActivity.getUser().getDisplayName();
				}
				
				holder.mName.setText(displayName);
			}
            
            if(holder.mServiceIcon != null)
            {
                // Matching is by substring on the lowercased, trimmed service name. Any service
                // that contains none of the three keys gets the aim icon.
                String serviceName = holder.mActivity.getUser().getService().toLowerCase().trim();
                
                if(serviceName.contains("facebook")) {
                	holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_facebook);
                }
                else if(serviceName.contains("twitter")) {
                	holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_twitter);
                }
                else if(serviceName.contains("instagram")) {
                	holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_instagram);
                }
                else {
                	// Just go ahead and assume every other kind of service is related to AIM.
                	holder.mServiceIcon.setImageResource(R.drawable.hey_favicon_aim);
                }
            }
            
            // Prefers the HTML title and falls back to the plain title. Both go through
            // Html.fromHtml, then underlines are removed from the resulting spans and the text is
            // capped at five ellipsized lines.
            String title = holder.mActivity.getTitleHTML();
            
            if(StringUtil.isNullOrEmpty(title)) {
                title = holder.mActivity.getTitle();
            }            
            if(holder.mTitleHtml != null)
            {
            	holder.mTitleHtml.setText(Html.fromHtml(title));
            	StringUtil.removeUnderlines((Spannable)holder.mTitleHtml.getText());
            	holder.mTitleHtml.setMaxLines(5);
            	holder.mTitleHtml.setEllipsize(TextUtils.TruncateAt.END);
            }
            
            if(holder.mImage != null)
            {
	          	// Only the notification layout sets mImage; the aggregate holder leaves it null,
	          	// so this block is skipped for aggregate rows. The image's tag holds the thumbnail
	          	// target, or the activity URL when that is empty.
	          	if(holder.mImage != null && !StringUtil.isNullOrEmpty(lsActivity.getThumbnail()))
	          	{
	          		// download and display thumbnail
	          		String url = lsActivity.getThumbnailTarget();
	          		if(StringUtil.isNullOrEmpty(url))
	          		{
	          			url = lsActivity.getActivityURL();
	          		}
	          		
	          		// click handler points to the link or activity url
	          		holder.mImage.setTag(url);
	          		holder.mImage.setScaleType(ImageView.ScaleType.CENTER);
	          		holder.mImage.setVisibility(View.VISIBLE);
	          		AIMUtils.loadUrlIntoImageViewWithPlaceholder(lsActivity.getThumbnail(), holder.mImage, R.drawable.photo_placeholder);
	          	}
	          	else 
	          	{
	          		// Hiding the image when there is no thumbnail stops a recycled row from
	          		// showing the previous activity's picture.
	          		holder.mImage.setVisibility(View.GONE);
	          	}
            }
            
            if(holder.mBodyHtml != null)
            {
	          	// clear status of body view
	          	if(StringUtil.isNullOrEmpty(holder.mActivity.getBody()))
	          	{
	          		holder.mBodyHtml.setVisibility(View.GONE);
	          	}
	          	else
	          	{
	          	    holder.mBodyHtml.setText(Html.fromHtml(holder.mActivity.getBody()));
	          	    StringUtil.removeUnderlines((Spannable)holder.mBodyHtml.getText());
	          	    holder.mBodyHtml.setVisibility(View.VISIBLE);
	          	    holder.mBodyHtml.setMaxLines(5);
	          	   	holder.mBodyHtml.setEllipsize(TextUtils.TruncateAt.END);
	          	}
            }
                        
            // The final copy lets the anonymous click handlers below use the holder.
            final ViewHolder holder1 = holder;
            
			// A plain tap opens the activity through the shared ListViewItemClickListener without
			// focusing the comment field.
			View.OnClickListener itemHandler = new View.OnClickListener() 
            {
            	public void onClick(View view) 
            	{
            		if (mListener != null)
            		{
            			mListener.clickedActivity = holder1.mActivity;
            			mListener.launchActivity(false);
            		}
            	}
            };
            
            // This condition mirrors the layout choice above. Rows that pass were inflated with
            // the aggregate layout, so the cast to AggregateViewHolder below holds.
            if (viewMode == HeyTabMode.AGGREGATE_MODE_ALL && !lsActivity.getUser().getService().contains("instagram"))
            {
            	convertView.setOnClickListener(itemHandler);
            	holder.mBuddyIcon.setOnClickListener(itemHandler);
            	holder.mName.setOnClickListener(itemHandler);
            	holder.mBodyHtml.setOnClickListener(itemHandler);
            	holder.mTitleHtml.setOnClickListener(itemHandler);
            	holder.mTimestamp.setOnClickListener(itemHandler);

            	final AggregateViewHolder aggregateHolder = (AggregateViewHolder)holder;
            	
            	
            	boolean userLiked = aggregateHolder.mActivity.isUserLiked();

            	// Set other likes state (aggregateHolder is allowed to change status if user has liked/unliked)
            	if(aggregateHolder.mActivity.getLikeCount() == 0) 
            	{
            		aggregateHolder.mOtherLikesButton.setVisibility(View.GONE);
            	} 
            	else 
            	{
            		aggregateHolder.mOtherLikesButton.setVisibility(View.VISIBLE);
            		aggregateHolder.mOtherLikesButton.setText(lsActivity.getPrettyLikeString());

                    aggregateHolder.mOtherLikesButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // launch the like lists activity
                            Intent i = new Intent(HeyListAdapter.this.mContext, LifestreamLikesListActivity.class);
                            Bundle extras = new Bundle();
                            // The likes screen receives only the activity id under "activityId".
                            extras.putString("activityId", aggregateHolder.mActivity.getId());
                            i.putExtras(extras);
                            HeyListAdapter.this.mContext.startActivity(i);
                        }});
            	}
            	
            	// Set likes button state
            	aggregateHolder.mLikeButton.setText(userLiked ?
            			HeyTab.this.getResources().getString(R.string.unlike) :
            				HeyTab.this.getResources().getString(R.string.like));
            	
            	// When connected, the tap toggles the like and updates the button at once: it
            	// shows unlike or like and puts a loading label on the count. The completion
            	// listeners are empty, so the labels stay as set here until the row is laid out
            	// again. When not connected, only a toast appears.
            	aggregateHolder.mLikeButton.setOnClickListener(new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
	            		try
	            		{
		            		if(Globals.getSession().isConnected())
		            		{        			
			            		if (!aggregateHolder.mActivity.isUserLiked())
			                    {
			            			aggregateHolder.mActivity.addLike(new LifestreamActivity.OnLikeEventListener() {
			            				public void onAddLikeCompleted(boolean successful) {
			            				}});
			            			aggregateHolder.mLikeButton.setText(HeyTab.this.getResources().getString(R.string.unlike));
		            				aggregateHolder.mOtherLikesButton.setVisibility(View.VISIBLE);
			            			aggregateHolder.mOtherLikesButton.setText(HeyTab.this.getResources().getString(R.string.loading_));
			                    }
			                    else
			                    { 
			                        aggregateHolder.mActivity.deleteLike(new LifestreamActivity.OnUnlikeEventListener() {
			            				public void onDeleteLikeCompleted(boolean successful) {
			            				}});
			                        aggregateHolder.mLikeButton.setText(HeyTab.this.getResources().getString(R.string.like));
			                        aggregateHolder.mOtherLikesButton.setText(HeyTab.this.getResources().getString(R.string.loading_));
			                    }
		            		}
		            		else
		            		{
		            			Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.no_connectivity_toast), Toast.LENGTH_SHORT).show();
		            		}
	            		}
	            		catch(NullPointerException npe)
	            		{
	            			// A NullPointerException raised during the toggle is caught and only
	            			// printed.
	            			npe.printStackTrace();
	            		}
	            	}
	            });
            	
            	
            	// The comment button uses the same launch path as a tap, but passes true so the
            	// details screen focuses its input field.
            	View.OnClickListener 		commentListener = new View.OnClickListener()
					            	{
					                    public void onClick(View view)
					                    {
					                		if (mListener != null)
					                		{
					                			mListener.clickedActivity = holder1.mActivity;
					                			mListener.launchActivity(true);
					                		}
					                    }
					            	};
            	aggregateHolder.mCommentButton.setOnClickListener(commentListener);
            	
            	// Shows only one row of media thumbnails, as many as fit, plus a "more" indicator
            	// when some do not fit. Example: 720px wide at density 2 gives 90px thumbnails,
            	// 10px spacing and a 200px margin. 720 - (200 + 20) = 500, and 500 / (90 + 10) =
            	// 5, so 7 items show 5 and the indicator.
            	if (lsActivity.getMedia() != null && (lsActivity.getMedia().size() > 0))
            	{
            	    final int thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, HeyTab.this.getContext().getResources().getDisplayMetrics());
            	    final int thumbnailHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, HeyTab.this.getContext().getResources().getDisplayMetrics());
            	    final int thumbnailSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, HeyTab.this.getContext().getResources().getDisplayMetrics());
            	    
            		// Show the media view
            		aggregateHolder.mMediaContainer.setVisibility(View.VISIBLE);
            		// Recycled rows still hold the previous activity's thumbnails, so they are
            		// removed before new ones are added.
            		aggregateHolder.mMediaContainer.removeAllViews();
            		
            		LinearLayout rowLayout = new LinearLayout(mContext);
            		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            		layout.setMargins(0,0,0,thumbnailSpacing);
            		aggregateHolder.mMediaContainer.addView(rowLayout, layout);
            		
            		// Based on how many photo thumbnails will fit on a row, add the media
            		DisplayMetrics metrics = HeyTab.this.getResources().getDisplayMetrics();
            		int screenWidth = metrics.widthPixels;
            		int marginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
            		screenWidth -= (marginWidth + (thumbnailSpacing * 2));
            		
            		final int maxThumbnailsPerRow = screenWidth / (thumbnailWidth + thumbnailSpacing);
            					
					int mediaItemCount  = lsActivity.getMedia().size();
					int totalThumbnails = mediaItemCount;
					boolean hasMoreMedia = false;
					
					// If we have more media than "max" items per row, limit the display amount
					// to that and show the "more" indicator.
					if (mediaItemCount > maxThumbnailsPerRow)
					{
						totalThumbnails = maxThumbnailsPerRow;
						hasMoreMedia = true;
					}
					
					for (int i=0; i < totalThumbnails; i++)
					{
						LifestreamMediaItem item = lsActivity.getMedia().get(i);
						ImageView thumbImageView = new ImageView(mContext);
						thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						
						// Prefers the big image. Otherwise it tags the view with the entry URL and
						// loads the small thumbnail. If both are missing, an empty ImageView still
						// takes a slot.
						String imageUrl = item.getBigImage();
						
	            		if(!StringUtil.isNullOrEmpty(imageUrl))
	            		{
	            			AIMUtils.loadUrlIntoImageViewWithPlaceholder(imageUrl, thumbImageView, R.drawable.photo_placeholder);
	            		} 
	            		else if(!StringUtil.isNullOrEmpty(item.getEntryURL()) &&
	           		    		 !StringUtil.isNullOrEmpty(item.getThumbnailURL()))
	                	{
	                		// set click handler and download thumbnail if big image url is not present
	    	           		thumbImageView.setTag(item.getEntryURL());
	    	           		AIMUtils.loadUrlIntoImageViewWithPlaceholder(item.getThumbnailURL(), thumbImageView, R.drawable.photo_placeholder);
	                	}
						
	            		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
	            		layoutParams.setMargins(0,0,thumbnailSpacing,0);
	            		rowLayout.addView(thumbImageView, layoutParams);
					}
					
					if (hasMoreMedia)
					{
						// Show the "more" indicator
						aggregateHolder.mHasMoreMedia.setVisibility(View.VISIBLE);
					}
					else
					{
						// Don't show "more" indicator
						aggregateHolder.mHasMoreMedia.setVisibility(View.GONE);
					}
            	}
            	else
            	{
            		// Clear old media and hide the view
            		aggregateHolder.mMediaContainer.removeAllViews();
            		aggregateHolder.mMediaContainer.setVisibility(View.GONE);
            		aggregateHolder.mHasMoreMedia.setVisibility(View.GONE);
            	}
            	
            	
            	// Set comments state
            	int numComments = aggregateHolder.mActivity.getCommentCount();
            	// The comment-count button shows only for one or more comments and reads "1
            	// comment" or, for example, "3 comments". Tapping it opens the activity like a
            	// plain tap.
            	boolean showCommentButton = (numComments > 0) ? true : false;
            	aggregateHolder.mOtherCommentsButton.setVisibility(showCommentButton ? View.VISIBLE : View.GONE);
            	aggregateHolder.mOtherCommentsButton.setText(numComments + " comment" + (numComments == 1 ? "" : "s"));
	            // Make it open the activity of which the comments belong to
            	aggregateHolder.mOtherCommentsButton.setOnClickListener(itemHandler);
            	
            	boolean commentsVisible = (aggregateHolder.mOtherCommentsButton.getVisibility() == View.VISIBLE) ? true : false;
            	boolean likesVisible = (aggregateHolder.mOtherLikesButton.getVisibility() == View.VISIBLE) ? true : false;
            	
            }
            
	          // An unread notification row fades its background over 1000ms and is marked read
	          // right away, so only its first display animates. The tab's unread count is then
	          // updated. mutate gives this row its own drawable state, so starting the transition
	          // does not affect other rows that use the same drawable.
	          if(!holder.mActivity.isRead() && viewMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE) {
	              TransitionDrawable transition = (TransitionDrawable) HeyTab.this.getResources().getDrawable(R.drawable.hey_list_item_transition_drawable).mutate();
	              convertView.setBackgroundDrawable(transition);
	              transition.startTransition(1000);
	              holder.mActivity.setRead(true);
	              
	              // Don't forget to update unread line count
	              HeyTab.this.mTabHostActivity.updateHeyUnreadCount();
	          } else {
	              // clear status of background
	              convertView.setBackgroundResource(android.R.color.white);
	          }
            

			return convertView;
		}
		
		/**
		 * Binds activity rows through layoutViewWithLifestreamActivity. The load-more row is
		 * inflated new on each call instead of using convertView, and is recorded in loadMoreView
		 * with its spinner hidden. A null item at any other position returns null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    LifestreamActivity lsActivity = (LifestreamActivity) getItem(position);
		    View view = null;
		    
		    if(lsActivity == null) {
		        int loadMoreIndex = HeyListAdapter.this.getLoadMoreIndex();
		        
		        if(position == loadMoreIndex) {
		            // show Load More cell
		            view = mInflater.inflate(R.layout.load_more_cell, null);
		            TextView titleView = (TextView)view.findViewById(R.id.load_more_cell_text_view);
                    ProgressBar activityIndicator = (ProgressBar)view.findViewById(R.id.load_more_cell_activity_indicator);
                    
                    titleView.setTextColor(Color.BLACK);
                    activityIndicator.setVisibility(View.INVISIBLE);
		            loadMoreView = view;
		        }
		    } else {
		        view = layoutViewWithLifestreamActivity(lsActivity, convertView);
		    }
		    
		    return view;
		}
    }
    
    /**
     * One shared instance serves every row. Callers set clickedActivity and then call
     * launchActivity. An "instagram" activity opens its first media item's entry URL in
     * EmbeddedWebview, and does nothing when it has no media or that URL is empty. Any other
     * activity opens the details screen with its id and the keyboard flag, using request code
     * 1011.
     */
    private class ListViewItemClickListener
    {
    	public LifestreamActivity clickedActivity;
    	
    	public void launchActivity(boolean showKeyboard)
    	{
        	if (clickedActivity != null)
        	{
				// This check is an exact, case-insensitive match on the service name, unlike the
				// substring matches used for layout and icon choice.
				if((clickedActivity.getUser().getService().toLowerCase().equals("instagram")))
				{
	            	if (clickedActivity.getMedia().size() > 0)
	            	{
	            		LifestreamMediaItem mediaItem = clickedActivity.getMedia().get(0);
	            		if (!StringUtil.isNullOrEmpty(mediaItem.getEntryURL())) {
	                        Intent i = new Intent(mTabHostActivity, EmbeddedWebview.class);
	                        i.putExtra("extra_url", mediaItem.getEntryURL());
	                        mTabHostActivity.startActivity(i);
	            		}
		            }
				}
				else
				{
					Intent launchDetailsIntent = new Intent(mTabHostActivity, LifestreamActivityDetailsActivity.class);
			        launchDetailsIntent.putExtra("activityId", clickedActivity.getId());
			        launchDetailsIntent.putExtra("focusField", showKeyboard);
			        mTabHostActivity.startActivityForResult(launchDetailsIntent, 1011);
				}
	    		
        	}
        }
	};
    
    /**
     * Caches one row's child views together with the bound activity. Fields the chosen layout does
     * not use stay null, which the binding code checks before touching mImage and other optional
     * views.
     */
    private class ViewHolder
    {
          ImageView mServiceIcon = null;
          ImageView mBuddyIcon = null;
          TextView mTimestamp = null;
          TextView mName = null;
          TextView mTitleHtml = null;
          TextView mBodyHtml = null;
          ImageView mImage = null;
          LifestreamActivity mActivity;
          String mIconUrl;
    }
     
    
    /**
     * Adds the like, comment, count and media views that only the aggregate layout inflates.
     */
    private class AggregateViewHolder extends ViewHolder
    {
         Button mLikeButton = null;
         Button mCommentButton = null;
         Button mOtherLikesButton = null;
         Button mOtherCommentsButton = null;
         LinearLayout mActionContainer = null;
         LinearLayout mMediaContainer = null;
         ImageView mHasMoreMedia = null;
    }
     
    
    /**
     * Applies a notifications result only in notification mode, and an aggregate or
     * single-lifestream result only in aggregate mode. A result for the other mode is not shown
     * until a mode switch reads the manager's lists again. The pull header is completed only when
     * no load-more is pending. mIsLoadingMore is cleared after every event, whatever its type.
     */
    private EventListener<LifestreamEvent> mLifestreamEventListener = new EventListener<LifestreamEvent>() {
        public boolean onEvent(LifestreamEvent e) {
        	String eventType = e.getType();

        	if((eventType != null) && eventType.equalsIgnoreCase("heyGetNotificationsResult")
        			&& (HeyTab.this.currentMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE)) {
        		HeyTab.this.updateHeyList();
        		if(!mIsLoadingMore) {
        			HeyTab.this.mHeyList.onRefreshComplete();
        		}
        	} else if((eventType != null) && (eventType.equalsIgnoreCase("getAggregatedResult") 
        	    					|| eventType.equalsIgnoreCase("getSingleLifestreamResult"))  
        	    					&& (HeyTab.this.currentMode == HeyTabMode.AGGREGATE_MODE_ALL)
        	    					) {
        	        HeyTab.this.updateAggregateList();
        		if(!mIsLoadingMore) {
        			HeyTab.this.mHeyList.onRefreshComplete();
        		}
        	}

			// done loading more items
		    mIsLoadingMore = false;
		    return false;
	    }
	};

    /**
     * Notification mode never shows the load-more row. The adapter copies the manager's current
     * notification list.
     */
    public void updateHeyList() {
        if(mHeyList != null) {
            mHeyList.prepareForRefresh();
            
            ArrayList<LifestreamActivity> heyList = mLifestreamManager.getHeyNotificationsList();
            HeyListAdapter hla = getHeyListAdapter();
            
            if (hla != null) {
                hla.setNotificationList(heyList);
                hla.setShowsLoadMore(false);
            }
        }
    }

    /**
     * Reads the my-updates or the aggregate list and its has-more flag, depending on the filter.
     * The load-more row appears only when the list is non-empty and the manager reports more
     * pages. It is set before setNotificationList, so that method's notify sees the final count.
     */
    public void updateAggregateList() {
        if(mHeyList != null) {
            mHeyList.prepareForRefresh();
            
            ArrayList<LifestreamActivity> aggregateList;
            boolean hasMoreData = false;
            
            if (aggregateFilter == HeyTabFilter.FILTER_MY_UPDATES) {
                aggregateList = mLifestreamManager.getMyUpdatesNotificationsList();
                hasMoreData = mLifestreamManager.updatesHasMore();
            }
            else {
                aggregateList = mLifestreamManager.getAggregateNotificationsList();
                hasMoreData = mLifestreamManager.aggregateHasMore();
            }
                      
            HeyListAdapter hla = getHeyListAdapter();
            
            if (hla != null) {
                if (aggregateList.size() > 0) {
                    hla.setShowsLoadMore(hasMoreData);
                } else {
                    hla.setShowsLoadMore(false);
                }
                
                hla.setNotificationList(aggregateList);
            }
        }
    }
    
    /**
     * Counts only notifications that pass the manager's filterHeyNotifications, and stops at the
     * first unread one. An empty list gives false.
     */
    private boolean isAnySocialNotificationUnread() {
        ArrayList<LifestreamActivity> hnl = mLifestreamManager.getHeyNotificationsList();
        boolean foundUnread = false;
        
        for (LifestreamActivity lsa : hnl) {
            if (mLifestreamManager.filterHeyNotifications(lsa)) {
                if (!lsa.isRead()) {
                    foundUnread = true;
                    break;
                }
              }
           }
            
        return foundUnread;
    }
   
 // *** ViewPagerViewContract Methods ***
	public void onViewDisplayed() {
	    // Records the page view first, then runs the same display path as onDisplay.
	    MetricsApplication.pageview("Social Notifications (PV)");
	    onDisplay();
	}
	
	
	/**
	 * Leaving the page only cancels the timestamp refresh.
	 */
	public void onViewAway() {
	    onHide();
	}
 // *** END ViewPagerViewContract Methods ***
	
	private void onSelectionChanged(int index) {
	    // Unselect what was selected
	    mNotificationsButton.setSelected(index == 0 ? true : false);
	    // Index 0 selects the notifications button and index 1 the updates button. The callers in
	    // this class pass only 0 or 1.
	    mUpdatesButton.setSelected(index == 1 ? true : false);
	    
	    // Do whatever's necessary based on the current selection
	    if (index == 0) {
	        // Switching to notifications shows the cached list at once, sets the button to the
	        // notification filter's image and then starts a list refresh.
	        currentMode = HeyTabMode.SOCIAL_NOTIFICATION_MODE;
	        updateHeyList();
	        
	        mFilterButton.setBackgroundDrawable(HeyTabFilter.getFilterButtonImageForValue(notificationFilter, mTabHostActivity));
	        
	        if (mHeyList != null) {
                mHeyList.onRefresh();
            }
	    }
	    else {
	        // Any index other than 0 selects aggregate mode and shows the my-updates or aggregate
	        // list, depending on the saved aggregate filter.
	        currentMode = HeyTabMode.AGGREGATE_MODE_ALL;
	        updateAggregateList();
	        
	        mFilterButton.setBackgroundDrawable(HeyTabFilter.getFilterButtonImageForValue(aggregateFilter, mTabHostActivity));
	        
	        if (mHeyList != null) {
                mHeyList.onRefresh();
            }
	    }
	    
	    // Pushes the new mode into the adapter, so row types and layouts change together with the
	    // list contents.
	    refreshHeyList();
	    
	    // scroll to top
        if(mHeyList.getAdapter() != null && mHeyList.getAdapter().getCount() > 1) {
            // List position 1 holds adapter item 0, so this shows the first activity. It is
            // skipped unless the list has more than one row.
            mHeyList.setSelection(1);
        }
	}
    
    
    /**
     * Requires that the list still has a HeyListAdapter; getHeyListAdapter returning null would
     * throw here.
     */
    @Override
    public void onActivityUpdated(LifestreamActivity updatedActivity) {
        getHeyListAdapter().updateRowForLifestreamActivity(updatedActivity, mHeyList, mTabHostActivity);
    }

    /**
     * Field initializers run before the constructor bodies, so this shared listener exists when
     * onCreate passes it to the adapter.
     */
    private ListViewItemClickListener listItemListener = new ListViewItemClickListener();
    
    // For pull to refresh
    public void onRefresh() {
        // In notification mode the list is replaced only when the result event arrives. In
        // aggregate mode the matching list is cleared and its page reset first, so a pull reloads
        // from the first page with the current filter.
        if(currentMode == HeyTabMode.SOCIAL_NOTIFICATION_MODE) {
            mLifestreamManager.heyGetNotifications(HeyTabFilter.getNotificationsFilterStringForValue(notificationFilter));
        } else {
            if (aggregateFilter == HeyTabFilter.FILTER_MY_UPDATES) {
                mLifestreamManager.clearUpdatesList();
                mLifestreamManager.resetUpdatesPage();
                mLifestreamManager.lifestreamGetMyUpdates(HeyTabFilter.getUpdatesFilterStringForValue(aggregateFilter));
            }
            else {
                mLifestreamManager.clearAggregateList();
                mLifestreamManager.resetAggregatePage();
                mLifestreamManager.lifestreamGetAggregate(HeyTabFilter.getUpdatesFilterStringForValue(aggregateFilter));
            }
        }
    }
    
}
