/*
 * Screen for starting a one-to-one conversation, or, when launched with the boolean extra under
 * EXTRA_NEW_INSTANT_MESSAGE_CONVERSATION_HEADER_NAME set, for adding guests to an existing group
 * chat named by the im-serv-id extra. Both modes share a comma-tokenized, autocompleting recipient
 * field. Send needs at least three characters, then either opens ConversationActivity for the last
 * recipient or invites every parsed name to the group. The screen finishes in either case.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

public class NewInstantMessageConversationActivity extends MetricsNoActionBarActivity {

  /////////////////////////////////////////////////////////////////////////////
  // Public/Protected Data Members
  /////////////////////////////////////////////////////////////////////////////
  public static final String EXTRA_NEW_INSTANT_MESSAGE_CONVERSATION_HEADER_NAME = "com.garrobex.mobile.aim.intent.extra.HeaderName";
  public static final String EXTRA_NEW_INSTANT_MESSAGE_CONVERSATION_IM_SERV_ID = "com.garrobex.mobile.aim.intent.extra.NewConversationImServId";
  
  ////////////////////////////////////////////////////////////////////////////
  // Private Data Members
  /////////////////////////////////////////////////////////////////////////////
  private FilteredUserListAdapter mAdapter;
  private ConversationManager mConversationManager;
  private MultiAutoCompleteTextView mToEditText;
  private Button mSendButton;
  /**
   * Read from the extra under the HEADER_NAME key as a boolean; true switches the header text and
   * the send action to group invites.
   */
  private boolean mIsAddAGroupMemberActivity;
  private TextView mHeaderTextView;
  /**
   * Target group for sendImservInvites; when it is null or empty, invites are skipped silently.
   */
  private String mImServId;

  /////////////////////////////////////////////////////////////////////////////
  // Activity Overrides
  /////////////////////////////////////////////////////////////////////////////
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_instant_message_conversation);
    Session session = Globals.getSession();
    mConversationManager = session.getConversationManager();
    mToEditText = (MultiAutoCompleteTextView) findViewById(R.id.toAimIdEditText);
    mHeaderTextView = (TextView)findViewById(R.id.instantMessageHeader);
    mAdapter = new FilteredUserListAdapter(this);
    mToEditText.setAdapter(mAdapter);
    mToEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    mSendButton = (Button) findViewById(R.id.imSendButton);
    
    Bundle extras = getIntent().getExtras();
    if(extras!=null){
    	// getBoolean defaults to false when the extra is absent, so a missing extra means
    	// one-to-one mode.
    	mIsAddAGroupMemberActivity = extras.getBoolean(EXTRA_NEW_INSTANT_MESSAGE_CONVERSATION_HEADER_NAME);
    	mImServId= extras.getString(EXTRA_NEW_INSTANT_MESSAGE_CONVERSATION_IM_SERV_ID);
    }
    
    if(mIsAddAGroupMemberActivity){
    	mHeaderTextView.setText(getResources().getString(R.string.add_a_guest));
    }
    
    mSendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Editable e = mToEditText.getText();
        // Input under three characters does nothing and keeps the screen open; otherwise the
        // screen finishes even if the chosen action found nothing to send.
        if( e!=null  && e.length()>=3) {
        	if(mIsAddAGroupMemberActivity){
        		sendImservInvites();
        	}
        	else {
        		sendMessage();
        	}
        	finish();
        }
      }
    });
  }
  
  /**
   * Initiate a new conversation with the AIM ID in the mToEditText field. 
   */
  private void sendMessage() {
  	if (mToEditText != null && mConversationManager != null) {
  		Editable e = mToEditText.getText();
  		if( e!=null && e.length()>=3) {
  			// Lowercases the input and removes every space, so "Alice, Bob" becomes "alice,bob".
  			String str = e.toString().toLowerCase().replaceAll(" ", "");
  			// Remove the last comma entered by autocomplete
  			if (str.endsWith(","))
  				str = str.substring(0, str.length() - 1);
  			if (!StringUtil.isNullOrEmpty(str)) {
  				String[] strArray = TextUtils.split(str.toString().trim(), ",");
  				// Only the last entry is used, so with several names only the final one gets a
  				// conversation.
  				str = strArray[strArray.length - 1];
  				// An all-digit entry is given a +1 prefix, for example "5551234" becomes
  				// "+15551234".
  				if (str.matches("^\\d+$"))
  					str = "+1" + str;
  				Intent startNewConversationIntent = new Intent(this, ConversationActivity.class);
  				// The cleaned id is the only extra, and ConversationActivity opens the
  				// conversation keyed by it.
  				startNewConversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", str);
  				MetricsApplication.pageview("Conversation History View (PV)");
  				startActivity(startNewConversationIntent);    			
  			}
  		}
  	}
  }
  
  /**
   * Invite the AIM IDs in the mToEditText to the group chat denoted by mImServId.
   */
  private void sendImservInvites() {
    if(mToEditText != null && mConversationManager != null && !StringUtil.isNullOrEmpty(mImServId)) {
      Editable e = mToEditText.getText();
      if (e != null) {
        // Same parsing as the group-creation screen: "  alice , bob,  " yields ["alice", "bob"],
        // with case and inner characters kept.
        String[] strArray = TextUtils.split(e.toString().replaceAll("^[\\s,]+|[\\s,]+$", ""), "\\s*,\\s*");
        mConversationManager.invitePeopleToIMServ(mImServId, strArray);
      }
    }
  }
}
