/*
 * Hosts the web fragment and keeps the notification poll service and the boot receiver in step
 * with the settings. onCreated reads the device id and builds start and poll URLs that carry the
 * encoded id and the language. If encoding fails it finishes the activity; otherwise it updates
 * the boot receiver and the service. applySettings repeats both updates and refreshes the
 * fragment. The page's setInterested call or a back press turns polling off.
 */
package com.brivirel.iseira;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import com.brivirel.incalib.ActivityHelper;
import com.brivirel.incalib.UiUtils;
import com.brivirel.incalib.WebActivity;
import com.brivirel.iseiraclient.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class iSeiraClientMainActivity 
extends WebActivity<ActivityHelper, SeiraSettings, MainView, MainFragment>
implements MainView {

	private String
	commUrl = null,
	pollUrl = null,
	deviceId = null,
	encodedDeviceId = null;

	private Resources res = null;

	/**
	 * Volatile because setInterested reaches it through the page's script bridge, which calls in
	 * off the UI thread.
	 */
	private volatile boolean interested = true;

	/**
	 * Polling runs only while the page is interested and notifications are enabled, and the extras
	 * use the same keys that PollTask reads. Otherwise the service is stopped and its
	 * notifications are cleared.
	 */
	private void updateService(Context context) {
		Intent intent=new Intent(context, SeiraNotificationService.class);
		if (interested && settings.notificationsEnabled) {
			intent.putExtra(res.getString(R.string.key_pollurl), pollUrl);
			intent.putExtra(res.getString(R.string.pref_key_nled), 
					settings.ledEnabled);
			intent.putExtra(res.getString(R.string.pref_key_nsound), 
					settings.soundEnabled);
			intent.putExtra(res.getString(R.string.pref_key_nvibrate), 
					settings.vibrateEnabled);
			intent.putExtra(res.getString(R.string.pref_key_npolltime),
					settings.pollInterval);
			startService(intent);
		}
		else {
			stopService(intent);
			SeiraNotificationService.stopNotifications(context);
		}
	}

	private void buildUrls(Locale locale) 
			throws UnsupportedEncodingException {
		// The encoded id is cached because the device id is read once, while the language can
		// change.
		if (encodedDeviceId == null) {
			encodedDeviceId = URLEncoder.encode(deviceId, "utf-8");
		}
		// For example, id "a b" and language "en" give "?DEVID=a+b&LANG=en", which is appended to
		// both base URLs.
		String extra="?DEVID="+encodedDeviceId+"&LANG="+
				URLEncoder.encode(locale.getLanguage(), "utf-8");
		commUrl = res.getString(R.string.pref_commurl)+extra; 
		pollUrl = res.getString(R.string.pref_pollurl)+extra;
	}

	private void updateBootReceiver(Context context) {
		ComponentName cn = new ComponentName(context, BootReceiver.class);
		boolean enabled=settings.bootEnabled;
		// DONT_KILL_APP keeps the running app alive when the receiver is switched on or off.
		context.getPackageManager().setComponentEnabledSetting(cn, 
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  
						PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void setupResources() {
		titleResId = R.string.app_name;
		layoutResId = R.layout.activity_main;
		containerId = R.id.container;
		iconResId = R.mipmap.ic_launcher;
	}

	@Override
	protected void applySettings() {
		updateBootReceiver(this);
		updateService(this);
		fragment.refresh();
	}

	@Override
	public String getStartUrl() {
		return commUrl;
	}

	@Override
	public SeiraSettings getSettings() {
		return SeiraSettings.getInstance(this);
	}

	private boolean tryBuildUrls(Locale locale) {
		boolean result=true;
		try {
			buildUrls(locale);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A locale change rebuilds both URLs with the new language.
		tryBuildUrls(newConfig.locale);
	}

	@Override
	protected void onCreated(Bundle savedInstanceState) {
		super.onCreated(savedInstanceState);
		// res must be set before tryBuildUrls and updateService, because both read it.
		res=getResources();
		deviceId = UiUtils.getDeviceId(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (!tryBuildUrls(res.getConfiguration().locale)) {
			finish();
		}
		else {
			updateBootReceiver(this);
			updateService(this);
		}
	}

	@Override
	public void setInterested(boolean interested) {
		this.interested=interested;
		updateService(this);
	}

	@Override
	protected MainFragment createFragment() {
		return MainFragment.newInstance();
	}

	@Override
	public ActivityHelper createHelper() {
		return new ActivityHelper(this);
	}

	@Override
	public void openPropertySheet() {
		showPreferences(R.xml.pref_inv);
	}

	@Override
	public void onBackPressed() {
		setInterested(false);
		updateService(this);
		super.onBackPressed();
	}
}
