/*
 * Runs the call service from both ends: the activity sends "callService" through the channel, and
 * the test then feeds each started intent to a Robolectric service controller, acting as Android
 * when it delivers the start. AppelEnCours.activeCalls counts starts sent but not yet handled, and
 * stopRequested holds a stop that had to wait. The tests read both static fields to check that a
 * stop only takes effect once every pending start has reached the service.
 */
package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** "callService": MainActivity starts and stops AppelEnCours, which Android then runs. */
@RunWith(RobolectricTestRunner.class)
public class AppelEnCoursTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() {
        // Both fields are static, so each test sets them back to zero and false before launching;
        // otherwise a count left over from an earlier call could hold back this test's stop.
        AppelEnCours.activeCalls = 0;
        AppelEnCours.stopRequested = false;
        activity = Canal.launch().get();
    }

    /**
     * Sends "callService" and returns the intent it started, taken from the application's queue of
     * started services; the Canal answer is not kept.
     */
    private Intent callService(Object... arguments) {
        Canal.call(activity, "callService", arguments);
        return shadowOf(application).getNextStartedService();
    }

    @Test
    public void aCallShowsItsOngoingNotificationInTheForeground() {
        // CallServices.start counts the start before sending it, so activeCalls is already 1 here,
        // before any service has run.
        Intent start = callService("on", true, "title", "Marie", "text", "00:01");
        assertEquals(1, AppelEnCours.activeCalls);
        // startCommand(0, 1) delivers the intent with start id 1; handling it brings the pending
        // count back to 0.
        ServiceController<AppelEnCours> service = Robolectric.buildService(AppelEnCours.class, start).create().startCommand(0, 1);
        assertEquals(0, AppelEnCours.activeCalls);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        assertEquals("appel_en_cours", shown.getChannelId());
        // The channel is created at low importance, so the ongoing notification is shown without
        // sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, application.getSystemService(NotificationManager.class)
                .getNotificationChannel("appel_en_cours").getImportance());
        assertEquals(R.drawable.ic_appel, shown.getSmallIcon().getResId());
        assertEquals("Marie", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("00:01", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens MainActivity, the class its pending intent's saved intent
        // targets.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second start reaches the running service as start id 2 and changes the foreground
        // notification's text to 00:02.
        service.withIntent(callService("on", true, "title", "Marie", "text", "00:02")).startCommand(0, 2);
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("00:02", shown.extras.getString(Notification.EXTRA_TEXT));

        // A start without a title extra falls back to "Appel en cours".
        AppelEnCours untitled = Robolectric.buildService(AppelEnCours.class).create().startCommand(0, 1).get();
        assertEquals("Appel en cours", shadowOf(untitled).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopWaitsForPendingStarts() {
        // This start is delivered and handled, so nothing is pending and the stop that follows
        // stops the service at once.
        ServiceController<AppelEnCours> service = Robolectric.buildService(AppelEnCours.class,
                callService("on", true, "title", "Marie")).create().startCommand(0, 1);
        callService("on", false);
        assertEquals(AppelEnCours.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());

        // Two starts are sent but not delivered, so activeCalls is 2 when the stop arrives; the
        // stop is only recorded in stopRequested.
        Intent first = callService("on", true);
        Intent second = callService("on", true);
        callService("on", false);
        assertNull(shadowOf(application).getNextStoppedService());
        assertTrue(AppelEnCours.stopRequested);
        // After the first delivery one start is still pending, so the service keeps running.
        service.withIntent(first).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Once the last pending start is handled, the service stops itself and clears the request
        // it has acted on.
        service.withIntent(second).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppelEnCours.stopRequested);
    }
}
