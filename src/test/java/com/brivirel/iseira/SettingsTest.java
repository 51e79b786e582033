/*
 * Checks the settings from both ends. One end is the settings screen built from the intent the
 * main screen sends; the other is SeiraSettings loading, defaulting and clamping the stored
 * values. The first test edits preferences through the screen, which writes to the shared
 * preferences file. It then hands the main activity a settings result so the activity reloads and
 * reapplies them. The second test calls load repeatedly on one instance, changing the stored
 * values in between.
 */
package com.brivirel.iseira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.webkit.WebView;

import com.brivirel.incalib.SettingsActivity;
import com.brivirel.iseiraclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {

	private SharedPreferences prefs() {
		// This is the file name the settings screen receives as prefname.
		return app.getSharedPreferences("com.brivirel.iseiraclient.settings", Context.MODE_PRIVATE);
	}

	@Test
	public void changeOnTheSettingsScreenIsKeptAndApplied() {
		iSeiraClientMainActivity activity = launch("a b/c").get();
		shadowOf(app).getNextStartedService();
		activity.openPropertySheet();
		// peek leaves the intent recorded, and the same intent is used below to deliver the
		// result.
		Intent open = shadowOf(activity).peekNextStartedActivity();

		// Building SettingsActivity with that intent runs the onCreate that reads the bundle, so
		// the title and sheet come from the main screen's request.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		assertEquals("iSeira", screen.getTitle().toString());
		PreferenceScreen sheet = screen.getPreferenceScreen();
		assertEquals(6, sheet.getPreferenceCount());
		assertEquals("Start at boot", sheet.getPreference(0).getTitle().toString());
		EditTextPreference interval = (EditTextPreference) screen.findPreference("npolltime");
		assertEquals("Poll interval (seconds)", interval.getTitle().toString());
		// The interval field accepts only digits, yet its value is stored as a string, as the next
		// checks show.
		assertEquals(InputType.TYPE_CLASS_NUMBER, interval.getEditText().getInputType());
		((CheckBoxPreference) screen.findPreference("boot")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("nled")).setChecked(false);
		interval.setText("120");
		// Changes are written to the preferences at once, before any result reaches the main
		// screen.
		assertTrue(prefs().getBoolean("boot", false));
		assertEquals("120", prefs().getString("npolltime", null));

		WebView webView = activity.findViewById(R.id.webView1);
		// Blanking the page lets the check below see whether applying the settings reloads the
		// start URL.
		webView.loadUrl("about:blank");
		// The result goes through onActivityResult with the settings request code, which reloads
		// the settings and then calls applySettings.
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
		Intent service = shadowOf(app).getNextStartedService();
		assertFalse(service.getBooleanExtra("nled", true));
		// The stored string "120" reaches the service as the int extra 120.
		assertEquals(120, service.getIntExtra("npolltime", 0));
		assertEquals(activity.getStartUrl(), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void defaultsAreWrittenOnceAndTheIntervalIsClampedOrDefaulted() {
		// AppTest cleared the singleton, so getInstance runs the first load, which writes the
		// defaults and sets the first-use key.
		SeiraSettings settings = SeiraSettings.getInstance(app);
		assertTrue(prefs().getBoolean("com.brivirel.iseiraclient.firstUse", false));
		assertEquals("60", prefs().getString("npolltime", null));
		assertTrue(settings.notificationsEnabled);

		prefs().edit().putBoolean("notifications", false).putString("npolltime", "5").commit();
		settings.load(app);
		assertFalse(settings.notificationsEnabled);
		// Values below the range are raised: 5 becomes 10 and is written back as "10".
		assertEquals(10, settings.pollInterval);
		assertEquals("10", prefs().getString("npolltime", null));

		prefs().edit().putString("npolltime", "900").commit();
		settings.load(app);
		// 900 is above the range, so it is lowered to 300 and written back.
		assertEquals(300, settings.pollInterval);
		assertEquals("300", prefs().getString("npolltime", null));

		prefs().edit().putString("npolltime", "").commit();
		settings.load(app);
		// An empty string is not a number, so the interval falls back to the default of 60.
		assertEquals(60, settings.pollInterval);
	}
}
