/*
 * Holds the app's preferences as a single shared instance. innerInit reads each preference key and
 * its default from resources, writedefaults stores those defaults, and innerUpdate loads the
 * current values into the public fields. adjustPref clamps the poll time into
 * MIN_POLLTIME..MAX_POLLTIME and writes the corrected value back. The poll time is stored as a
 * string and parsed to an int.
 */
package com.brivirel.iseira;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivirel.incalib.AbsSettingsBase;
import com.brivirel.iseiraclient.R;

public class Settings extends AbsSettingsBase {
	//settings file name
	public static final String SETTINGS_STR="com.brivirel.iseiraclient.settings";
	public static final String FIRST_USE="com.brivirel.iseiraclient.firstUse";
	public static final int MAX_POLLTIME=999, MIN_POLLTIME=1;

	private String key_boot,key_notifications,key_nled,key_nsound,key_nvibrate,key_npolltime;
	
	//default settings
	private boolean def_boot,def_notifications,def_nled,def_nsound,def_nvibrate;
	private int def_npolltime;

	//settings
	public boolean boot,notifications,nled,nsound,nvibrate;
	public int npolltime;
	
	private static Settings mInstance=null;

	private Settings(Context context) {
		super(context,SETTINGS_STR);
	}
	
	/**
	 * The instance is built from the application context, so it does not hold on to the Activity
	 * that first asked for it.
	 */
	public static Settings getInstance(Context context) {
		if(mInstance==null) {
			mInstance=new Settings(context.getApplicationContext());
			mInstance.setFirstUse(Settings.FIRST_USE);
			mInstance.init(context);
		}
		return mInstance;
	}

	/**
	 * Each entry of this function should have a corresponding entry in writedefaults() 
	 */
	@Override
	protected void innerInit() {
		key_boot=res.getString(R.string.pref_key_boot);
		def_boot=res.getBoolean(R.bool.pref_default_boot);
		key_notifications=res.getString(R.string.pref_key_notifications);
		def_notifications=res.getBoolean(R.bool.pref_default_notifications);
		key_nled=res.getString(R.string.pref_key_nled);
		def_nled=res.getBoolean(R.bool.pref_default_nled);
		key_nsound=res.getString(R.string.pref_key_nsound);
		def_nsound=res.getBoolean(R.bool.pref_default_nsound);
		key_nvibrate=res.getString(R.string.pref_key_nvibrate);
		def_nvibrate=res.getBoolean(R.bool.pref_default_nvibrate);
		key_npolltime=res.getString(R.string.pref_key_npolltime);
		def_npolltime=res.getInteger(R.integer.pref_default_npolltime);
	}

	@Override
	protected void writedefaults(SharedPreferences.Editor e) {
		e.putBoolean(key_boot, def_boot);
		e.putBoolean(key_notifications, def_notifications);
		e.putBoolean(key_nled,def_nled);
		e.putBoolean(key_nsound,def_nsound);
		e.putBoolean(key_nvibrate,def_nvibrate);
		// npolltime is written as a string because innerUpdate reads it with getString and parses
		// it.
		e.putString(key_npolltime, Integer.valueOf(def_npolltime).toString());
	}

	@Override
	protected void adjustPref() {
		SharedPreferences.Editor e=null;
		boolean willadjust=false;
		if(npolltime< MIN_POLLTIME || npolltime> MAX_POLLTIME) {
			willadjust=true;
			e=spref.edit();
        }
		if(willadjust) {
			if(npolltime<MIN_POLLTIME)
				npolltime=MIN_POLLTIME;
			else
				npolltime=MAX_POLLTIME;
    		e.putString(key_npolltime, Integer.valueOf(npolltime).toString());
		} 
 		if(e!=null) e.commit();
	}
	
	@Override
	public void innerUpdate() {
		// Any key missing from the file falls back to its resource default.
		boot=spref.getBoolean(key_boot,def_boot);
		notifications=spref.getBoolean(key_notifications,def_notifications);
		nled=spref.getBoolean(key_nled,def_nled);
		nsound=spref.getBoolean(key_nsound,def_nsound);
		nvibrate=spref.getBoolean(key_nvibrate,def_nvibrate);
		// A stored value that is not a number, such as an emptied field, gives the default.
		try {
			npolltime=Integer.parseInt(spref.getString(key_npolltime,Integer.valueOf(def_npolltime).toString()));
		} catch (NumberFormatException e) {
			npolltime=def_npolltime;
		}
	}
}
