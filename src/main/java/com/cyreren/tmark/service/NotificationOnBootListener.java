/*
 * Receiver that starts NotificationSendService with the refresh-list command for every broadcast
 * it receives, without checking the intent's action.
 */
package com.cyreren.tmark.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOnBootListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent t = new Intent(context, NotificationSendService.class);
        t.putExtra("Command", NotificationSendService.COMMAND_REFRESH_LIST);
        context.startService(t);
    }
}
