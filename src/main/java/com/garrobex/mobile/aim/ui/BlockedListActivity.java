/*
 * Shows the blocked users in a list backed by BlockedListAdapter and lets a tap on a row open a
 * dialog to unblock that user. Listeners on the session's event manager are added in onCreate and
 * removed in onDestroy. While they are registered, they disable the list when the session is
 * disconnected and rebuild the rows after each permit/deny event.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;

public class BlockedListActivity extends MetricsActionBarActivity {

  private BlockedListAdapter mAdapter;
  private Context mContext;
  private EventManager mEventManager;
  private ListView mBlockedListView;
  private UserProxy mSelectedUser;
  /**
   * Any network event triggers a fresh read of the session's connection state; the event's own
   * contents are not used.
   */
  EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>() {
    @Override
    public boolean onEvent(NetworkEvent event) {
      checkNetworkStatus();
      return false;
    }
  };
  
  private EventListener<PermitDenyEvent> mPermitDenyEventListener = new EventListener<PermitDenyEvent>() {

    @Override
    public boolean onEvent(PermitDenyEvent event) {
      // The adapter is reached through the list view, so an event that arrives before the list or
      // its adapter exists is ignored.
      if (mBlockedListView != null) {
        BlockedListAdapter adapter = (BlockedListAdapter)mBlockedListView.getAdapter();
        if (adapter != null) {
          adapter.refreshList();
        }
      }
      return false;
    }
    
  };

  /**
   * When disconnected, the rows can't be tapped or focused; with no session, the list keeps
   * whatever state it already had.
   */
  private void checkNetworkStatus(){
    if (Globals.getSession() != null) {
      boolean connected = Globals.getSession().isConnected();
      mBlockedListView.setEnabled(connected);
      mBlockedListView.setFocusable(connected);
      mBlockedListView.setFocusableInTouchMode(connected);
    }
  }
  
  private void init(Context context) {
    mContext = context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getString(R.string.block_list_title));
    this.setContentView(R.layout.blockedlistview);
    this.init(this);
    // The list view must be found before createBlockedListView and checkNetworkStatus run, since
    // both use it.
    mBlockedListView = (ListView) findViewById(R.id.block_list);
    mEventManager = Globals.getSession().getEventManager();
    mEventManager.addEventListener(mNetworkEventListener);
    mEventManager.addEventListener(mPermitDenyEventListener);
    this.createBlockedListView();
    checkNetworkStatus();
  }

  private void createBlockedListView() {
    mAdapter = new BlockedListAdapter(mContext);
    mBlockedListView.setAdapter(mAdapter);
    mBlockedListView = (ListView) findViewById(R.id.block_list);
    final Activity activity = this;
    mBlockedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          // getItem returns null for an out-of-range position, so no dialog opens then; any
          // exception thrown by the click is dropped.
          mSelectedUser = (UserProxy) mBlockedListView.getAdapter().getItem(position);
          if (mSelectedUser != null) {
            Dialogs.showAndStyleAlertDialog(Dialogs.createUnblockBuddyDialog(activity, mSelectedUser.getUser()));
          }
        } catch (Exception e) {
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mEventManager != null) {
      mEventManager.removeEventListener(mNetworkEventListener);
      if(mPermitDenyEventListener!=null){
        mEventManager.removeEventListener(mPermitDenyEventListener);
      }
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int optionSelected = item.getItemId();
    boolean handled = false;
  
    // Only the home button is handled, and it finishes the screen; every other item returns false,
    // leaving it unconsumed.
    switch (optionSelected) {
    case android.R.id.home:
      this.finish();
      handled = true;
      break;
    default:
      break;
    }
  
    return handled;
  }
}
