/*
 * Tests the boot path and the UiUtils helpers under Robolectric, each on a fresh application from
 * AppTest. The boot test follows a broadcast to a scheduled job, then runs that job's work by hand
 * to see which activity it opens. The other tests each drive one UiUtils call and check its effect
 * through shadows of the media player, action bar, system properties, permissions, toasts and view
 * configuration. Several steps idle the main looper before checking, so that work posted to it has
 * run.
 */
package com.brivirel.iseira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;

import com.brivirel.incalib.UiUtils;
import com.brivirel.iseiraclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class BootAndUiUtilsTest extends AppTest {

	@Test
	public void bootCompletedOpensTheMainScreenInANewTask() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric delivers the broadcast to receivers only when the main looper is idled. The
		// pending job is read only after that.
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The receiver is expected to have enqueued work for BootService as job 1 rather than
		// start the activity itself.
		assertEquals(BootService.class.getName(), jobs.getPendingJob(1).getService().getClassName());

		// the host runs the enqueued work
		Robolectric.buildService(BootService.class).create().get().onHandleWork(new Intent());
		// getNextStartedActivity consumes the recorded intent, so it is read once, right after the
		// work runs.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(iSeiraClientMainActivity.class.getName(), opened.getComponent().getClassName());
		// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The bit
		// test passes whatever other flags are set.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void playBeepStartsAtOnceAndReleasesWhenDone() {
		// The shadow media player can prepare only sources registered for the exact URI, built
		// here as the android.resource URI of the raw beep. The registered clip lasts 100 ms with
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(100, 0));
		MediaPlayer[] created = new MediaPlayer[1];
		// The one-element array lets the lambda hand out the player that UiUtils creates
		// internally, since captured locals must be effectively final.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		UiUtils.playBeep(app);
		ShadowMediaPlayer player = shadowOf(created[0]);
		// STARTED is expected at once, with no looper idle between the call and the check.
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		player.invokeCompletionListener();
		// END is the state after release(), so a finished beep is expected to leave no live player
		// behind.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void actionBarHidesAndShows() {
		iSeiraClientMainActivity activity = launch("abc").get();
		ActionBar bar = activity.getSupportActionBar();
		UiUtils.setActionBarVisible(activity, false);
		// Idle before checking, so that a hide posted to the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(bar.isShowing());
		UiUtils.setActionBarVisible(activity, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bar.isShowing());
		// This call has no assertion. The test fails only if setActionBarVisible throws on a null
		// activity.
		UiUtils.setActionBarVisible(null, false);
	}

	@Test
	public void deviceIdIsSerialThenAndroidIdThenAskedForThenBuildSerial() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Four cases run in order on one activity, each removing the source before it. First a
		// real serial is used. Then ANDROID_ID once the serial reads "unknown". Then null when
		// both are gone and phone-state permission is denied. Finally the build serial once that
		// permission is granted.
		ShadowSystemProperties.override("ro.serialno", "SERIAL1");
		assertEquals("SERIAL1", UiUtils.getDeviceId(activity));

		ShadowSystemProperties.override("ro.serialno", "unknown");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		assertEquals("abc", UiUtils.getDeviceId(activity));

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// With no id available and the permission denied, the expected result is null plus a
		// permission request, identified by its request code on the next line.
		assertNull(UiUtils.getDeviceId(activity));
		assertEquals(326940, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowBuild.setSerial("BUILD1");
		// Once the permission is granted, the same call falls through to the build serial set
		// here.
		assertEquals("BUILD1", UiUtils.getDeviceId(activity));
	}

	@Test
	public void toastFromAnotherThreadShowsOnTheMainLooper() throws Exception {
		// The toast is requested off the main thread and the thread is joined. After the idle, the
		// text can only have come from work posted to the main looper.
		Thread other = new Thread(() -> UiUtils.showToast(app, "from a timer"));
		other.start();
		other.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from a timer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permanentMenuKeyIsTurnedOff() throws Exception {
		ViewConfiguration config = ViewConfiguration.get(app);
		// sHasPermanentMenuKey is a private field of the framework's ViewConfiguration. It is
		// forced to true by reflection, so a later false can only come from
		// disablePermanentMenuKey.
		Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		field.setAccessible(true);
		field.setBoolean(config, true);
		UiUtils.disablePermanentMenuKey(app);
		assertFalse(field.getBoolean(config));
	}
}
