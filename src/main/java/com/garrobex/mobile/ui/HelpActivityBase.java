/*
 * Shows a list of help topics and opens each as a dialog: row n is titled from mHelpTitleIds[n],
 * and tapping it shows a dialog with that title and mHelpViews[n] as its body, so both arrays must
 * share one order. mHelpTitleIds must be set before this onCreate builds the adapter, while
 * mHelpViews is read only when a dialog is created. The tapped index survives saved state so the
 * feedback button can close its own dialog.
 */
package com.garrobex.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.utils.Utils;

import java.util.ArrayList;

public abstract class HelpActivityBase extends MetricsActivity {

	/**
	 * Dialog bodies indexed by list position; read only in onCreateDialog.
	 */
	protected View[] mHelpViews;
	protected int[] mHelpTitleIds;
	protected ViewGroup mFeedbackView;
	protected ViewGroup mAboutView;
	protected ListView mHelpList;
	protected int mCurrentDialogId;

	private static final String STATE_CURRENT_DIALOG_ID = "currentDialogId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		LayoutInflater  inflater = getLayoutInflater();
	  
		// Inflated without a parent so the dialog builder can attach them later.
		mFeedbackView = (ViewGroup)inflater.inflate(R.layout.help_feedback, null);
		mAboutView = (ViewGroup)inflater.inflate(R.layout.help_about, null);
		// Stays -1 until a list row is tapped, unless restored from saved state.
		mCurrentDialogId = savedInstanceState != null
			? savedInstanceState.getInt(STATE_CURRENT_DIALOG_ID, -1) : -1;
	  
		Button tos = (Button)mAboutView.findViewById(R.id.help_tos);
		tos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.openBrowser(HelpActivityBase.this, getTOSUrl());
			}
		});
	  
		Button feedback = (Button)mFeedbackView.findViewById(R.id.help_feedback_provide);
		feedback.setOnClickListener(new View.OnClickListener()
	  	{
			@Override
			public void onClick(View v)
			{
				// Closes the open help dialog before leaving for the mail app; mCurrentDialogId is
				// the row that opened it.
				dismissDialog(mCurrentDialogId);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getFeedbackEmail()});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "feedback");
				// Marks the content as an email message so mail apps handle the send.
				emailIntent.setType("message/rfc822");
				startActivity(emailIntent);
			}
		});
		
		TextView versionText = (TextView)mAboutView.findViewById(R.id.help_version);
		PackageManager pm = getPackageManager();
		String versionName;
		// If the package lookup fails, the version shows the unavailable string instead of
		// crashing.
		try
		{
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			versionName = 
				getResources().getString(R.string.unavailable);
		} 
		versionText.setText(getResources().getString(R.string.help_version)
			+ " " + versionName);
		
		mHelpList = (ListView)findViewById(R.id.help_list);
		mHelpList.setAdapter(new HelpOptionsAdapter());
		mHelpList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row position is the dialog id, which onCreateDialog uses to index both arrays;
				// row 2 opens the dialog built from mHelpTitleIds[2] and mHelpViews[2].
				mCurrentDialogId = position;
				showDialog(mCurrentDialogId);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that after recreation the feedback button dismisses the right dialog.
		outState.putInt(STATE_CURRENT_DIALOG_ID, mCurrentDialogId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity caches the dialog per id, so this runs once per topic and each help view
		// joins one dialog.
		Dialog dlg = new AlertDialog.Builder(this)
            .setTitle(mHelpTitleIds[id])
            .setView(mHelpViews[id])
            .create();
		return dlg;
	}
	
	private class HelpOptionsAdapter extends BaseAdapter
	{
		private ArrayList<String> helpOptions = new ArrayList<String>();
		HelpOptionsAdapter()
		{
			Resources r = getResources();
			// Titles are resolved to strings once here, so later changes to mHelpTitleIds do not
			// reach the list.
			int len = mHelpTitleIds.length;
			for(int i = 0; i < len; i++)
				helpOptions.add(r.getString(mHelpTitleIds[i]));
		}
		
		@Override
		public int getCount()
		{
			return helpOptions.size();
		}

		@Override
		public Object getItem(int position)
		{
			return helpOptions.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one and inflates only otherwise.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.help_options_row, null);
			}
			TextView helpRow = (TextView)convertView.findViewById(R.id.help_text);
			helpRow.setText(helpOptions.get(position));
				
			return convertView;
		}
		
	}
	
	/**
	 * Supplies the address the about panel's terms button opens.
	 */
	protected abstract String getTOSUrl();
	protected abstract String getFeedbackEmail();
}
