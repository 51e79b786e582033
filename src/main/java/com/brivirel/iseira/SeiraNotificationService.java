/*
 * Keeps one static PollTask running while the service lives, replacing it on each start command. A
 * static method can stop it from anywhere, and onDestroy stops it too.
 */
package com.brivirel.iseira;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.brivirel.incalib.UiUtils;
import com.brivirel.iseiraclient.R;

public class SeiraNotificationService extends Service{

    /**
     * Shared between static stopNotifications and the instance callbacks, and set back to null
     * once stopped.
     */
    static PollTask notifier;
    public SeiraNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Needs no service instance. The stopped toast shows even if nothing was polling.
     */
    public static void stopNotifications(Context context){
        if  (notifier != null){
            notifier.stop();
            notifier = null;
        }
        UiUtils.showToast(context, context.getString(R.string.stopped_notifications));
        NotificationManagerCompat.from(context).cancelAll();
    }
    @Override
    public void onDestroy() {
        // The poller is static, so it is stopped here, or it would outlive the service.
        if  (notifier != null){
            notifier.stop();
            notifier = null;
        }
        super.onDestroy(); 
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping the old poller first keeps a second one from running alongside.
        if  (notifier != null)
            notifier.stop();
        notifier = new PollTask(this);
        // When start rejects the intent, stopSelf(startId) stops the service unless a newer start
        // request has arrived.
        if (!notifier.start(intent)){
            stopSelf(startId);
        }else{
            UiUtils.showToast(this, getString(R.string.started_notifications));
        }
        return START_REDELIVER_INTENT | START_FLAG_REDELIVERY;
    }
}
