/*
 * Runs as a foreground service that shows an ongoing, low-importance call notification built from
 * the "title" and "text" extras of each start intent. Every start rebuilds the notification and
 * calls startForeground under the same id, so a later start replaces the text being shown. The
 * static activeCalls counter and stopRequested flag are shared with MainActivity. Each start
 * handled here consumes one pending start, and a stop that MainActivity deferred while starts were
 * pending is carried out here once the count reaches zero.
 */
package fr.pelroza.le_pigeonnier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * fr.pelroza.le_pigeonnier.AppelEnCours — maintient la notification "Appel en cours" pendant un appel.
 */
public final class AppelEnCours extends Service {

    /** Nombre de démarrages du service encore en attente de traitement. */
    public static int activeCalls;
    /** Arrêt demandé alors que des démarrages étaient encore en attente. */
    public static boolean stopRequested;

    /**
     * Binding is not supported; the service is only ever started.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent still gets a title and text, so the notification is always
        // built.
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) title = "Appel en cours";
        String text = intent != null ? intent.getStringExtra("text") : null;
        if (text == null) text = "";

        // Tapping the notification opens the app's launch activity, and SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, launch != null ? launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) : null,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only once, so its user-visible name is the title of the first
            // start; later titles do not rename it.
            if (nm.getNotificationChannel("appel_en_cours") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "appel_en_cours", title, NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, "appel_en_cours");
        } else {
            b = new Notification.Builder(this);
        }

        Notification notification = b
                .setSmallIcon(R.drawable.ic_appel)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .build();

        try {
            // On API 30 and later the service types are passed explicitly, and camera is added
            // only when that permission is held.
            if (Build.VERSION.SDK_INT >= 30) {
                // Micro toujours ; caméra en plus si la permission est accordée.
                int kinds = checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(7317, notification, kinds);
            } else {
                startForeground(7317, notification);
            }
        } catch (Exception e) {
            // If startForeground throws, the service stops itself, but the pending-start
            // bookkeeping below still runs.
            stopSelf();
        }
        // The counter never goes below zero, even for starts that were not counted.
        if (activeCalls > 0) activeCalls--;
        if (activeCalls == 0 && stopRequested) {
            stopRequested = false;
            stopSelf();
        }
        // After the system kills the process, the service is not recreated, so a call notification
        // never reappears on its own.
        return Service.START_NOT_STICKY;
    }
}
