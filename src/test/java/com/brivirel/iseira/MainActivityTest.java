/*
 * Drives the main screen end to end through AppTest.launch, which gives the device an ANDROID_ID
 * and sets the activity up. The tests read the WebView's last loaded URL, and the JavaScript
 * interface registered as "RootFragment", which is the MainFragment in the container. They also
 * read the boot receiver's enabled state and the service starts and stops the app recorded.
 * Shadows keep started and stopped service intents in queues that each getNext call consumes. Some
 * tests therefore drain the start made at launch before checking what a later call does.
 */
package com.brivirel.iseira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivirel.incalib.SettingsActivity;
import com.brivirel.iseiraclient.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class MainActivityTest extends AppTest {

	/**
	 * The device id "a b/c" is form-encoded in the query, with the space as + and the slash as
	 * %2F. The default locale gives LANG=en, and the poll URL in the service intent carries the
	 * same query.
	 */
	private static final String PAGE = "http://localhost:8642/comm?DEVID=a+b%2Fc&LANG=en";

	private static MainFragment page(iSeiraClientMainActivity activity) {
		WebView webView = activity.findViewById(R.id.webView1);
		// The fragment registers itself as the page's JavaScript interface, so the shadow's record
		// of it yields the fragment without a fragment-manager lookup.
		return (MainFragment) shadowOf(webView).getJavascriptInterface("RootFragment");
	}

	private int bootReceiverState() {
		// Reads the explicit enabled setting. The launch tests expect the activity to have set it
		// to DISABLED or ENABLED from the boot preference.
		return app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(app, BootReceiver.class));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTitleLoadsThePageAndStartsTheService() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		assertEquals("iSeira 1.0", activity.getSupportActionBar().getTitle());
		WebView webView = activity.findViewById(R.id.webView1);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertSame(activity.getSupportFragmentManager().findFragmentById(R.id.container), page(activity));
		// With default settings boot start is off, so the receiver is expected to be disabled at
		// launch.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SeiraNotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://localhost:8642/poll?DEVID=a+b%2Fc&LANG=en", service.getStringExtra("pollurl"));
		assertTrue(service.getBooleanExtra("nled", false));
		assertTrue(service.getBooleanExtra("nsound", false));
		assertTrue(service.getBooleanExtra("nvibrate", false));
		// The default extras are all three alert options true and a 60-second interval, the same
		// defaults SettingsTest sees written.
		assertEquals(60, service.getIntExtra("npolltime", 0));
	}

	@Test
	public void bootAndNotificationSettingsDecideReceiverAndService() {
		// Marking first use as done keeps load from writing the defaults over these values. Boot
		// on and notifications off therefore take effect at launch.
		app.getSharedPreferences("com.brivirel.iseiraclient.settings", Context.MODE_PRIVATE).edit()
				.putBoolean("com.brivirel.iseiraclient.firstUse", true)
				.putBoolean("boot", true)
				.putBoolean("notifications", false)
				.commit();
		launch("a b/c").get();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
		// With notifications off, no start is recorded; a stop of the notification service is
		// recorded instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(SeiraNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pageErrorShowsMessageAndRetryLoadsTheStartPageAgain() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		WebView webView = activity.findViewById(R.id.webView1);
		TextView error = activity.findViewById(R.id.errmsg);
		View retry = activity.findViewById(R.id.button1);
		assertEquals(View.GONE, error.getVisibility());

		// Calling the client's callback directly simulates a main-frame failure. Code -2 and the
		// message are the test's own inputs, and only the message is shown.
		shadowOf(webView).getWebViewClient().onReceivedError(webView,
				-2, "net::ERR_CONNECTION_REFUSED", PAGE);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("net::ERR_CONNECTION_REFUSED", error.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());

		// Loading about:blank first means the next last-loaded URL can only come from the retry
		// click reloading the start page.
		webView.loadUrl("about:blank");
		retry.performClick();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.GONE, retry.getVisibility());
	}

	@Test
	public void pageInterestStopsAndStartsTheService() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		// Drains the start recorded at launch, so the null check below sees only what
		// setInterested does.
		shadowOf(app).getNextStartedService();
		MainFragment page = page(activity);

		page.setInterested(false);
		// Idling lets work posted to the main looper, including the toast, run before the checks.
		idle();
		assertEquals(SeiraNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Notifications stopped", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		page.setInterested(true);
		assertEquals(SeiraNotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// a fragment that no activity holds drops the call
		new MainFragment().setInterested(false);
		// getListener is null for a fragment never attached, so nothing reaches the service
		// queues.
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void pageOpensTheSettingsScreen() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		// OpenPropertySheet is the name the page calls. The activity is expected to start the
		// settings screen for a result, with the bundle keys that SettingsActivity reads.
		page(activity).OpenPropertySheet();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		Bundle b = started.intent.getBundleExtra("settingsbundle");
		// prefname is the settings' shared preferences name, so the screen edits the same file the
		// app loads.
		assertEquals("com.brivirel.iseiraclient.settings", b.getString("prefname"));
		assertEquals("iSeira", b.getString("preftitle"));
		assertEquals(R.xml.pref_inv, b.getInt("prefresid"));
	}

	@Test
	public void keyboardIsHiddenOnRequestAndAfterResume() throws Exception {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		InputMethodManager im = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.findViewById(R.id.webView1);

		im.showSoftInput(view, 0);
		// fixDisplay is checked only after an idle, so the hide may be posted rather than done at
		// once.
		page(activity).fixDisplay();
		idle();
		assertFalse(shadowOf(im).isSoftInputVisible());

		im.showSoftInput(view, 0);
		// Waits up to 80 rounds, 100 ms apart (about 8 seconds), idling each time. The loop stops
		// as soon as the keyboard is hidden, which here happens with no call from the test.
		for (int i = 0; i < 80 && shadowOf(im).isSoftInputVisible(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertFalse(shadowOf(im).isSoftInputVisible());
	}

	@Test
	public void leavingStopsTheServiceAndClearsNotifications() {
		ActivityController<iSeiraClientMainActivity> controller =
				launch("a b/c");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the same id the poller uses in PollTaskTest, so clearing shows as the
		// manager's count dropping to zero.
		Notification note = new Notification.Builder(app, "3000").build();

		nm.notify(326940, note);
		// Back is expected to stop the service, finish the activity and cancel notifications, with
		// no looper idle.
		controller.get().onBackPressed();
		assertEquals(SeiraNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		assertEquals(0, shadowOf(nm).size());

		nm.notify(326940, note);
		// Posting again and then tearing down checks that destruction clears notifications on its
		// own, apart from the back press.
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void localeChangeRebuildsBothUrls() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		// Only the locale changes. onConfigurationChanged is called directly, so the activity is
		// not recreated and has to rebuild its URLs in place.
		config.setLocale(new Locale("el"));
		activity.onConfigurationChanged(config);
		assertTrue(activity.getStartUrl().endsWith("?DEVID=a+b%2Fc&LANG=el"));
		shadowOf(app).getNextStartedService();
		// The old start was drained just above, so the next recorded start is the one
		// setInterested makes, carrying the rebuilt poll URL.
		activity.setInterested(true);
		assertTrue(shadowOf(app).getNextStartedService().getStringExtra("pollurl").endsWith("&LANG=el"));
	}
}
