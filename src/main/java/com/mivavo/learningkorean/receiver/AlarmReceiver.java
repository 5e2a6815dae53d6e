/*
 * On each alarm broadcast, picks a random entry from the remind list in BookMarkDB and posts it as
 * a notification. The Korean text is the title and the translation is the body, and tapping opens
 * HomeActivity with the chosen index. Nothing is posted when the list is null or empty. Posting
 * follows the same O and pre-O split, channel and ids as AlarmLearnKoreanReceiver, so each
 * receiver's notification replaces the other's.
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

import com.mivavo.learningkorean.HomeActivity;
import com.mivavo.learningkorean.common.DefMessage;
import com.mivavo.learningkorean.database.BookMarkDB;
import com.mivavo.learningkorean.entry.GeneralEntry;
import com.mivavo.library.R;

import mivavo.lib.common.UtilRandom;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
    private final int mId = 602;

    final int NOTIFY_ID = 111;
    private NotificationManager notifManager;

    /**
     * Passed to getRandomIndex as its first argument and overwritten with the result. It keeps its
     * value only for the life of this receiver instance.
     */
    int pos = -1;
    ArrayList<GeneralEntry> entries;
    @Override
    public void onReceive(Context context, Intent intent) {

        BookMarkDB dbLoader = new BookMarkDB(context);

        entries = dbLoader.getAllRemindEntry();

        if (entries == null || entries.size() == 0)
            return;

        // The bounds span the list's indexes, so five entries give 0 and 4.
        pos = UtilRandom.getRandomIndex(pos, 0, entries.size() -1);

        String contentTitle = entries.get(pos).getKorean();

        String contentText = entries.get(pos).getTranslate();

        Intent resultIntent = new Intent(context, HomeActivity.class);
        // The extra is an index into the list in the order getAllRemindEntry returned it here. It
        // only names the same entry while that order holds.
        resultIntent.putExtra(DefMessage.EXTRA_PHRASE_ENTRY_POS, pos);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        // Intent equality ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT a newer
        // alarm rewrites the index carried by an older notification that is still shown.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // check for Build Version
            Notification notification = setNotificationCompatBuilder(context, contentTitle,
                    contentText,resultPendingIntent).build();
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);

            builder.setContentIntent(resultPendingIntent);

            Notification notification = builder.build();
            // Replaces the builder's flags, so tapping dismisses the notification and its sound
            // repeats until it is cancelled or opened.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            notificationManager.notify(mId, notification);
        }
    }

    /**
     * Returns null below Android O. The channel is created only when it is missing, after which
     * its importance and vibration stay as they were first set.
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
                // The delay comes first, then on and off durations in milliseconds alternate.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(contentTitle)                           // required
                    .setSmallIcon(R.drawable.ic_launcher)   // required
                    .setContentText(contentTextLong)                        // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(contentTextLong);
        }
        return builder;
    }

}
