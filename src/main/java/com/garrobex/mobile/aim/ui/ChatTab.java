package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.ConversationsLoadedEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.ui.events.UnreadEvent;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.TimestampManager;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Tab page listing the open conversations, newest first, with their last message, its time and
 * the unread count. A row opens the conversation, or the unknown-sender screen for a sender who is
 * not a buddy. The options menu starts a chat or closes all conversations; the context menu opens,
 * shows the details of or closes one conversation.
 */
public class ChatTab extends LinearLayout implements ViewPagerViewContract
{
	private TabHostActivity mTabHostActivity;
	private Session mSession;
	private EventManager mEventManager;
	private ConversationManager mConversationManager;
	private BuddyListManager mBuddyListManager;
	private ListView mListView;
	private ChatListAdapter mListAdapter;
	private View mLoadingView;
	private View mEmptyView;
	private boolean mInitialized;
	private Conversation mSelectedConversation;

	private EventListener<UnreadEvent> mUnreadEventListener;
	private EventListener<ConversationsLoadedEvent> mConversationsLoadedEventListener;
	private EventListener<UserEvent> mUserEventListener;

	public ChatTab(Context context)
	{
		super(context);
		// The hosting context must be a TabHostActivity; it starts the screens and receives the
		// list's context menu.
		mTabHostActivity = (TabHostActivity) context;
	}

	/**
	 * Builds the empty list. Runs before onCreate, while the session may still be signing in.
	 */
	public void onCreateUI(Bundle savedBundle)
	{
		LayoutInflater inflater = (LayoutInflater) mTabHostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_tab, this);

		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mConversationManager = mSession.getConversationManager();
		mBuddyListManager = mSession.getBuddyListManager();

		mLoadingView = findViewById(R.id.chat_list_loading);
		mEmptyView = findViewById(R.id.chat_list_empty);
		mListView = (ListView) findViewById(R.id.chat_list);
		mListAdapter = new ChatListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openConversation((Conversation) mListAdapter.getItem(position));
			}
		});
		mListView.setOnCreateContextMenuListener(mTabHostActivity);
	}

	/**
	 * The session is online or signing in has finished: the list gets its data.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		onDisplay();
	}

	/**
	 * Sorts the manager's conversations, newest first, and reloads the list. The manager's list is
	 * sorted only here, never from an event, because the manager may be iterating it while it
	 * dispatches. Listeners are registered on the first display only.
	 */
	public void onDisplay()
	{
		mConversationManager.sortConversations();
		updateIMList();

		if (!mInitialized)
		{
			createListeners();
			mInitialized = true;
		}
	}

	public void onResume()
	{
		onDisplay();
	}

	@Override
	public void onViewDisplayed()
	{
		MetricsApplication.pageview("Chats Tab (PV)");
		onDisplay();
	}

	@Override
	public void onViewAway()
	{
	}

	/**
	 * Takes a fresh copy of the manager's conversations, so the list never sees the manager's list
	 * change between two notifications. The spinner shows while the stored conversations are still
	 * loading and the list is empty.
	 */
	public void updateIMList()
	{
		mListAdapter.setConversations(new ArrayList<Conversation>(mConversationManager.getConversationList()));

		boolean loading = mConversationManager.showLoadingSpinner();
		mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (loading)
		{
			mEmptyView.setVisibility(View.GONE);
		}
		mListView.setEmptyView(loading ? mLoadingView : mEmptyView);
	}

	/**
	 * The font size setting changed; rows take their text sizes from it.
	 */
	public void refreshChatList()
	{
		mListAdapter.notifyDataSetChanged();
	}

	public void closeAllConversations()
	{
		mConversationManager.closeAllConversations(true);
		updateIMList();
	}

	public void launchUnknownBuddyActivity(UserProxy user)
	{
		Intent intent = new Intent(mTabHostActivity, UnknownBuddyActivity.class);
		intent.putExtra(UnknownBuddyActivity.UNKNOWN_BUDDY_ACTIVITY_UNIQUE_ID, user.getUniqueId());
		mTabHostActivity.startActivity(intent);
	}

	private void openConversation(Conversation conversation)
	{
		UserProxy buddy = conversation.getBuddy();
		if (conversation.getGroupChatInvite())
		{
			// A group-chat invite not yet answered opens the invitation screen
			Intent inviteIntent = new Intent(mTabHostActivity, GroupChatInviteActivity.class);
			inviteIntent.putExtra(ConversationActivity.EXTRA_CONVERSATION_UNIQUE_ID, buddy.getUniqueId());
			mTabHostActivity.startActivity(inviteIntent);
		}
		else if (buddy.isUnknown())
		{
			launchUnknownBuddyActivity(buddy);
		}
		else
		{
			Intent conversationIntent = new Intent(mTabHostActivity, ConversationActivity.class);
			conversationIntent.putExtra(ConversationActivity.EXTRA_CONVERSATION_UNIQUE_ID, buddy.getUniqueId());
			MetricsApplication.pageview("Conversation History View (PV)");
			mTabHostActivity.startActivity(conversationIntent);
		}
	}

	protected void onDestroy()
	{
		if (mEventManager != null)
		{
			mEventManager.removeEventListener(mUnreadEventListener);
			mEventManager.removeEventListener(mConversationsLoadedEventListener);
			mEventManager.removeEventListener(mUserEventListener);
		}
	}

	/**
	 * Every variant of the tab menus carries the presence and network items; the close-all item
	 * shows only while conversations are open.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		mTabHostActivity.getMenuInflater().inflate(R.menu.chat_tab_menu, menu);

		MenuItem presenceItem = menu.findItem(R.id.menu_presence);
		String title = (String) presenceItem.getTitle();
		presenceItem.setTitle(MessageFormat.format(title, mTabHostActivity.getPresenceStateString()));

		MenuItem networkItem = menu.findItem(R.id.network_indicator);
		if (Globals.getSession().isConnected() && Globals.getSession().isOnline())
		{
			networkItem.setVisible(false);
		}
		else
		{
			networkItem.setVisible(true);
			networkItem.setIcon(getResources().getDrawable(R.drawable.no_internet));
			networkItem.setTitle("Aim is not connected to internet");
		}

		menu.findItem(R.id.menu_close_all).setVisible(mListAdapter.getCount() > 0);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.menu_presence:
			mTabHostActivity.showPresenceDialog();
			handled = true;
			break;

		case R.id.blmenu_startchat:
			mTabHostActivity.startActivity(new Intent(mTabHostActivity, ChatSetupActivity.class));
			handled = true;
			break;

		case R.id.menu_close_all:
			Dialogs.showAndStyleAlertDialog(Dialogs.createCloseAllConvDialog(mTabHostActivity));
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Records the long-pressed conversation for onContextItemSelected. Group chats have no buddy
	 * details, so that item is dropped for them.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e)
		{
			Log.e("aim", "ChatTab: create context menu failed", e);
			return;
		}

		mSelectedConversation = (Conversation) mListAdapter.getItem(info.position);
		UserProxy buddy = mSelectedConversation.getBuddy();
		menu.setHeaderTitle(buddy.getLabel());
		menu.clear();
		mTabHostActivity.getMenuInflater().inflate(R.menu.chat_tab_context_menu, menu);
		if (buddy.isIMServ())
		{
			menu.removeItem(R.id.menu_view_buddy_details);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		UserProxy buddy = mSelectedConversation.getBuddy();
		switch (item.getItemId())
		{
		case R.id.menu_startchat:
			openConversation(mSelectedConversation);
			break;

		case R.id.menu_view_buddy_details:
			Intent buddyDetailsIntent = new Intent(mTabHostActivity, BuddyDetailsActivity.class);
			buddyDetailsIntent.putExtra(BuddyDetailsActivity.BUDDY_DETAILS_ACTIVITY_UNIQUE_ID, buddy.getUniqueId());
			buddyDetailsIntent.putExtra(BuddyDetailsActivity.BUDDY_DETAILS_CALLING_ACTIVITY, BuddyDetailsActivity.CHAT_TAB);
			mTabHostActivity.startActivity(buddyDetailsIntent);
			break;

		case R.id.conv_close:
			// Closes on the host too and refreshes this list through TabHostActivity.updateIMList.
			Dialogs.showAndStyleAlertDialog(Dialogs.createEndConversationDialog(mTabHostActivity, buddy.getUser()));
			break;

		default:
			handled = false;
		}
		return handled;
	}

	private void createListeners()
	{
		// Unread counts change when IMs arrive or are read elsewhere.
		mUnreadEventListener = new EventListener<UnreadEvent>()
		{
			public boolean onEvent(UnreadEvent event)
			{
				if (event.getType().equals("unreadIMsChange"))
				{
					updateIMList();
				}
				return false;
			}
		};
		mEventManager.addEventListener(mUnreadEventListener);

		// The stored conversations have been restored, so the spinner goes.
		mConversationsLoadedEventListener = new EventListener<ConversationsLoadedEvent>()
		{
			public boolean onEvent(ConversationsLoadedEvent event)
			{
				onDisplay();
				return false;
			}
		};
		mEventManager.addEventListener(mConversationsLoadedEventListener);

		// Presence results change the buddies' icons and labels.
		mUserEventListener = new EventListener<UserEvent>()
		{
			public boolean onEvent(UserEvent event)
			{
				mListAdapter.notifyDataSetChanged();
				return false;
			}
		};
		mEventManager.addEventListener(mUserEventListener);
	}

	private static class ChatViewHolder
	{
		BuddyListManager.BuddyViewHolder mBuddyHolder;
		TextView mTime;
		TextView mUnreadCount;
	}

	/**
	 * One row per conversation: the buddy row (icon, presence, name) with the last message in the
	 * status line, plus the time of the last message and the unread count.
	 */
	private class ChatListAdapter extends BaseAdapter
	{
		private ArrayList<Conversation> mConversations = new ArrayList<Conversation>();

		void setConversations(ArrayList<Conversation> conversations)
		{
			mConversations = conversations;
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return mConversations.size();
		}

		public Object getItem(int position)
		{
			return mConversations.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ChatViewHolder holder;
			View view = convertView;
			if (view == null)
			{
				view = LayoutInflater.from(mTabHostActivity).inflate(R.layout.chat_list_row, parent, false);
				holder = new ChatViewHolder();
				// The shared buddy holder also makes the icon open the buddy's details.
				holder.mBuddyHolder = GroupChatsListAdapter.createViewHolder(view, mTabHostActivity);
				holder.mTime = (TextView) view.findViewById(R.id.chat_time);
				holder.mUnreadCount = (TextView) view.findViewById(R.id.chat_unread_count);
				view.setTag(holder);
			}
			else
			{
				holder = (ChatViewHolder) view.getTag();
			}

			Conversation conversation = mConversations.get(position);
			UserProxy buddy = conversation.getBuddy();
			BuddyListManager.BuddyViewHolder buddyHolder = holder.mBuddyHolder;
			buddyHolder.mBuddy = buddy;

			// Group chats have no presence and use the group placeholder.
			if (buddy.isIMServ())
			{
				buddyHolder.mState.setVisibility(View.GONE);
				buddyHolder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderGroupIcon());
			}
			else
			{
				buddyHolder.mState.setBackgroundResource(buddy.getPresenceIconSmall(false));
				buddyHolder.mState.setVisibility(View.VISIBLE);
				buddyHolder.mIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
			}
			buddyHolder.mIcon.setBackgroundResource(android.R.color.transparent);
			mBuddyListManager.loadBuddyIcon(buddyHolder, 0);

			buddyHolder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 20 : 18);
			buddyHolder.mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 15);
			holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 15 : 11);

			buddyHolder.mName.setText(buddy.getLabel());
			buddyHolder.mStatus.setText(conversation.getLastMsgSent());
			holder.mTime.setText(TimestampManager.getShortRelativeTimestamp(conversation.getLastMessageDate()));

			int unread = buddy.getUnreadIMs();
			holder.mUnreadCount.setText(unread > 99 ? "99+" : Integer.toString(unread));
			holder.mUnreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
