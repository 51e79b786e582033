/*
 * Static helpers for activities and views, with no state shared between them: they start a
 * settings screen for a result, play a sound resource once, show a toast from any thread, hide the
 * soft keyboard, set up or toggle the action bar, and change the framework's menu-key setting by
 * reflection. getDeviceId tries up to three sources in turn and can return null. playBeep is the
 * only method that calls another of them.
 */
package com.brivirel.incalib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;

public class UiUtils {

	/**
	 * The three values travel in one nested Bundle under the extra "settingsbundle", keyed
	 * "prefname", "preftitle" and "prefresid", so the receiving screen must unpack that bundle.
	 * Its result comes back to the caller's onActivityResult with requestCode.
	 */
	public static void openSettings(Activity activity,
			int requestCode,
			String title,
			String prefName,
			int resId) {
		Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
		Bundle b = new Bundle();
		b.putString("prefname", prefName); 
		b.putString("preftitle", title); 
		b.putInt("prefresid", resId);
		intent.putExtra("settingsbundle", b);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void playBeep(Context context) {
		playSound(context, Sounds.beep);
	}  	

	/**
	 * Each call makes its own MediaPlayer, so overlapping calls play side by side. The completion
	 * listener frees that player once playback ends; without it, every call would keep a player
	 * alive.
	 */
	public static void playSound(Context context, int res) {
		MediaPlayer player = MediaPlayer.create(context, res);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.reset();
				player.release();
			}
		});
		// create() has already prepared the player, so it is started at once.
		player.start();
	}

	/**
	 * A toast must be shown on the UI thread, so posting to the main looper lets any thread call
	 * this. The catch covers only building the handler and posting; an error inside run happens
	 * later on the main thread.
	 */
	public static void showToast(Context context, 
			final String msg) {
		try {
			Handler uiHandler=new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager im = (InputMethodManager)v.getContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * A negative resId keeps the current icon. The version name is appended to the current title,
	 * so each call appends it again.
	 */
	public static void setActionBarTitle(AppCompatActivity activity, int resId) {
		ActionBar ab = activity.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			if (resId>=0) {
				ab.setIcon(resId);
			}
			try {
				PackageInfo pi=activity.getPackageManager().
						getPackageInfo(activity.getPackageName(), 0);
				// For example, the title "Client" with version name "2.0" formats to "Client 2.0".
				MessageFormat mf=new MessageFormat("{0} {1}");
				Object []args=new Object[] {
						ab.getTitle().toString(),
						pi.versionName
				};				
				ab.setTitle(mf.format(args));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setActionBarVisible(AppCompatActivity activity, 
			boolean visible) {
		if (activity != null) {
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null) {
				if (visible) {
					ab.show();
				}
				else {
					ab.hide();
				}
			}
		}
	}

	// Makes the framework treat the device as having no hardware menu key
	public static void disablePermanentMenuKey(Context ctx) {
		// The framework field is private, so reflection finds it and makes it writable, with the
		// instance from ViewConfiguration.get passed to setBoolean. Any failure leaves the setting
		// unchanged without notice.
		try {
			ViewConfiguration config = ViewConfiguration.get(ctx);
			Field f = ViewConfiguration.class.
					getDeclaredField("sHasPermanentMenuKey");
			if (f != null) {
				f.setAccessible(true);
				f.setBoolean(config, false);
			}
		} catch (Exception ignore) {
		}
	}

	// Tries the serial property, then ANDROID_ID, then the build serial
	public static String getDeviceId(Context ctx) {
		String deviceId = null;		
		try {
			// SystemProperties is reached by reflection. Any failure leaves deviceId null, and
			// the code falls through to ANDROID_ID.
			Class<?> props = Class.forName("android.os.SystemProperties");        
			Method m = props.getMethod("get", new Class[] {String.class, String.class });
			// The two-argument get returns its second argument when the property is unset, so
			// "unknown" marks a missing serial.
			deviceId = (String)m.invoke(props, new Object[] {"ro.serialno", "unknown"});
		} catch (Exception ignore) {
		}
		if ((deviceId == null || deviceId.length() == 0) || 
				deviceId.equalsIgnoreCase("unknown")) {
			deviceId = Settings.Secure.getString(ctx.getContentResolver(), 
					Settings.Secure.ANDROID_ID);
		}
		// If ANDROID_ID is also null or empty, the build serial is used. From API level 26 on,
		// reading the serial needs READ_PHONE_STATE. Without that grant, an Activity context gets
		// a permission request, which is answered later, and this call returns null; any other
		// context returns null.
		if (deviceId == null || deviceId.length() == 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				deviceId = Build.SERIAL;
			}
			else {
				if (ContextCompat.checkSelfPermission(ctx,
						Manifest.permission.READ_PHONE_STATE) !=
						PackageManager.PERMISSION_GRANTED) {
					if (ctx instanceof Activity) {
						((Activity)ctx).requestPermissions(
								new String[]{
										Manifest.permission.READ_PHONE_STATE
								}, 326940);
					}
				}
				else {
					deviceId = Build.getSerial();
				}
			}
		}
		return deviceId;
	}
}
