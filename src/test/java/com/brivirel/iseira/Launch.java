package com.brivirel.iseira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.brivirel.iseiraclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the device. Gives the device an ANDROID_ID, launches the main
 * screen, starts the service that it asked for, lets the main looper run for -Dseconds (5 by
 * default) and prints the action bar title, the page URL and each notification posted.
 * Run it with the server stand-in up: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		iSeiraClientMainActivity activity =
				Robolectric.buildActivity(iSeiraClientMainActivity.class).setup().get();
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		WebView webView = activity.findViewById(R.id.webView1);
		System.out.println("page:  " + shadowOf(webView).getLastLoadedUrl());

		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			Robolectric.buildService(SeiraNotificationService.class, started).create().startCommand(0, 1);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shadowOf(nm).getNotification(326940);
			if (n != null && n != shown) {
				shown = n;
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			Thread.sleep(100);
		}
		SeiraNotificationService.stopNotifications(app);
	}
}
