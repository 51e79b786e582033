/*
 * The queued work ignores the enqueued intent and opens the main activity in a new task, since a
 * service has no task of its own. enqueueBoot uses job id 1.
 */
package com.brivirel.iseira;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class BootService extends JobIntentService {

	public static void enqueueBoot(Context context, Intent intent) {
		enqueueWork(context, BootService.class, 1, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		intent = new Intent(this, iSeiraClientMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
