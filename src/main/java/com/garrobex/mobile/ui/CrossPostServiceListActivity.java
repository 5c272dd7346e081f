/*
 * Lets the user choose which services a post is cross-posted to. The caller passes three lists in
 * intent extras: the display names of all cross-postable services, the lowercase names already
 * selected, and the lowercase names of synced services. The adapter lists every service, showing a
 * checkbox for synced ones and an add button for the rest. Tapping a synced row toggles its name
 * in the selection list, while tapping an unsynced row closes this screen and opens the syncing
 * settings. The OK button returns the selection as the activity result, and the selection survives
 * configuration changes through the retained non-configuration instance.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Displays all supported cross post services.
 * The user may select one or all. Selcted services
 * are identified by a checkfield
 */
public class CrossPostServiceListActivity extends MetricsActivity
{
    // Keys for bundle/intent related member variables
    public static final String SELECTED_SERVICE_LIST = "selectedServiceList";
    public static final String CROSS_POSTABLE_SERVICE_LIST = "crossPostableServiceList";
    public static final String SERVICE_DISPLAY_NAMES = "serviceDisplayNames"; // names to display for the service, ex: "Aol Lifestream"
    public static final String SYNCED_SERVICE_LIST = "syncedServiceList";
    
    // NOTE:
    // A service "name" is the lowercase form of its display name.
    private ArrayList<String> mCrossPostServices = new ArrayList<String>();          // names of "selected" services (ex: "aolprofile,facebook")
    /**
     * The adapter shows these entries exactly as passed and lowercases each one only when it looks
     * it up in the selection and sync lists.
     */
    private ArrayList<String> mCrossPostableServices = new ArrayList<String>();     // names of all cross-postable services
    private ArrayList<String> mSyncedServices = new ArrayList<String>();            // names of the subset of cross post services that correspond to synced identities
    
    private LayoutInflater mInflater;
    private EnhancedListView mListViewServices;
    private ServiceListAdapter mServiceListAdapter;
    private Button mServicesSelectedButton;
    private EventManager mEventManager;
    private Session mSession;
    private LifestreamManagerBase mLifestreamManager;
    private EventListener<NetworkEvent> mNetworkEventListener;
    private EventListener<SessionEvent> mSessionEventListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Without a session there is no event manager to attach listeners to, so the screen closes
        // before any setup.
        mSession = Globals.getSession();
        if (mSession == null) 
        {
            finish();
            return;
        }
        else if (!mSession.isEstablished()) 
            finish();
      
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // After a configuration change, the in-progress selection comes back from
        // onRetainNonConfigurationInstance and takes priority; the intent's original list is read
        // only when nothing was retained.
        Object retained = getLastNonConfigurationInstance();
        if (retained != null)
            mCrossPostServices = (ArrayList<String>)retained;
        
        mLifestreamManager = ((Session2Base)Globals.getSession2()).getLifestreamManagerBase();
               
        mEventManager = mSession.getEventManager();
    
        if (getIntent() != null && getIntent().getExtras() != null) 
        {
            if (retained == null)
                mCrossPostServices = getIntent().getExtras().getStringArrayList(SELECTED_SERVICE_LIST);
            mCrossPostableServices = getIntent().getExtras().getStringArrayList(CROSS_POSTABLE_SERVICE_LIST);
            mSyncedServices = getIntent().getExtras().getStringArrayList(SYNCED_SERVICE_LIST);
        }
    
        setContentView(R.layout.sync_service_list);
        TextView subTitleView = (TextView)findViewById(R.id.service_list_subTitle);
        // The subtitle invites selecting only when at least one service is already synced;
        // otherwise every row can only be added.
        if(mSyncedServices.size() > 0){
        	subTitleView.setText(R.string.select_or_add_services);
        }else{
        	subTitleView.setText(R.string.add_services);
        }
        
        mServicesSelectedButton = (Button)findViewById(R.id.service_selected_ok);
        mServicesSelectedButton.setOnClickListener(new Button.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onServicesSelectedButtonClick();
            }
        });
        
        mListViewServices = (EnhancedListView)findViewById(R.id.list_services);
        
        View listFooter = mInflater.inflate(R.layout.lifestream_default_post_view, null);
		  
		// Append a clickable privacy settings prompt to the default message label
	  TextView lifestreamDefaultMsg = (TextView) listFooter.findViewById(R.id.lifestream_default_msg);
		String editPrivacySettings = getResources().getString(R.string.edit_privacy_settings);
		// String concatenation turns the label into plain text, so any styling it had is dropped,
		// and the prompt follows after a single space.
		CharSequence newDefaultMsg = lifestreamDefaultMsg.getText() + " " + editPrivacySettings ;  
		ClickableSpan clickableSpan = new MyClickableSpan();
		        
		// Keep the default message the same, but attach a clickable link to the privacy prompt
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
	  spannableStringBuilder.append(newDefaultMsg);
	  // The prompt is the tail of the text. For a 30-character label and a 10-character prompt,
	  // the text is 41 characters long and both spans run from 31 to 41.
	  int end = spannableStringBuilder.length();
	  int start = end - editPrivacySettings.length();
	    	
	  // Add the clickable link
		spannableStringBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		// Add the colored link color
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Globals.sRes.getColor(R.color.location_link)), end - editPrivacySettings.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		lifestreamDefaultMsg.setText(spannableStringBuilder);
		MovementMethod m = lifestreamDefaultMsg.getMovementMethod();
		// The ClickableSpan receives taps only under a LinkMovementMethod, which is set here only
		// if the label does not already have one.
		if ((m == null) || !(m instanceof LinkMovementMethod))
	    lifestreamDefaultMsg.setMovementMethod(LinkMovementMethod.getInstance());
		lifestreamDefaultMsg.setFocusable(true);
		
		// The footer is added before setAdapter, because older ListView versions reject footers
		// added after an adapter is set; passing true makes the footer row clickable.
		mListViewServices.addFooterView(listFooter, null, true);
        
        mListViewServices.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // Footer positions lie past the end of the service list, and getItem returns null
                // for any out-of-range position, which is how the check below recognises them.
                String serviceDisplayName = mServiceListAdapter.getItem(position);
                // Footer rows have no service
                if (serviceDisplayName == null)
                    return;
                // The selection and sync lists hold lowercase names, so the display name is
                // lowercased before lookup; for example, "Facebook" becomes "facebook".
                String serviceName = serviceDisplayName.toLowerCase();
                
                // If the service is already synced, then we simply "select" it for cross-posting
                if ( mSyncedServices.contains(serviceName) ){
                    if (isSelected(serviceName))
                        unselectService(serviceName);
                    else
                        selectService(serviceName);
                }
                else{
                		// The screen finishes before the settings page opens, so leaving the
                		// settings page does not return to this list.
                		finish();
                		// If the service is NOT already synced, then open syncing settings page
                		// so that the user may add this service
                		mLifestreamManager.openLifestreamSettingsPageForSyncing(CrossPostServiceListActivity.this, serviceName);
                }
                    
                
                // Redraws the rows so the toggled checkbox shows the new selection state.
                mServiceListAdapter.notifyDataSetChanged();
            }
        });

        mServiceListAdapter = new ServiceListAdapter(this);
        mListViewServices.setAdapter(mServiceListAdapter);
        // The progress footer wraps only bind, which fills the list synchronously, so the footer
        // is removed again right after.
        mListViewServices.showProgressFooter(true);
        
        bind();
        
        mListViewServices.showProgressFooter(false);
        
        // Add listeners for network and session events
        mNetworkEventListener = new EventListener<NetworkEvent>() 
        {
            @Override
            public boolean onEvent(NetworkEvent event) 
            {
                updateUIViaNetworkStatus();
                return false;
            }
        };
        // Both listeners are removed in onDestroy. The session listener reacts only to events of
        // type stateChanged.
        mEventManager.addEventListener(mNetworkEventListener);

        mSessionEventListener = new EventListener<SessionEvent>() 
        {
            @Override
            public boolean onEvent(SessionEvent event) 
            {
                if(event.getType().equals("stateChanged"))
                {
                    updateUIViaNetworkStatus();
                }
    
                return false;
            }
        };
        mEventManager.addEventListener(mSessionEventListener);
            
        // Sets the network indicator once for the current state, since the listeners fire only on
        // later events.
        updateUIViaNetworkStatus(); 
    }
    
    /**
     * The intent only carries the selection back through setResult and is never started. RESULT_OK
     * is set only here; leaving any other way gives the caller the default canceled result with no
     * data.
     */
    protected void onServicesSelectedButtonClick()
    {
        Intent intent = new Intent(this, MeTabStatusView.class);
        
        intent.putExtra(SELECTED_SERVICE_LIST, mCrossPostServices);
        
        setResult(RESULT_OK, intent);
        
        finish();
    }

    /**
     * Opens the general lifestream settings page when the privacy prompt in the footer is tapped.
     */
    private class MyClickableSpan extends ClickableSpan{
		@Override
		public void onClick(View widget) {
			mLifestreamManager.openLifestreamSettingsPage(CrossPostServiceListActivity.this);
		}
		
		/**
		 * Left empty, so the prompt is drawn without the default underline and link color; the
		 * ForegroundColorSpan supplies its color instead.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
		}
	};
    
    private void updateUIViaNetworkStatus()
    {
        mSession.updateNetworkStatusIndicator(this);
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // mEventManager stays null when onCreate finished early for a missing session, and in that
        // case there are no listeners to remove.
        if(mEventManager != null)
        {
            mEventManager.removeEventListener(mNetworkEventListener);
            mEventManager.removeEventListener(mSessionEventListener);
        }
    }

    /**
     * The list returned here is what getLastNonConfigurationInstance hands back in onCreate after
     * a rotation, so toggles made so far are kept.
     */
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        return mCrossPostServices;
    }
    

    /**
     * Rebuilds the adapter from the cross-postable list. A null list leaves the adapter empty,
     * because the adapter's addAll ignores null.
     */
    private void bind() 
    {
        mServiceListAdapter.clear();
        
        mServiceListAdapter.addAll(mCrossPostableServices);
    }
        
   
    /**
     * The contains check keeps each name at most once in the selection list.
     */
    private void selectService(String service)
    {
        if (!mCrossPostServices.contains(service))
            mCrossPostServices.add(service);
    }
    
    private void unselectService(String service)
    {
        if (mCrossPostServices.contains(service))
            mCrossPostServices.remove(service);
    }
    
    private boolean isSelected(String service)
    {
        return mCrossPostServices.contains(service);
    }

    /**
     * Holds display names in its own list; selection and sync state are read from the activity's
     * fields each time a row is drawn.
     */
    private class ServiceListAdapter extends BaseAdapter
    {
        ArrayList<String> mServiceList = new ArrayList<String>();
        
        public ServiceListAdapter(Context context)
        {

        }

        /**
         * Returns false and skips the change notification when the collection is null.
         */
        public boolean addAll(Collection<? extends String> collection) 
        {
            boolean res = false;
            if (collection != null) 
            {
                res = mServiceList.addAll(collection);
                notifyDataSetChanged();
            }
            return res;
        }
        
        public void clear() 
        {
            mServiceList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() 
        {
            return mServiceList == null ? 0 : mServiceList.size();
        }

        @Override
        public String getItem(int position) 
        {
            // Returns null for positions outside the list, including footer positions, instead of
            // throwing.
            String name = null;
            if (mServiceList != null && position >= 0 && position < mServiceList.size())
                name = mServiceList.get(position);
            
            return name;
        }

        @Override
        public long getItemId(int position) 
        {
            // Row ids are simply positions; the ids are not stable across changes to the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // Recycled rows reuse the ViewWrapper stored in their tag, so each row view looks up
            // its children only once.
            View row = convertView;
            ViewWrapper wrapper;
            if (row == null) 
            {
                row = mInflater.inflate(R.layout.service_list_row, parent, false);

                wrapper = new ViewWrapper(row);
                
                row.setTag(wrapper);
            }
            else
            {
                wrapper = (ViewWrapper)row.getTag();
            }

            String serviceDisplayName = getItem(position);  // this is the name as displayed
            String serviceName = serviceDisplayName.toLowerCase();  // this is the lowercase name
            if (!StringUtils.isNullOrEmpty(serviceDisplayName)) 
            {
                CheckBox checkbox = wrapper.getCheckBox();
                Button addButton = wrapper.getAddButton();
                TextView serviceNameView = wrapper.getServiceNameView();
                if (checkbox != null && addButton != null && serviceNameView != null){
                    // Icons follow a naming rule: for the name "facebook" the lookup is
                    // <package>:drawable/ic_network_facebook. getIdentifier returns 0 when no such
                    // drawable exists, which leaves the row without an icon.
                    String resNameWithPackage = CrossPostServiceListActivity.this.getPackageName() + ":drawable/ic_network_" + serviceName;
                    int resId = Globals.sRes.getIdentifier(resNameWithPackage, null, null);
                	
                	// If this service is already synced, then setup a checkbox for the user to "select" it
                	// Otherwise provide a label and an "add" button
	                if(mSyncedServices.contains(serviceName)){
	                		// Both branches set the visibility of all three views, because a
	                		// recycled row may still be showing the other layout.
	                		checkbox.setChecked(isSelected(serviceName));
	                		
	                		if (resId != 0) 
	                        checkbox.setCompoundDrawablesWithIntrinsicBounds(Globals.sRes.getDrawable(resId), null, null, null);
	                		
	                        checkbox.setText(serviceDisplayName);
	                        
	                        checkbox.setVisibility(View.VISIBLE);
	                        addButton.setVisibility(View.GONE);
	                        serviceNameView.setVisibility(View.GONE);
	                }else{
	                	if (resId != 0) 
		                    serviceNameView.setCompoundDrawablesWithIntrinsicBounds(Globals.sRes.getDrawable(resId), null, null, null);
	                	
	                	serviceNameView.setText(serviceDisplayName);
	                	  	
	                	checkbox.setVisibility(View.GONE);
	                	addButton.setVisibility(View.VISIBLE);
	                	serviceNameView.setVisibility(View.VISIBLE);
	                }
                }
                

            }
            return row;
        }
        
        /**
         * Finds each child view the first time it is requested and caches it for as long as the
         * row view lives.
         */
        private class ViewWrapper 
        {
            View mBase;
            
            CheckBox mCheckBox = null;
            Button mAddButton = null;
            TextView mServiceNameView = null;

            ViewWrapper(View base) 
            {
                mBase = base;
            }
            
            CheckBox getCheckBox()
            {
                if (mCheckBox == null)
                    mCheckBox = (CheckBox)mBase.findViewById(R.id.cross_post_checkbox);
                return mCheckBox;
            }
            
            Button getAddButton(){
            		if (mAddButton == null)
            			mAddButton = (Button)mBase.findViewById(R.id.add_button);
            		return mAddButton;
            }
            
            TextView getServiceNameView(){
            		if(mServiceNameView == null)
            			mServiceNameView = (TextView)mBase.findViewById(R.id.service_name);
            		return mServiceNameView;
            }
         }
    }

}
