/*
 * Service that, on each start, waits three seconds, sends NotificationSendService the refresh-list
 * command, and then stops itself.
 */
package com.cyreren.tmark.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NotificationLoopService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // The "Command" extra with COMMAND_REFRESH_LIST is what NotificationSendService reads.
        // NotificationOnBootListener sends the same command.
        final Intent loopNotificationIntent = new Intent(getApplicationContext(), NotificationSendService.class);
        loopNotificationIntent.putExtra("Command", NotificationSendService.COMMAND_REFRESH_LIST);
        loopNotificationIntent.setAction("com.cyreren.tmark.service.loopnotification");
        // The next check is posted three seconds on, so the main thread does not wait for it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(loopNotificationIntent);
                // stopSelf runs only after the refresh command has been handed off, so the service
                // lives for the length of the delay.
                stopSelf();
            }
        }, 3000);
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent. The intent argument is never read here.
        return START_STICKY;
    }
}
