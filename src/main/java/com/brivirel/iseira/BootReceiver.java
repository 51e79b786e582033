/*
 * Reacts to any broadcast it receives by queuing work on BootService through its enqueueBoot
 * helper.
 */
package com.brivirel.iseira;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Hands the received broadcast on to the BootService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a fresh explicit intent is enqueued, so the received intent's action and extras are
        // not passed on.
        Intent i = new Intent(context, BootService.class);
        BootService.enqueueBoot(context, i);
    }

}
