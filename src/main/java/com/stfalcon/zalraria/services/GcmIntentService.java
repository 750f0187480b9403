/*
 * Turns incoming Google Cloud Messaging pushes into local notifications. For a message-type intent
 * with non-empty extras, onHandleIntent logs the extras and sets the sound flag from isTime() and
 * the per-type setting read by getSoundStatus. It then matches the "type" extra against fixed
 * strings and passes the message and a numeric id to NotificationBuilder. The type literals all
 * differ, so at most one notification branch runs per message. Private-message pushes (type "8")
 * are also announced with a PM_RECEIVE_ACTION broadcast carrying the id.
 */
package com.stfalcon.zalraria.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.SettingNotificationActivity;
import com.stfalcon.zalraria.utils.NotificationBuilder;

import java.util.HashMap;

public class GcmIntentService extends IntentService {

	private static final String LOG_TAG = "zalraria_gsm_intent_service";
	/**
	 * This action is sent only after a private-message notification is built; its "id" extra holds
	 * the talk or user id as a String.
	 */
	public static final String PM_RECEIVE_ACTION = "com.zalraria.checkpm"; //broadcast action
	
	/**
	 * Set again for each message: false when isTime() is false, else from the sound settings.
	 */
	boolean sound = false;

	public GcmIntentService() {
		super("GcmIntentService");
	}

        /**
         * Looks up "<type>_sound" in a copy of ZalraRiaApp.getSoundSettings(), after mapping type
         * "8" to "talk-reply". For example, "8" reads "talk-reply_sound". A missing key yields
         * null, and a non-Boolean value throws in the cast, which is caught and leaves result at
         * true.
         */
        public static Boolean getSoundStatus(String notification_name) {

            String name = notification_name;
            if(name.equals("8"))
                name = "talk-reply";
            
            Boolean result = true;
            HashMap<String, Object> settings = new HashMap<String, Object>();
            settings.putAll(ZalraRiaApp.getSoundSettings());

            try {
                result = (Boolean)settings.get(name+"_sound");
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(LOG_TAG, e.getMessage());
            }

            return result;

        }

	@Override
	protected void onHandleIntent(Intent intent) {		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Only plain messages with non-empty extras are handled; other GCM message types produce
		// no notification.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String msg = "";
								
				String type = intent.getStringExtra("type");
				for (String key : extras.keySet()) {
					msg = msg + key + " = " + extras.get(key) + "; ";
				}				
				Log.i(LOG_TAG, "Have MESSAGE " + msg);

                                // Выбираем звук по настройкам для данного типа уведомления
                                sound = false;
                                if(SettingNotificationActivity.isTime()) {
                                    
                                    // A null setting means nothing is stored for this type, so
                                    // sound defaults to on whenever isTime() is true.
                                    if (getSoundStatus(type) == null) {
                                            sound = true;
                                            Log.v(LOG_TAG, "sound null");
                                    } else {
                                            sound = getSoundStatus(type);
                                            Log.v(LOG_TAG, "sound "+sound);
                                    }
                                    

				}

				// тип notification
								
				if (type.equals("sos-filter") || type.equals("sos-friend"))  {
					String message = intent.getStringExtra("message");					
					// SOS filter and friend pushes always use thread type "sos", while the reply
					// branch below reads thread_type from the extras.
					String thread_type = "sos";
					String thread_id = intent.getStringExtra("thread_id");
					// An absent or empty thread_id skips the notification. A non-numeric one makes
					// Integer.valueOf throw NumberFormatException, which is caught, so nothing is
					// shown. For example, "42" becomes 42.
					if (thread_id != null) {
						try {
							if (thread_id.length() > 0) {
								NotificationBuilder.getInstance(
										getApplicationContext())
										.createInfoNotification(message,
												Integer.valueOf(thread_id),
												thread_type, sound);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}
				}
				
				if (type.equals("friendship-offer")) {
					String message = intent.getStringExtra("message");					
					// Friendship offers are keyed by user_id and use the same null, empty and
					// non-numeric guards as the thread branches.
					String user_id = intent.getStringExtra("user_id");
					if (user_id != null) {
						try {
							if (user_id.length() > 0) {
								NotificationBuilder.getInstance(
										getApplicationContext())
										.createInfoNotificationFriend(message,
												Integer.valueOf(user_id),
												sound);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}
				}
				
				if (type.equals("sos-reply") || type.equals("all-reply") || type.equals("all-friend") || type.equals("all-mention") ||
					type.equals("offer-company")) {
					
					String message = intent.getStringExtra("message");					
					String thread_type = intent.getStringExtra("thread_type");
					String thread_id = intent.getStringExtra("thread_id");
					if (thread_id != null) {
						try {
							if (thread_id.length() > 0) {
								NotificationBuilder.getInstance(
										getApplicationContext())
										.createInfoNotification(message,
												Integer.valueOf(thread_id),
												thread_type, sound);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}

				}
				
				if (type.equals("8")) {
					//talk-reply: личное сообщение, групповое если есть t_id
					String message = intent.getStringExtra("message");
					String id;

					// The presence of t_id, not its value, marks a group talk; the id then comes
					// from t_id, otherwise from u_id.
					boolean is_group = intent.getExtras().containsKey("t_id");

					if (is_group) {
						id = intent.getStringExtra("t_id");
					} else {
						id = intent.getStringExtra("u_id");
					}

					try {
						if (id != null  && id.length() > 0) {
							NotificationBuilder.getInstance(
									getApplicationContext())
									.createInfoNotificationPM(message,is_group,
											Integer.valueOf(id), sound);

							// The broadcast follows only a successful notification call; if
							// Integer.valueOf throws, both are skipped.
							Intent broadcastIntent = new Intent(PM_RECEIVE_ACTION);
							broadcastIntent.putExtra("id", id);
							sendBroadcast(broadcastIntent);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
				}
				
			}

		}
		
	}
}
