package com.cyreren.tmark.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NotificationLoopService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        final Intent loopNotificationIntent = new Intent(getApplicationContext(), NotificationSendService.class);
        loopNotificationIntent.putExtra("Command", 5);
        loopNotificationIntent.setAction("com.cyreren.tmark.service.loopnotification");
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            //do nothing
        }
        startService(loopNotificationIntent);
        stopSelf();
        return START_STICKY;
    }
}
