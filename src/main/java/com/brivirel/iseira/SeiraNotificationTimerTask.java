/*
 * Polls a URL on a fixed period and shows the text it returns as a notification. start reads the
 * URL, the LED, sound and vibrate flags, and the poll period in minutes from the starting Intent,
 * then schedules run on a new Timer with no first delay. run fetches the body through getResponse
 * and, unless polling was stopped or the body is blank, posts a notification that opens the main
 * activity when tapped. stop sets the volatile stopWork flag, which run and getResponse check so a
 * poll already under way throws its result away, and cancels the Timer.
 */
package com.brivirel.iseira;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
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

public class SeiraNotificationTimerTask extends TimerTask {
	public static final  int VD = 400;
	public static final  int MINUTE = 60*1000;
	public static final int NOTIFICATION_ID=326940;
	Timer mTimer;
	private volatile boolean nvibrate,nsound,nled;
	private volatile String poll_url;
	private volatile int npolltime;
	boolean started=false;
	private volatile boolean stopWork=false;
	Intent seiraIntent=null;
	PendingIntent seiraPendingIntent=null;
	NotificationManagerCompat mNotificationManager = null; 

	SeiraNotificationService mService;
	private static SeiraNotificationTimerTask mInstance=null;
	
	/**
	 * The PendingIntent is built once here and reused as the tap action of every notification;
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
	 */
	public SeiraNotificationTimerTask(SeiraNotificationService s) {
		mService=s;
		seiraIntent = new Intent(mService, iSeiraClientMainActivity.class);
		seiraPendingIntent = PendingIntent.getActivity(mService, 0, seiraIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns true only when this call schedules polling; a second call or a null Intent returns
	 * false and changes nothing.
	 */
	public boolean start(Intent intent) {
		boolean retval=false;
		if(!started && intent!=null) {
			started=true;
			stopWork=false;
			Resources res=mService.getResources();
			poll_url=intent.getStringExtra(mService.getString(R.string.key_pollurl));
		    nled=intent.getBooleanExtra(mService.getString(R.string.pref_key_nled),res.getBoolean(R.bool.pref_default_nled));
		    nsound=intent.getBooleanExtra(mService.getString(R.string.pref_key_nsound),res.getBoolean(R.bool.pref_default_nsound));
		    nvibrate=intent.getBooleanExtra(mService.getString(R.string.pref_key_nvibrate),res.getBoolean(R.bool.pref_default_nvibrate));
		    npolltime=intent.getIntExtra(mService.getString(R.string.pref_key_npolltime),res.getInteger(R.integer.pref_default_npolltime));
		    mTimer=new Timer();
		    retval=true;
		    try {
		    	// The period is the minute count times MINUTE, so 5 gives 300000 ms; a period of
		    	// zero or less makes schedule throw, which is caught, so start returns false.
		    	mTimer.schedule(this, 0, npolltime*MINUTE);
		    } catch(Exception e) { 
		    	e.printStackTrace();
		    	retval=false;
		    }
		}
		return retval;
	}

	public void stop() {
		stopWork=true;
		clearTimer();
	}
	
	/**
	 * purge drops cancelled tasks from the queue, and nulling the field stops a later call from
	 * cancelling the same Timer again.
	 */
	private void clearTimer() {
		if(mTimer!=null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer=null;
		}	
	}
	
	@Override
	public void run() {
		String hresp=getResponse();
		// A stop that came during the fetch, a failed request or a body that is only whitespace
		// ends the poll without a notification.
		if(stopWork || hresp==null) return;
		hresp=hresp.trim();
		if(hresp.length()==0) return;
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(mService)
		                .setAutoCancel(true)
		                .setCategory(Notification.CATEGORY_MESSAGE)
		                .setContentTitle(mService.getString(R.string.app_name))
		                .setSmallIcon(R.drawable.ic_notify)
		                .setContentText(hresp)
		                .setContentIntent(seiraPendingIntent);
		if(nled && mService!=null) {
			Resources res=mService.getResources();
			Resources systemRes=Resources.getSystem();
			builder= builder.setLights(ContextCompat.getColor(mService, systemRes.getIdentifier("config_defaultNotificationColor", "color", "android")),
		                    res.getInteger(systemRes.
		                            getIdentifier("config_defaultNotificationLedOn", "integer", "android")),
		                    res.getInteger(systemRes.
		                            getIdentifier("config_defaultNotificationLedOff", "integer", "android")));
		}

		if(nsound)
		    builder=builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if(nvibrate)
			builder=builder.setVibrate(new long[]{0,VD,VD,VD,VD});
		
		Notification n=builder.build();
		
		// The manager is fetched on the first notification and kept for later polls.
		if(mNotificationManager==null) mNotificationManager=NotificationManagerCompat.from(mService);
		// NOTIFICATION_ID allows updating the notification later on.
		mNotificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Returns the body with its line breaks dropped, because readLine strips them and the lines
	 * are appended directly, so "a\nb" becomes "ab". Returns null on any exception, or when
	 * stopWork is set during or after the read.
	 */
	private String getResponse() {
		URL pollurl = null;
		InputStream is=null;
		BufferedReader reader=null;
		String retval=null;
		StringBuilder sb=null;
		try  {  
		    pollurl = new URL(poll_url);
		    HttpURLConnection connection = (HttpURLConnection) pollurl.openConnection();
		    connection.connect();
		    is = connection.getInputStream();
		    reader = new BufferedReader(new InputStreamReader(is));
		    sb = new StringBuilder();
	        String line = null;
	        // Checking stopWork between lines lets stop cut a long read short.
	        while(!stopWork && (line=reader.readLine())!=null) 
	            sb.append(line);
		} catch(Exception e) {
			e.printStackTrace();
			sb=null;
		} finally {
			if(reader!=null) {
				try {
					reader.close();
				} catch (IOException e) { 
					e.printStackTrace();
				}
			}
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(!stopWork && sb!=null) retval=sb.toString();
	    return retval;
	}
}
