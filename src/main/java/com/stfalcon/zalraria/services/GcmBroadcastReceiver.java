/*
 * Passes each received push on to a service; the receiver itself does no work.
 */
package com.stfalcon.zalraria.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pushes (com.google.android.c2dm.intent.RECEIVE) and hands each one, with all its
 * extras, to GcmIntentService, which shows the notification off the main thread.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GcmIntentService.class);
        // Copies only the extras; the push's action and data are not carried over.
        service.putExtras(intent);
        context.startService(service);
    }
}
