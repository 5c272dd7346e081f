/*
 * A LinearLayout base for a Lifestream tab, built with a MainActivityBase context. onCreate must
 * run first: it inflates the tab layout, takes the activities list from the session's lifestream
 * manager and attaches that list's view, and every later method relies on the fields it sets.
 * onDisplay and onHide switch the list's foreground state, but only while signed on. Dialog id 100
 * is a filter chooser: onCreateDialog builds it, onPrepareDialog syncs its checked row with the
 * list's current filter, and OK applies the pending choice. Subclasses supply the post screen and
 * options handling.
 */
package com.garrobex.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.models.LifestreamManagerBase;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;

public abstract class LifestreamTabBase extends LinearLayout 
{
	private Button mBtnPost;
	
	private Session mSession;
	protected MainActivityBase mMainActivity;
	private LifestreamListBase mLifestreamActivitiesList;
	protected LifestreamManagerBase mLifestreamManager;
	
	private AlertDialog mFilterDialog;
	private int mSelectedFilterIndex;
	
	private static final String LST_REFRESH = "LST:Refresh";
	

	public LifestreamTabBase(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);	
	}

	public LifestreamTabBase(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context) 
	{
		// The cast requires the context to be a MainActivityBase; any other context throws
		// ClassCastException during construction.
		mMainActivity = (MainActivityBase)context;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		LayoutInflater layoutInflater = (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.lifestream_tab, this);

		mSession = Globals.getSession();
		mLifestreamManager = ((Session2Base)Globals.getSession2()).getLifestreamManagerBase();
		mLifestreamActivitiesList = mLifestreamManager.getLifestreamActivitiesList();
		
		// do UI specific initialization
		mLifestreamActivitiesList.setupUI(mMainActivity, null, null);

		// add the Lifestream activities list to the tab
		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.lifestream_tab_layout);
		
		// The container is filled only when it is empty, so the list view is not added to it a
		// second time.
		if (viewGroup.getChildCount() == 0)
		{
			viewGroup.addView(mLifestreamActivitiesList.getView());
		}
				
		mBtnPost = (Button)findViewById(R.id.post_button);		
		mBtnPost.setOnClickListener(new OnClickListener()
	     {
	         @Override
	         public void onClick(View v)
	         {
	        	 launchPostScreen();
	         }
	     });
	}
	
	protected abstract void launchPostScreen();
	
	// moving focus up from the list goes to the given tab widget
	public void setTabWidget(View v)
	{
		mLifestreamActivitiesList.getListView().setNextFocusUpId(v.getId());
	}

	public void onDisplay()
	{		
		// mSession is assigned in onCreate, so this needs onCreate to have run first; when signed
		// off, the list's foreground state is left unchanged.
		if (mSession.isSignedOn())
		{
			mLifestreamActivitiesList.setForeground(true);
			mSession.reportAction("LSTAB:LifestreamTab");
		}
	}
	
	public void onHide()
	{
		if (mSession.isSignedOn())
		{
			mLifestreamActivitiesList.setForeground(false);
		}
	}
	
	public void onDestroy()
	{
	}
	
    public Dialog onCreateDialog(int id)
    {
    	Dialog dlg = null;

        switch (id)
        {
        	// lifestream filter dialog
        	case 100:
        		// The -1 starts the dialog with no row checked; resetFilterSelection checks the
        		// right row each time the dialog is prepared.
        		mFilterDialog = new AlertDialog.Builder(mMainActivity)
                .setTitle(R.string.show)
                .setSingleChoiceItems(R.array.entries_show_lifestream, -1, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	// Tapping a row only records a pending index and leaves the list
                    	// unchanged; the filter changes only on OK, and the next prepare
                    	// overwrites an unconfirmed pick.
                    	mSelectedFilterIndex = which;
                    }
                })

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	mLifestreamActivitiesList.setFilter(mSelectedFilterIndex);
                    }
                })
                .create();
        		dlg = mFilterDialog;
	            break;
            default:
                break;
        }

        return dlg;
    }
    
    public void onPrepareDialog(int id, Dialog dialog)
    {    	
    	switch (id)
        {
            // lifestream filter dialog
            case 100:
            	// This uses mFilterDialog, which onCreateDialog sets, so the dialog must be
            	// created before it is prepared.
            	resetFilterSelection();
              	break;
            default:
                break;
        }
    }
	
    private void resetFilterSelection()
	{
    	int currentFilterIndex = mLifestreamActivitiesList.getFilterIndex(); 
    	mSelectedFilterIndex = currentFilterIndex;
		ListView lv = mFilterDialog.getListView();
	
		// If the current filter is 2 and row 2 is unchecked, row 2 is checked and scrolled into
		// view; a row that is already checked is left alone.
		if (!lv.isItemChecked(currentFilterIndex))
		{
			lv.setItemChecked(currentFilterIndex, true);
			lv.setSelection(currentFilterIndex);
		}
	}
    
    public abstract boolean onOptionsItemSelected(MenuItem item);
	
	public void refresh()
	{
		mLifestreamActivitiesList.refresh();
		Globals.getSession().reportAction(LST_REFRESH);
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{	    
		mMainActivity.getMenuInflater().inflate(R.menu.lifestream_menu, menu);

	    return true;
	}
}
