/*
 * Posts two kinds of call notification, one while talking and one for a received call, each on its
 * own channel, and cancels the talking one. Both post methods first make sure their channel
 * exists, then wrap the caller's intent in a PendingIntent. They post under the tag TAG with a
 * fixed id, so a new post replaces the earlier one of the same kind. cancelNotifyTalking must use
 * the same tag and id to remove it.
 */
package com.brilaro.twicall.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;

import com.brilaro.twicall.R;

public class NotificationUtil {

    private static final String TAG = NotificationUtil.class.getSimpleName();

    /**
     * A notification is identified by TAG together with one of these ids, so reposting with the
     * same id replaces the shown notification rather than adding another.
     */
    public static final int TALKING_ID = 0;
    public static final int RECEIVED_ID = 1;

    /**
     * Create and show the talking notification
     *
     * @param activity
     * @param contentIntent
     * @param contentTitle
     * @param contentText
     * @param <T>
     */
    public static <T extends AppCompatActivity>
    void notify(T activity, Intent contentIntent, String contentTitle, String contentText) {
        // setupChannel creates a channel only when none with this id exists, so changing
        // CHANNEL_NAME later does not rename a channel that was already created.
        String CHANNEL_ID = "Talking-channel";
        String CHANNEL_NAME = "Talking-Name";

        setupChannel(activity, CHANNEL_ID, CHANNEL_NAME);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this intent and request
        // code 0, so a tap delivers the latest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Decodes the launcher icon again on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, CHANNEL_ID);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp)
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting the tag and TALKING_ID pair replaces any talking notification already shown.
        notificationManager.notify(TAG, TALKING_ID, notificationBuilder.build());
    }

    /**
     * Has to be called if the notification shall be cancelled in the app
     */
    public static void cancelNotifyTalking(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the talking notification; the received notification stays.
        notificationManager.cancel(TAG, TALKING_ID);
    }

    /**
     * Follows the same flow as notify, but with its own channel, a missed-call icon and
     * RECEIVED_ID.
     */
    public static <T extends AppCompatActivity>
    void notifyReceived(T activity, Intent contentIntent, String contentTitle, String contentText) {
        String CHANNEL_ID = "Received-channel";
        String CHANNEL_NAME = "Received-Name";

        setupChannel(activity, CHANNEL_ID, CHANNEL_NAME);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, CHANNEL_ID);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_phone_missed_black_24dp)
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG, RECEIVED_ID, notificationBuilder.build());
    }

    /**
     * オレオ以上対応
     */
    private static <T extends AppCompatActivity>
    void setupChannel(T activity, String channelId, String channelName) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Android O nothing is done. An existing channel is left unchanged, so the
            // lights, vibration and visibility set here apply only when the channel is first
            // created.
            if (notificationManager.getNotificationChannel(channelId) == null) {

                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(false);
                // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }


}
