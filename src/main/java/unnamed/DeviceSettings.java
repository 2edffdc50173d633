package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** What a call app needs of the device, and the system settings screens that grant it. */
public final class DeviceSettings {
    private DeviceSettings() {}

    /**
     * "notifications": the app's notifications are enabled; "callChannel": the channel with that id
     * exists and is not blocked; "battery": the app is exempt from battery optimisation.
     */
    public static Map<String, Boolean> deviceState(Activity activity, String callChannel) {
        NotificationManager nm = (NotificationManager) activity.getSystemService("notification");
        NotificationChannel channel = nm.getNotificationChannel(callChannel);
        PowerManager pm = (PowerManager) activity.getSystemService("power");
        return MapsKt.mapOf(
                new Pair<>("notifications", nm.areNotificationsEnabled()),
                new Pair<>("callChannel", channel != null
                        && channel.getImportance() != NotificationManager.IMPORTANCE_NONE),
                new Pair<>("battery", pm.isIgnoringBatteryOptimizations(activity.getPackageName())));
    }

    /**
     * Opens this app's screen for "notifications", "fullScreen" (its notification settings before
     * API 34) or "battery"; any other word opens its application details.
     */
    public static void openSetting(Activity activity, String what) {
        String pkg = activity.getPackageName();
        Uri packageUri = Uri.parse("package:" + pkg);
        Intent intent;
        if ("fullScreen".equals(what) && Build.VERSION.SDK_INT >= 34) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri);
        } else if ("notifications".equals(what) || "fullScreen".equals(what)) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else if ("battery".equals(what)) {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        }
        activity.startActivity(intent);
    }
}
