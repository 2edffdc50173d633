/*
 * Checks the channel methods that report and open device setup: the three flags of deviceState
 * under different notification, channel and battery states, the settings screen openSetting picks
 * for each word, and unlock, whose answer waits for the keyguard. JUnit creates the class anew for
 * each test, so each test gets a freshly launched activity from the field initialiser.
 */
package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.Map;

/** "deviceState", "openSetting" and "unlock". */
@RunWith(RobolectricTestRunner.class)
public class ReglagesTest {
    private final MainActivity activity = Canal.launch().get();

    @Test
    public void deviceStateTellsWhatACallNeeds() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // One channel at high importance and one blocked at IMPORTANCE_NONE, so callChannel can be
        // seen true for the first, false for an unknown id, and false for the blocked one.
        notifications.createNotificationChannel(new NotificationChannel("appels", "Appels", NotificationManager.IMPORTANCE_HIGH));
        notifications.createNotificationChannel(new NotificationChannel("muet", "Muet", NotificationManager.IMPORTANCE_NONE));
        // By default notifications are enabled and the app is not exempt from battery
        // optimisation.
        assertEquals(Map.of("notifications", true, "callChannel", true, "battery", false),
                Canal.call(activity, "deviceState", "callChannel", "appels").value);

        shadowOf(notifications).setNotificationsEnabled(false);
        // Disabling notifications and granting the exemption flip the other two flags, whatever
        // the channel.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(Map.of("notifications", false, "callChannel", false, "battery", true),
                Canal.call(activity, "deviceState", "callChannel", "inconnu").value);
        assertEquals(false, ((Map<?, ?>) Canal.call(activity, "deviceState", "callChannel", "muet").value).get("callChannel"));
    }

    private Intent openSetting(String what) {
        // Each openSetting call must answer once; the intent it started is then taken from the
        // activity.
        assertEquals(1, Canal.call(activity, "openSetting", "what", what).answers);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openSettingOpensThisAppsScreen() {
        String app = "package:" + activity.getPackageName();
        Intent notifications = openSetting("notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(activity.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Expecting the full-screen intent screen means the test runs at API 34 or higher, the
        // only case where DeviceSettings picks it.
        Intent fullScreen = openSetting("fullScreen");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals(app, fullScreen.getDataString());
        Intent battery = openSetting("battery");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(app, battery.getDataString());
        // An unknown word such as micro opens the app's details screen.
        Intent other = openSetting("micro");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, other.getAction());
        assertEquals(app, other.getDataString());
    }

    @Test
    public void unlockAnswersOnceTheKeyguardIsDismissedOrNot() {
        // With the keyguard not locked, unlock answers true at once.
        assertEquals(true, Canal.call(activity, "unlock").value);
        ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(true);
        // While the keyguard is locked, the call stays unanswered; unlocking it then answers true.
        Canal dismissed = Canal.call(activity, "unlock");
        assertEquals(0, dismissed.answers);
        keyguard.setKeyguardLocked(false);
        assertEquals(true, dismissed.value);

        keyguard.setKeyguardLocked(true);
        // Locking again while a dismissal is pending ends it without unlocking, so the call
        // answers false, once.
        Canal cancelled = Canal.call(activity, "unlock");
        keyguard.setKeyguardLocked(true);
        assertEquals(1, cancelled.answers);
        assertEquals(false, cancelled.value);
    }
}
