package com.brivirel.incalib;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that shows one WebFragment in its container. Subclasses name their resources in
 * setupResources(), make the fragment and apply the settings whenever the settings screen returns.
 */
public abstract class WebActivity<H, S extends BaseSettings, V extends WebHost<H, S>,
		F extends WebFragment<?, V>>
extends AppCompatActivity
implements WebHost<H, S> {

	private static final int SETTINGS_REQUEST = 1;

	protected int titleResId, layoutResId, containerId, iconResId;

	protected H helper;

	protected S settings;

	protected F fragment;

	protected abstract void setupResources();

	protected abstract F createFragment();

	protected abstract void applySettings();

	/**
	 * The fragment's view, and so the page load, comes after onCreated, which builds the page URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupResources();
		setContentView(layoutResId);
		UiUtils.setActionBarTitle(this, iconResId);
		helper = createHelper();
		settings = getSettings();
		fragment = createFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(containerId, fragment)
				.commit();
		onCreated(savedInstanceState);
	}

	protected void onCreated(Bundle savedInstanceState) {
	}

	public void showPreferences(int xmlResId) {
		UiUtils.openSettings(this, SETTINGS_REQUEST, getString(titleResId),
				settings.getName(), xmlResId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTINGS_REQUEST) {
			settings.load(this);
			applySettings();
		}
	}
}
