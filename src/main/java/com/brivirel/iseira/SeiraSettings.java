/*
 * Holds the app's boot and notification settings as public fields in one shared instance. loadKeys
 * takes the preference keys and defaults from resources, and must run before read or
 * writeDefaults, which both use them. read copies the stored values into the fields, writeDefaults
 * seeds every key, and validate clamps the poll interval and saves the clamped value.
 */
package com.brivirel.iseira;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.brivirel.incalib.BaseSettings;
import com.brivirel.iseiraclient.R;

public class SeiraSettings extends BaseSettings
{
    private static SeiraSettings instance=null;

    public boolean  bootEnabled, notificationsEnabled,
                    ledEnabled, soundEnabled, vibrateEnabled;

    public int      pollInterval;

    private 
    String          bootKey, notificationsKey, ledKey, soundKey,
                    vibrateKey, pollIntervalKey;

    private boolean defaultBoot, defaultNotifications,
                    defaultLed, defaultSound, defaultVibrate;

    private int     defaultPollInterval;

    private SeiraSettings(final Context context) {
    	super(context, "com.brivirel.iseiraclient.settings");
    }
    
    /**
     * The first call builds the instance from the application context, so no activity is held, and
     * loads it. Later calls return that same instance and ignore their argument.
     */
    public static SeiraSettings getInstance(Context context) {
    	if (instance == null) {
    		instance = new SeiraSettings(context.getApplicationContext());
    		instance.setFirstUseKey("com.brivirel.iseiraclient.firstUse");
    		instance.load(context);
    	}
    	return instance;
    }

    protected void loadKeys()
    {
    	bootKey                     = res.getString(R.string.pref_key_boot);
    	defaultBoot                 = res.getBoolean(R.bool.pref_default_boot);
        
    	notificationsKey            = res.getString(R.string.pref_key_notifications);
        defaultNotifications        = res.getBoolean(R.bool.pref_default_notifications);
        ledKey                      = res.getString(R.string.pref_key_nled);
        defaultLed                  = res.getBoolean(R.bool.pref_default_nled);
        soundKey                    = res.getString(R.string.pref_key_nsound);
        defaultSound                = res.getBoolean(R.bool.pref_default_nsound);
        vibrateKey                  = res.getString(R.string.pref_key_nvibrate);
        defaultVibrate              = res.getBoolean(R.bool.pref_default_nvibrate);

        // This key also names the interval extra that the main activity puts in the service intent
        // and that PollTask reads.
        pollIntervalKey             = res.getString(R.string.pref_key_npolltime); 
        defaultPollInterval         = res.getInteger(R.integer.pref_default_npolltime);
    }

    /**
     * Each field falls back to its resource default when its key has never been written.
     */
    public void read()
    {
    	bootEnabled             = prefs.getBoolean(bootKey, defaultBoot);
    	notificationsEnabled    = prefs.getBoolean(notificationsKey, defaultNotifications);
    	ledEnabled              = prefs.getBoolean(ledKey, defaultLed);
    	soundEnabled            = prefs.getBoolean(soundKey, defaultSound);
        vibrateEnabled          = prefs.getBoolean(vibrateKey, defaultVibrate);

        // The interval is stored as a string, as written in writeDefaults. A value that is not a
        // number, such as a field emptied on the settings screen, gives the default.
        try {
            pollInterval        = 
            		Integer.parseInt(prefs.getString(pollIntervalKey, 
            				Integer.valueOf(defaultPollInterval).toString())); 
        } catch (NumberFormatException e) {
            pollInterval = defaultPollInterval;
        }
    }

    protected void writeDefaults(Editor editor)
    {
    	editor.putBoolean(bootKey, defaultBoot);
    	editor.putBoolean(notificationsKey, defaultNotifications);
    	editor.putBoolean(ledKey, defaultLed);
    	editor.putBoolean(soundKey, defaultSound);
    	editor.putBoolean(vibrateKey, defaultVibrate);

        // The interval is saved as a string because read fetches it with getString. Reading an int
        // preference with getString throws ClassCastException, which read does not catch.
        editor.putString(pollIntervalKey, Integer.valueOf(defaultPollInterval).toString());
    }

    // Keeps the poll interval between 10 and 300 seconds
    protected void validate()
    {   
        // An editor is opened only when the value is out of range, so a valid value causes no
        // write. For example, 5 becomes 10, 900 becomes 300 and 60 is kept.
        boolean fixValues = false;
        Editor editor = null;

        if (pollInterval < 10 || pollInterval > 300)
        {
            fixValues = true;
            editor = prefs.edit();
        }

        if (fixValues)
        {
            if (pollInterval < 10)
            { 
                pollInterval = 10;
            }
            else
            {
                pollInterval = 300;
            }
            editor.putString(pollIntervalKey, Integer.valueOf(pollInterval).toString());
        }

        if (editor != null)
        {
            // commit writes synchronously, so the clamped value is stored by the time validate
            // returns.
            editor.commit();
        }
    }}
