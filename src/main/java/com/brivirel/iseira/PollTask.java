/*
 * Polls a URL on a timer thread and shows each non-blank response as a notification. start copies
 * the URL, the light, sound and vibrate flags, and the interval from the intent, with resource
 * defaults for all but the URL. It then schedules this task on a new Timer to run at once and then
 * once per interval. Each run reads the whole body. stop sets a flag that the read loop and run
 * both check, and cancels the timer. Fields read on the timer thread are volatile because start
 * and stop run on the caller's thread.
 */
package com.brivirel.iseira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brivirel.iseiraclient.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class PollTask
extends TimerTask {

	Timer pollTimer = null;
	boolean started = false;
	private volatile String pollUrl = null;
	private volatile boolean  stopped = false, 
			ledEnabled, soundEnabled, vibrateEnabled;
	private volatile int pollIntervalSec = 0;
	SeiraNotificationService service = null;
	Intent launchIntent = null;
	PendingIntent contentIntent = null;
	NotificationManager notificationManager = null;

	public PollTask(SeiraNotificationService service) {
		this.service=service;
		launchIntent = new Intent(this.service, iSeiraClientMainActivity.class);
		contentIntent = PendingIntent.getActivity(
				this.service, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void cancelTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer=null;
		}
	}

	/**
	 * stopped is set before the timer is cancelled, so a run that is already fetching leaves its
	 * read loop and posts nothing.
	 */
	public void stop() {
		stopped=true;
		cancelTimer();
	}

	/**
	 * Returns false for a null intent or once started is set. started is never cleared, so one
	 * instance schedules at most once. It is also set before scheduling, so a failed schedule
	 * still makes later calls return false.
	 */
	public boolean start(Intent intent) {
		boolean result=false;
		if (started) {
			return false;
		}
		if (intent == null) {
			return false;
		}
		started=true;
		stopped=false;
		Resources r=service.getResources();
		pollUrl=intent.getStringExtra(
				service.getString(R.string.key_pollurl));
		ledEnabled=intent.
			getBooleanExtra(service.getString(R.string.pref_key_nled),
				r.getBoolean(R.bool.pref_default_nled));
		soundEnabled=intent.
			getBooleanExtra(service.getString(R.string.pref_key_nsound),
				r.getBoolean(R.bool.pref_default_nsound));
		vibrateEnabled=intent.
				getBooleanExtra(service.getString(R.string.pref_key_nvibrate),
					r.getBoolean(R.bool.pref_default_nvibrate));	
		pollIntervalSec=intent.
				getIntExtra(service.getString(R.string.pref_key_npolltime),
					r.getInteger(R.integer.pref_default_npolltime));
		pollTimer = new Timer();
		try {
			// The interval is in seconds, so 60 gives a period of 60000 ms, with the first run at
			// once. Timer rejects a period of zero or less, so an interval of 0 throws; the
			// exception is printed and start returns false.
			pollTimer.schedule(this, 0L, pollIntervalSec * 1000);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}

	/**
	 * Lines are joined with no separator, so "a" followed by "b" gives "ab". Returns null if stop
	 * is called during the read, or if connecting or reading fails.
	 */
	private String fetchResponse() {
		InputStream is=null;
		BufferedReader br=null;
		try {
			StringBuilder sb=new StringBuilder();
			HttpURLConnection urlConnection = 
					(HttpURLConnection)(new URL(pollUrl).openConnection());
			urlConnection.connect();
			is=urlConnection.getInputStream();
			br=new BufferedReader(new InputStreamReader(is));
			String line;
			while (!stopped && ((line=br.readLine()) != null)) {
				sb.append(line);
			}
			if (!stopped) {
				return sb.toString();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void run() {		
		String msg=fetchResponse();
		// If stop was called during the fetch, nothing is posted, even when a body arrived.
		if (stopped) {
			return;
		}
		if (msg != null) {
			msg=msg.trim();
			if (msg.length() > 0) {
				if (notificationManager == null) {
					notificationManager =
							(NotificationManager)
							this.service.getSystemService(
									Context.NOTIFICATION_SERVICE);
				}
				NotificationCompat.Builder 
				builder;
				// From API level 26 a notification needs a channel, so the channel is created on
				// each run and its id is given to the builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String d_id="3000";
					String d_name="Default";
					String d_desc="Default Channel";
					int d_importance = NotificationManager.IMPORTANCE_DEFAULT;    				
					NotificationChannel  
					mChannel = new NotificationChannel (d_id, d_name, d_importance);
					mChannel.setDescription (d_desc);
					mChannel.enableLights (true);
					mChannel.enableVibration (true);
					mChannel.setLightColor (Color.BLUE);
					notificationManager.createNotificationChannel (mChannel);
					builder = new NotificationCompat.Builder(service, d_id);
				}
				else {
					builder = new NotificationCompat.Builder(service);	            
				}
				if (Build.VERSION.SDK_INT >= 
	    				Build.VERSION_CODES.LOLLIPOP) {
					builder.setCategory(Notification.
	                		CATEGORY_MESSAGE);
				}
				builder.setAutoCancel(true);
				builder.setContentTitle(service.getString(R.string.app_name));
				builder.setSmallIcon(R.drawable.ic_notify);
				builder.setContentText(msg);
				builder.setContentIntent(contentIntent);
				// The light's on and off times and its color come from the platform's default
				// notification-light resources, looked up by name in the system package.
				if (ledEnabled && (service != null)) {
			        Resources    r = service.getResources();
					Resources system = Resources.getSystem();
					int inactive_led = r.
				    		getInteger(system.
				    				getIdentifier("config_defaultNotificationLedOff", "integer", "android"));
				    int active_led = r.
				    		getInteger(system.
				    				getIdentifier("config_defaultNotificationLedOn", "integer", "android"));
				    int color=ContextCompat.
				    		getColor(service, system.
			    				getIdentifier("config_defaultNotificationColor", "color", "android"));
					builder.setLights(color, 
							active_led, inactive_led);
				}
				if (soundEnabled) {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				// The pattern starts at once, then vibrates for VD ms, pauses VD ms, vibrates VD
				// ms and pauses VD ms.
				if (vibrateEnabled) {					
					builder.setVibrate(new long[]{0, 
				    		SeiraNotificationTimerTask.VD, SeiraNotificationTimerTask.VD,
				    		SeiraNotificationTimerTask.VD, SeiraNotificationTimerTask.VD});
				}
				Notification note=builder.build();					
				// The fixed id makes each new message replace the previous one rather than add
				// another.
				notificationManager.notify(SeiraNotificationTimerTask.NOTIFICATION_ID, note);	
			}
		}
	}
}
