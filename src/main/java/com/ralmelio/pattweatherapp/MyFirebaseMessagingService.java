/*
 * Turns incoming cloud messages into a system notification and an in-app update. When a message
 * has both a data payload and a notification part, sendNotification posts a notification whose tap
 * opens MainActivity with the body under PUSH_MSG_KEY. It then sends a local UpdateMsg broadcast
 * with the body in msg, which a resumed MainActivity uses to refresh its messages tab.
 */
package com.ralmelio.pattweatherapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * The first PendingIntent, built before any action is set, is later replaced as the content
     * intent by one for the same intent with OPEN_MESSAGES set; the differing action makes that a
     * distinct PendingIntent despite both using request code 0.
     */
    private void sendNotification(String title, String pushMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.PUSH_MSG_KEY, pushMessage);
        // CLEAR_TOP removes any activities stacked above an existing MainActivity in the task
        // instead of adding another on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                        .setContentTitle(title)
                        .setContentText(pushMessage)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        intent.setAction("OPEN_MESSAGES");
        PendingIntent messageIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(messageIntent);
        // The fixed notification ID 0 means each new push replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        Intent intentUpdate = new Intent();
        intentUpdate.putExtra("msg", pushMessage);
        intentUpdate.setAction("UpdateMsg");
        // MainActivity's UpdateMessageReceiver picks this local broadcast up while the activity is
        // resumed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdate);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getNotification().getBody());

            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
