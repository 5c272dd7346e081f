package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.AIMPreferenceManager;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.core.metrics.Metrics;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.data.ServiceConfigs;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.WebViewActivity;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.utils.Utils;

import java.text.MessageFormat;

public class AIMPreferencesActivity extends PreferenceActivity
{

	private static final String IM_PRIVACY_SCREEN = "im_privacy_screen";
	private static final String IM_PRIVACY_GROUP = "im_privacy_group";
	private static final String IM_PRIVACY_NOTE = "im_privacy_note";
	private static final String IM_CHAT_SCREEN = "im_chat_screen";
	private static final String FACEBOOK_CHAT_SCREEN = "fb_chat_preferences";
	private static final String LIFESTREAM_SETUP = "lifestream_setup";

	private static final int DISCONNECT_FACEBOOK_ALERT = 1;
	private static final int DISCONNECT_GTALK_ALERT = 2;

	private Session mSession;
	private ServiceManager mServiceManager;
	private AIMPreferenceManager mAIMPreferenceManager;
	private SharedPreferences mSharedPreferences;
	private PreferenceManager mPreferenceManager;
	private Context mContext;
	private String mUsername;
	private ChatPreference mFBPref;
	private ChatPreference mGTPref;
	private LifestreamManager mLifestreamManager;

	private PreferenceScreen mSetupLifestream;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		mSession = Globals.getSession();

		if (mSession == null)
		{
			finish();
			return;
		}
		else if (!mSession.isEstablished())
		{
			finish();
		}
		else if (mSession.getMyInfo() == null)
		{
			finish();
		}
		else
		{
			mUsername = mSession.getMyInfo().getAimId();

			if (StringUtil.isNullOrEmpty(mUsername))
			{
				finish();
			}
		}

		mLifestreamManager = Globals.getSession().getLifestreamManager();

		mServiceManager = mSession.getServiceManager();

		mPreferenceManager = getPreferenceManager();
		mPreferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
		mPreferenceManager.setSharedPreferencesName(mUsername);

		addPreferencesFromResource(R.xml.preferences);

		mAIMPreferenceManager = Globals.getSession().getPreferenceManager();

		mSharedPreferences = mPreferenceManager.getSharedPreferences();

		mSetupLifestream = (PreferenceScreen) mPreferenceManager.findPreference(LIFESTREAM_SETUP);
		mSetupLifestream.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				mLifestreamManager.openLifestreamSettingsPage(mContext);
				return true;
			}
		});

		fillPrivacyPList();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String initialScreen = extras.getString("PREFERENCES_FIRST_SCREEN");
			if ("FACEBOOK_SCREEN".equals(initialScreen))
			{
				showFacebookScreen();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Metrics.start(getApplicationContext());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Metrics.stop();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		super.onCreateDialog(id);
		AlertDialog dialog = null;
		switch (id)
		{
		case DISCONNECT_FACEBOOK_ALERT:
		{
			String title = MessageFormat.format(getResources().getString(R.string.title_disconnect_service),
					"facebook");
			String message = MessageFormat.format(getResources().getString(R.string.warning_disconnect_service),
					"facebook");
			dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mServiceManager.setServiceConnection("facebook", false);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mFBPref.setChecked(true);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						public void onCancel(DialogInterface dialog)
						{
							mFBPref.setChecked(true);
						}
					}).create();
			break;
		}
		case DISCONNECT_GTALK_ALERT:
		{
			String title = MessageFormat.format(getResources().getString(R.string.title_disconnect_service),
					"Google");
			String message = MessageFormat.format(getResources().getString(R.string.warning_disconnect_service),
					"Google");
			dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mServiceManager.setServiceConnection("google", false);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mGTPref.setChecked(true);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						public void onCancel(DialogInterface dialog)
						{
							mGTPref.setChecked(true);
						}
					}).create();
			break;
		}

		}

		return dialog;
	}

	private void fillChatPList()
	{
		PreferenceGroup chatList = (PreferenceGroup) findPreference(IM_CHAT_SCREEN);
		chatList.removeAll();

		mFBPref = createChatPreference("fb_chat_sign_in", R.drawable.ic_network_facebook, R.string.title_fb_chat,
				R.string.summary_fb_chat_sign_in, true);
		mFBPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean result;
				if (newValue != null)
				{
					SharedPreferences.Editor prefEditor = mSharedPreferences.edit();
					if (mFBPref.isChecked())
					{
						boolean isFbAssociated = mServiceManager.isFacebookAssociated();

						boolean isFacebookOnline = false;

						ServiceConfigs serviceConfigs = mServiceManager
								.getServiceConfig("facebook");
						if (serviceConfigs != null)
						{
							isFacebookOnline = serviceConfigs.isOnline();
						}

						prefEditor.putBoolean(newValue.toString(), true);

						if (!isFbAssociated)
						{
							Service service = mServiceManager.getService();
							if (service != null)
							{
								String url = service.getURLByNameAndType("facebook",
										"association");
								if (!StringUtil.isNullOrEmpty(url))
								{
									Intent prefIntent = new Intent(AIMPreferencesActivity.this, WebViewActivity.class);
									url = Utils.buildBrowserUrl(url).toString();
									prefIntent.putExtra("url", url);
									startActivity(prefIntent);
								}
							}
						}
						else if (!isFacebookOnline)
						{
							mServiceManager.setServiceConnection("facebook", true);
						}
					}
					else
					{
						prefEditor.putBoolean(newValue.toString(), false);
						showDialog(DISCONNECT_FACEBOOK_ALERT);
					}

					prefEditor.commit();
					result = true;
				}
				else
				{
					result = false;
				}
				return result;
			}
		});
		mFBPref.setChecked((mServiceManager.isFacebookAssociated() && mServiceManager.getFacebookConfig() != null && mServiceManager
				.getFacebookConfig().isOnline()));
		chatList.addPreference(mFBPref);

		mGTPref = createChatPreference("gt_chat_sign_in", R.drawable.gtalk_42x42, R.string.title_gt_chat,
				R.string.summary_gt_chat_sign_in, true);
		mGTPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean result;
				if (newValue != null)
				{
					SharedPreferences.Editor prefEditor = mSharedPreferences.edit();
					if (mGTPref.isChecked())
					{
						boolean isGTalkAssociated = mServiceManager.isGoogleAssociated();

						boolean isGTalkOnline = false;

						ServiceConfigs serviceConfigs = mServiceManager
								.getServiceConfig("google");
						if (serviceConfigs != null)
						{
							isGTalkOnline = serviceConfigs.isOnline();
						}

						prefEditor.putBoolean(newValue.toString(), true);

						if (!isGTalkAssociated)
						{
							Service service = mServiceManager.getService();
							if (service != null)
							{
								String url = service.getURLByNameAndType("google",
										"association");
								if (!StringUtil.isNullOrEmpty(url))
								{
									Intent prefIntent = new Intent(AIMPreferencesActivity.this, WebViewActivity.class);

									url = Utils.buildBrowserUrl(url).toString();

									prefIntent.putExtra("url", url);
									startActivity(prefIntent);
								}
							}
						}
						else if (!isGTalkOnline)
						{
							mServiceManager.setServiceConnection("google", true);
						}
					}
					else
					{
						prefEditor.putBoolean(newValue.toString(), false);
						showDialog(DISCONNECT_GTALK_ALERT);
					}

					prefEditor.commit();
					result = true;
				}
				else
				{
					result = false;
				}
				return result;
			}
		});
		mGTPref.setChecked((mServiceManager.isGoogleAssociated() && mServiceManager.getGoogleConfig() != null && mServiceManager
				.getGoogleConfig().isOnline()));
		chatList.addPreference(mGTPref);
	}

	private void showFacebookScreen()
	{
		PreferenceScreen root = (PreferenceScreen) mPreferenceManager.findPreference(FACEBOOK_CHAT_SCREEN);

		if (root != null)
		{
			setPreferenceScreen(root);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (!(mAIMPreferenceManager == null) && !StringUtil.isNullOrEmpty(mUsername))
		{
			mAIMPreferenceManager.setHostPreferences();
		}
		super.onDestroy();
	}

	private void fillPrivacyPList()
	{
		PreferenceGroup privacyList = (PreferenceGroup) findPreference(IM_PRIVACY_SCREEN);
		privacyList.removeAll();

		Preference group = new PrivacyPreference(this);
		String title = getResources().getString(R.string.title_im_privacy_group);
		group.setTitle(title);
		group.setKey(IM_PRIVACY_GROUP);
		group.setSelectable(false);
		group.setEnabled(false);
		privacyList.addPreference(group);

		PrivacyPreference pref = createPrivacyPreference("im_privacy_everyone", R.string.title_im_privacy_everyone,
				R.string.summary_im_privacy_everyone, true);
		privacyList.addPreference(pref);

		pref = createPrivacyPreference("im_privacy_only_my_buddies", R.string.title_im_privacy_only_my_buddies,
				R.string.summary_im_privacy_only_my_buddies, false);
		privacyList.addPreference(pref);

		pref = createPrivacyPreference("im_privacy_only_my_allow_list", R.string.title_im_privacy_only_my_allow_list,
				R.string.summary_im_privacy_only_my_allow_list, false);
		privacyList.addPreference(pref);

		Preference note = new PrivacyPreference(this);
		title = getResources().getString(R.string.title_im_privacy_note);
		note.setTitle(title);
		String summary = getResources().getString(R.string.summary_im_privacy_note);
		note.setSummary(summary);
		note.setKey(IM_PRIVACY_NOTE);
		note.setSelectable(false);
		note.setEnabled(false);
		privacyList.addPreference(note);
	}

	private PrivacyPreference createPrivacyPreference(String key, int titleId, int summaryId, boolean defaultValue)
	{
		PrivacyPreference pref = new PrivacyPreference(this);
		pref.setKey(key);

		String title = getResources().getString(titleId);
		pref.setTitle(title);
		String summary = getResources().getString(summaryId);
		pref.setSummary(summary);

		pref.setPersistent(true);

		if (mSharedPreferences.contains(key) && mSharedPreferences.getBoolean(key, defaultValue))
		{
			pref.setChecked();
		}

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue != null)
				{
					onPrivacyPreferenceChange(newValue.toString());
				}
				return false;
			}
		});
		return pref;
	}

	private ChatPreference createChatPreference(String key, int imageId, int titleId, int summaryId,
			boolean defaultValue)
	{
		ChatPreference pref = new ChatPreference(this);
		pref.setKey(key);

		String title = getResources().getString(titleId);
		pref.setTitle(title);
		String summary = getResources().getString(summaryId);
		pref.setSummary(summary);

		pref.setPersistent(true);

		return pref;
	}

	public boolean onPrivacyPreferenceChange(String key)
	{
		if (key != null)
		{
			SharedPreferences.Editor prefEditor = mSharedPreferences.edit();
			prefEditor.putBoolean(key, true);
			if (!key.equalsIgnoreCase("im_privacy_everyone"))
				prefEditor.putBoolean("im_privacy_everyone", false);
			if (!key.equalsIgnoreCase("im_privacy_only_my_buddies"))
				prefEditor.putBoolean("im_privacy_only_my_buddies", false);
			if (!key.equalsIgnoreCase("im_privacy_only_my_allow_list"))
				prefEditor.putBoolean("im_privacy_only_my_allow_list", false);
			prefEditor.commit();
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		fillChatPList();
		super.onResume();

	}
}
