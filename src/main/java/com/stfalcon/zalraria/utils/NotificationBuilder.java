/*
 * Posts the app's notifications through the system NotificationManager from one shared builder
 * instance. Each create method builds a notification titled with the app name, posts it under the
 * current lastId, stores it in the map under that id and returns the id before advancing the
 * counter, so ids run 0, 1, 2 in call order. updateTextNotification reposts under an id a caller
 * got earlier, replacing what is shown. The comment, friend and private message notifications open
 * MainActivity when tapped, with an "ntf" extra naming which kind they are.
 */
package com.stfalcon.zalraria.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zalraria.R;
import com.stfalcon.zalraria.MainActivity;

import java.util.HashMap;

public class NotificationBuilder {

    /** Log tag. */
    private static final String LOG_TAG = "zalraria_notification_builder";
    
    /** Log TAG. */
    @SuppressWarnings("unused")
	private static final String TAG = NotificationBuilder.class.getSimpleName();
    
	/** One of NotificationBuilder. */
    private static NotificationBuilder instance;
     
    /** Last notification ID. */
    private int lastId = 0;
    /**
     * Static, so the context from the latest getInstance call is the one every method uses,
     * including methods on the existing instance.
     */
    private static Context context;
    private NotificationManager manager;
    private HashMap<Integer, Notification> notifications;
    
    /** Returns an instance of the NotificationBuilder. */
    public static NotificationBuilder getInstance(Context context) {
        // Only the first call creates the instance, so the NotificationManager always comes from
        // that first context; later calls only swap the shared context.
        if (instance == null)
        	instance = new NotificationBuilder(context);
        else 
        	instance.context = context;
        return instance;
    }
    
    private NotificationBuilder(Context context_) {
        context = context_;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<Integer, Notification>();
    }
    
    /** Creates notification about loading an image, video or link. */
    public int createLoadMediaNotification(String type) {
        // The null sound together with zero defaults gives no default sound, vibration or lights,
        // so the notification is silent.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        android.R.drawable.ic_menu_upload))
                .setAutoCancel(true).setTicker(context.getString(R.string.loading))
                .setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name))
                .setSound(null).setDefaults(0);

        // Below API 14 a content intent with no target intent and request code 0 is attached; from
        // API 14 on, no content intent is set.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            nb.setContentIntent(PendingIntent.getActivity(context, 0, null, 0));
        } 

        // A type other than image, video or link leaves the notification without content text, and
        // a null type throws NullPointerException.
        if (type.equals("image"))
            nb.setContentText(context.getString(R.string.image));
        else if (type.equals("video"))
            nb.setContentText(context.getString(R.string.video));
        else if  (type.equals("link"))
        	nb.setContentText(context.getString(R.string.link));
        
        Notification notification = nb.getNotification();
        manager.notify(lastId, notification);
        notifications.put(lastId, notification);
        // Postfix increment returns the id just used. For example, the first call returns 0 and
        // the next notification is posted as 1.
        return lastId++;
    }
    
    /** Creates information notification about comment. */
    public int createInfoNotification(String text, int id, String type, boolean isSound) {
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it receives this intent.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("type", type);
        notificationIntent.putExtra("ntf", "comment");
        // The request code is lastId, so each notification gets its own PendingIntent and their
        // extras do not overwrite each other. FLAG_CANCEL_CURRENT drops any earlier PendingIntent
        // with the same code.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true).setTicker(text)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, lastId, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name));

        // Either the default sound or the default vibration is used, never both.
        if (isSound)
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        else
        	nb.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        Notification notification = nb.getNotification();
        manager.notify(lastId, notification);
        notifications.put(lastId, notification);
        return lastId++;
        }   
    
    /** Creates information notification about friend. */
    public int createInfoNotificationFriend(String text, int id, boolean isSound) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("ntf", "friend");
        // FLAG_ONE_SHOT means this PendingIntent can be sent only once.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true).setTicker(text)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, lastId, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT))
                .setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name));

        if (isSound)
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        else
        	nb.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        Notification notification = nb.getNotification();
        manager.notify(lastId, notification);
        notifications.put(lastId, notification);
        return lastId++;
    }
    
    /** Updates the notification. */
    public void updateTextNotification(int id, String text) {
        // The replacement is built from scratch, so it keeps none of the earlier notification's
        // content intent or sound settings, and the notifications map is left unchanged.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true).setTicker(text)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name));

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            nb.setContentIntent(PendingIntent.getActivity(context, 0, null, 
                    PendingIntent.FLAG_ONE_SHOT));
        }
        // Posting under an id already in use replaces the shown notification; an id never posted
        // shows a new one.
        manager.notify(id, nb.getNotification());
    }
    
    /** Creates information notification about a private message. */
    public int createInfoNotificationPM(String text, boolean is_group, Integer id, boolean isSound) {
    	Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("ntf", "pm");
        notificationIntent.putExtra("isGroup", is_group);
        // Built like the friend notification, with the group flag added as an extra.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true).setTicker(text)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, lastId, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT))
                .setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name));


        if (isSound)
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        else
        	nb.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        Notification notification = nb.getNotification();
        manager.notify(lastId, notification);
        notifications.put(lastId, notification);
        return lastId++;
    }
}
