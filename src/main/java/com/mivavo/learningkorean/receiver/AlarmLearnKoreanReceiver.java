/*
 * On each alarm broadcast, posts a fixed reminder notification that opens HomeActivity. It then
 * adds Def.NUM_SCORE_MINUS_DAILY to the score of every bookmarked category and saves each one. On
 * Android O and later the notification comes from setNotificationCompatBuilder, which creates its
 * channel on first use, and is posted under NOTIFY_ID. Older versions build the notification
 * inline and post it under mId. The channel id is the same one AlarmReceiver uses, so both
 * receivers share one channel.
 */
package com.mivavo.learningkorean.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.awabe.englishvocab3000.R;
import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.common.Def;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;

import java.util.ArrayList;

public class AlarmLearnKoreanReceiver extends BroadcastReceiver {
    /**
     * The ids differ per branch, but a device only runs one branch, so each new alarm replaces
     * this receiver's previous notification. AlarmReceiver uses the same two ids, so the two
     * receivers also replace each other's notifications.
     */
    private final int mId = 602;
    final int NOTIFY_ID = 111;
    private NotificationManager notifManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        String contentTitle = context.getString(R.string.app_name);
        String contentText = context.getString(com.awabe.englishvocab3000.R.string.alarm_learn_korean);
        Intent resultIntent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP brings back an existing HomeActivity by finishing the activities above it,
        // instead of stacking a second one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes Android reuse any matching PendingIntent
        // and refresh its extras rather than create a new one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // check for Build Version
            Notification notification = setNotificationCompatBuilder(context, contentTitle,
                    contentText,resultPendingIntent).build();
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(com.mivavo.library.R.drawable.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);

            builder.setContentIntent(resultPendingIntent);

            Notification notification = builder.build();
            // The assignment replaces the builder's flags. AUTO_CANCEL removes the notification
            // when it is tapped, and INSISTENT repeats its sound until it is cancelled or opened.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            notificationManager.notify(mId, notification);
        }

        BookMarkDB dbLoader = new BookMarkDB(context);

        ArrayList<GeneralEntry> arr = dbLoader.getAllCategoryBookMark();

        for (GeneralEntry entry : arr) {
            // The constant is added, not subtracted, so its sign alone sets the direction of the
            // daily change.
            entry.setScore(entry.getScore() + Def.NUM_SCORE_MINUS_DAILY);
            // Each entry is written back through addCategoryBookmark one at a time. An empty list
            // changes nothing.
            dbLoader.addCategoryBookmark(entry);
        }

    }
    /**
     * Returns null below Android O, so callers may only use it on O and later. The channel is
     * created only when getNotificationChannel finds none. Once the channel exists, later changes
     * to its importance or vibration here have no effect.
     */
    @SuppressLint("WrongConstant")
    private NotificationCompat.Builder setNotificationCompatBuilder(Context context, String contentTitle, String contentTextLong,
                                                                    PendingIntent contentIntent) {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_package_channel_1";
            if (notifManager == null) {
                notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "my_package_channel", importance);
                notificationChannel.setDescription("my_package_first_channel"); //Set the notification channel description
                notificationChannel.enableVibration(true); // turn on vibration on the channel
                // The first value is the delay before vibrating. After it, on and off durations in
                // milliseconds alternate.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(contentTitle)                           // required
                    .setSmallIcon(com.mivavo.library.R.drawable.ic_launcher)   // required
                    .setContentText(contentTextLong)                        // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(contentTextLong);
        }
        return builder;
    }

}
