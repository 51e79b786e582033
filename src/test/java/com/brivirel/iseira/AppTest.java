package com.brivirel.iseira;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Each test gets a new application; the app's statics (the settings singleton and the running
 * poller) would otherwise carry the last test's over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		Field instance = SeiraSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopPoller() {
		SeiraNotificationService.stopNotifications(app);
	}

	protected ActivityController<iSeiraClientMainActivity> launch(String deviceId) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		return Robolectric.buildActivity(iSeiraClientMainActivity.class).setup();
	}
}
