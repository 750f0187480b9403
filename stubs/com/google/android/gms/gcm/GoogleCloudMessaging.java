/*
 * register ignores the sender ids and never throws IOException, unlike GCM, which registers with
 * Google's servers and throws when it cannot reach them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services GCM (GoogleCloudMessaging): no push service is reached.
 * register() hands back a registration id made once per app install and kept in the app's
 * preferences; getMessageType() reads a delivered message Intent as GCM does.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /** The "message_type" extra, or MESSAGE_TYPE_MESSAGE when the Intent has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Returns this install's registration id, the same on every call. */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = "local-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
