/*
 * Hands every broadcast it receives, whether from the alarm or an explicit send, to MessageService
 * as queued background work.
 */
package com.priviria.listener.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageService.startMessageWork(context, intent);
    }
}
