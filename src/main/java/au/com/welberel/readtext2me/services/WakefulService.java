/*
 * Base for services that do one piece of work per start while showing a foreground notification.
 * sendWakefulWork starts a subclass with startForegroundService on Android O and later and
 * startService before that; onCreate then calls startForeground with a low-importance channel
 * notification. onStartCommand passes the intent to the subclass's doWakefulWork, and the subclass
 * calls stopWakefulWork to remove the notification and stop itself. The notification builder is
 * cached and shared by buildNotification and updateNotification, and dropped in onDestroy.
 */
package au.com.welberel.readtext2me.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import au.com.welberel.readtext2me.R;
import au.com.welberel.readtext2me.utils.LogUtils;

abstract class WakefulService extends Service {

    public static final String READ_TEXT_2ME_CHANNEL = "readText2meChannel";
    /**
     * Notification id shared by startForeground and updateNotification, so updates replace the
     * foreground notification; updateNotification skips unless it is positive.
     */
    private int foregroundId = 23122017;
    private NotificationCompat.Builder foregroundNotificationBuilder;

    public static void sendWakefulWork(Context context, Intent intent) {
        // The intent needs an explicit component, as both callers set, because getComponent is
        // dereferenced here.
        LogUtils.d(intent.getComponent().getShortClassName(), "acquiring wakelock");
        // on Android 8.0 starting a service can only be done with a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way has to call startForeground shortly after, which onCreate
            // does.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(getClass().getSimpleName(), "starting notification");
        try {
            // Failures are logged and swallowed so onCreate completes and the work still runs
            // without the notification.
            startForeground(foregroundId, buildNotification());
        } catch (Throwable e) {
            LogUtils.e(getClass().getSimpleName(), "failed to start notification", e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        doWakefulWork(intent);
        // START_NOT_STICKY means the system does not recreate the service if its process is killed
        // after this returns.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundNotificationBuilder = null;
    }

    /**
     * Handle the wakeful work.
     *
     * @param intent The Intent from onStartCommand()
     */
    protected abstract void doWakefulWork(Intent intent);

    protected void stopWakefulWork() {
        LogUtils.d(getClass().getSimpleName(), "stopping notification");
        // Passing true also removes the notification.
        stopForeground(true);
        this.stopSelf();
    }

    protected Notification buildNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        if (foregroundNotificationBuilder == null) {
            // On Android 8.0 and up, notification channels are used and must be created
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtils.d(getClass().getSimpleName(), "Creating notification channel");
                // On O and later the channel has to exist before a notification is posted to it;
                // creating it again with the same id leaves the existing channel in place.
                NotificationChannel channel = new NotificationChannel(READ_TEXT_2ME_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                } catch (Throwable ignore) {
                }
            }
            // Built once per service instance and reused, so later calls to updateNotification
            // keep the same title, icon and flags.
            foregroundNotificationBuilder = new NotificationCompat.Builder(this, READ_TEXT_2ME_CHANNEL);
            foregroundNotificationBuilder
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_text))
                    .setSmallIcon(R.drawable.ic_menu_readtext2me_notext)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setContentIntent(pendingIntent);
        }
        return foregroundNotificationBuilder.build();
    }

    protected void updateNotification(String contentText) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && foregroundId > 0) {
            LogUtils.d(getClass().getSimpleName(), "Updating notification text");
            if (foregroundNotificationBuilder == null) {
                // Rebuilds the builder when updateNotification runs before buildNotification or
                // after onDestroy cleared it; content text is left out because it is set right
                // after.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                foregroundNotificationBuilder = new NotificationCompat.Builder(this, READ_TEXT_2ME_CHANNEL);
                foregroundNotificationBuilder
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_menu_readtext2me_notext)
                        .setAutoCancel(true)
                        .setLocalOnly(true)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setContentIntent(pendingIntent);
            }
            foregroundNotificationBuilder.setContentText(contentText);
            try {
                notificationManager.notify(foregroundId, foregroundNotificationBuilder.build());
            } catch (Throwable e) {
                LogUtils.e(getClass().getSimpleName(), "failed to update notification", e);
            }
        }
    }

    protected void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; ignoring it lets callers unregister without tracking whether that
            // already happened.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }
}
