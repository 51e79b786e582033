package com.brivirel.iseira;

import android.webkit.JavascriptInterface;

import com.brivirel.incalib.UiUtils;
import com.brivirel.incalib.WebFragment;
import com.brivirel.iseiraclient.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainFragment
extends WebFragment<iSeiraClientMainActivity, MainView> {

	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();
		fragment.setLayoutId(R.layout.fragment_main);
		return fragment;
	}

	/**
	 * Clears notifications from the poll service whenever onDestroy() runs, before the base handling.
	 */
	@Override
	public void onDestroy() {
		SeiraNotificationService.stopNotifications(getAppContext());
		super.onDestroy();
	}

	/**
	 * With no listener the JavaScript call is dropped.
	 */
	@JavascriptInterface
	public void OpenPropertySheet() {
		MainView listener = getListener();
		if (listener != null) {
			listener.openPropertySheet();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the keyboard once, three seconds after onResume(). The Timer runs on its own thread, so
		// the work hops to the UI thread; the task then cancels the Timer, which ends that thread.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				hostActivity.
					runOnUiThread(fixDisplayTask);	
			}
		};
		timer.schedule(task, 3000);
	}

	// Hides the soft keyboard
	Runnable fixDisplayTask = new Runnable() {
		@Override
		public void run() {
			UiUtils.hideKeyboard(contentView);
		}
	};

	/**
	 * JavaScript bridge calls arrive off the UI thread, so the view work is posted with
	 * runOnUiThread.
	 */
	@JavascriptInterface
	public void fixDisplay() {
		hostActivity.runOnUiThread(fixDisplayTask);
	}

	@JavascriptInterface
	public void setInterested(boolean interested) {
		MainView listener = getListener();
		if (listener != null) {
			listener.setInterested(interested);
		}
	}

	@Override
	protected void configure() {
		webViewId = R.id.webView1;
		buttonId = R.id.button1;
		errorViewId = R.id.errmsg;
		optionEnabled = false;
		extraResId = -1;
		interfaceName = "RootFragment";
	}
}
