/*
 * Tests MainActivity's own channel methods one at a time. Each test launches the activity through
 * Canal, sends calls, and then checks the shadows of the activity, media players, sound pool and
 * system services for what the call did. The activity's fields ringtone, mediaPlayer, soundPool,
 * audioSink and backgroundWorker let a test reach the objects a call created, or put its own in
 * place before destroy.
 */
package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;

import com.cloudwebrtc.webrtc.audio.LocalAudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundWorker;
import unnamed.LocalAudioSink;

/** MainActivity's own jobs, each through the channel. */
@RunWith(RobolectricTestRunner.class)
public class CanalTest {
    /**
     * Prefix shared by the ringtone picker's extras TYPE, TITLE, EXISTING_URI and PICKED_URI.
     */
    private static final String RINGTONE = "android.intent.extra.ringtone.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Every media source reports a 1000 ms duration and no preparation delay, so an
        // asynchronous prepare completes as soon as the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Canal.launch();
        activity = controller.get();
        // The ring stream starts each test at volume 5.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @Test
    public void pickSystemAnswersThePickedRingtoneOrNull() {
        // ringtone true opens the ringtone picker with TYPE 1, and passes the title and current
        // uri as its extras.
        Canal first = Canal.call(activity, "pickSystem", "ringtone", true, "title", "Appels", "current", "content://m/3");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.RINGTONE_PICKER", picker.getAction());
        assertEquals(1, picker.getIntExtra(RINGTONE + "TYPE", 0));
        assertEquals("Appels", picker.getStringExtra(RINGTONE + "TITLE"));
        assertEquals(Uri.parse("content://m/3"), picker.getParcelableExtra(RINGTONE + "EXISTING_URI", Uri.class));

        // The string "true" is not the boolean true, so this picker gets TYPE 2; it opens while
        // the first is still pending, and the first call is answered null, once.
        Canal second = Canal.call(activity, "pickSystem", "ringtone", "true");
        assertEquals(1, first.answers);
        assertNull(first.value);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, picker.getIntExtra(RINGTONE + "TYPE", 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RINGTONE + "PICKED_URI", Uri.parse("content://m/7")));
        assertEquals(Map.of("uri", "content://m/7", "title", "7"), second.value);

        Canal third = Canal.call(activity, "pickSystem");
        // A cancelled picker is answered null, and only once.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(1, third.answers);
        assertNull(third.value);

        // With no picker on the device the call fails, and is not answered again by the next one.
        shadowOf(activity.getApplication()).checkActivities(true);
        Canal missing = Canal.call(activity, "pickSystem");
        shadowOf(activity.getApplication()).checkActivities(false);
        Canal.call(activity, "pickSystem");
        assertEquals("son", missing.error);
        assertEquals(1, missing.answers);
    }

    @Test
    public void previewPlaysOneRingtoneUntilStopped() {
        // The playing Ringtone is kept in activity.ringtone.
        Canal.call(activity, "preview", "uri", "content://m/3");
        Ringtone first = activity.ringtone;
        assertTrue(first.isPlaying());
        // A new preview stops the one already playing, so only the latest keeps playing.
        Canal.call(activity, "preview", "uri", "content://m/4");
        assertFalse(first.isPlaying());
        Ringtone second = activity.ringtone;
        assertTrue(second.isPlaying());
        // stopPreview answers once, stops the ringtone and sets the field to null.
        assertEquals(1, Canal.call(activity, "stopPreview").answers);
        assertFalse(second.isPlaying());
        assertNull(activity.ringtone);
    }

    @Test
    public void ringbackLoopsTheAssetOnceItIsPreparedAndStopsIt() {
        // The player waits in PREPARING until the main looper runs the prepared callback, which
        // starts it looping.
        Canal.call(activity, "ringback", "on", true, "asset", "sons/tonalite.wav");
        ShadowMediaPlayer first = shadowOf(activity.mediaPlayer);
        assertEquals(State.PREPARING, first.getState());
        ShadowLooper.idleMainLooper();
        assertEquals(State.STARTED, first.getState());
        assertTrue(activity.mediaPlayer.isLooping());
        // Without a volume argument, ringback plays at 0.2.
        assertEquals(0.2f, first.getLeftVolume(), 0f);

        // Starting ringback again releases the previous player, which reaches END, and creates a
        // new one at the given volume of 0.8.
        Canal.call(activity, "ringback", "on", true, "asset", "sons/tonalite.wav", "volume", 0.8);
        assertEquals(State.END, first.getState());
        ShadowMediaPlayer second = shadowOf(activity.mediaPlayer);
        assertEquals(0.8f, second.getLeftVolume(), 0f);
        // on false releases the player and sets the field to null.
        Canal.call(activity, "ringback", "on", false);
        assertEquals(State.END, second.getState());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void soundsLoadOncePerNameAndPlayAtTheirVolume() {
        // Each name loads once: a second load of bip, even one naming an asset that does not
        // exist, answers without an error.
        Canal.call(activity, "load", "name", "bip", "asset", "sons/tonalite.wav");
        assertNull(Canal.call(activity, "load", "name", "bip", "asset", "absent.wav").error);

        Canal.call(activity, "play", "name", "bip", "volume", 0.5);
        Canal.call(activity, "play", "name", "bip");
        // A name that was never loaded plays nothing, so only two plays are recorded.
        Canal.call(activity, "play", "name", "inconnu");
        // The shadow's private playedSounds list is read by reflection to see each play's volumes.
        List<Playback> played = ReflectionHelpers.getField(shadowOf(activity.soundPool), "playedSounds");
        assertEquals(2, played.size());
        // The first play used the given 0.5; the second, with no volume, used 1.0.
        assertEquals(0.5f, played.get(0).rightVolume, 0f);
        assertEquals(1.0f, played.get(1).leftVolume, 0f);
    }

    @Test
    public void lockScreenFollowsTheCallAndAnActiveCallNotification() {
        // show true sets show-when-locked, and show false clears turn-screen-on.
        Canal.call(activity, "lockScreen", "show", true);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        Canal.call(activity, "lockScreen", "show", false);
        assertFalse(shadowOf(activity).getTurnScreenOn());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // On resume, an active notification of category msg leaves the lock screen flags off,
        // while one of category call turns on both show-when-locked and turn-screen-on.
        notifications.notify(1, new Notification.Builder(activity, "x").setCategory("msg").build());
        controller.pause().resume();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        notifications.notify(2, new Notification.Builder(activity, "x").setCategory("call").build());
        controller.pause().resume();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void screenStateAndBackground() {
        // isLocked follows the keyguard's locked state, and toBackground moves the activity's task
        // to the back.
        assertEquals(false, Canal.call(activity, "isLocked").value);
        shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(true, Canal.call(activity, "isLocked").value);
        assertEquals(false, Canal.call(activity, "fullScreenAllowed").value);
        Canal.call(activity, "toBackground");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void navigateToOpensAChooserForTheGeoUri() {
        // navigateTo answers true once it starts a chooser around a geo URI; the label goes
        // percent-encoded in parentheses after the coordinates, so its space becomes %20.
        assertEquals(true, Canal.call(activity, "navigateTo", "lat", 48.5, "lon", 2.25, "label", "Gare du Nord").value);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("geo:0,0?q=48.5,2.25(Gare%20du%20Nord)", view.getDataString());

        // An integer latitude shows as 48.0, and a blank label is left out of the query.
        Canal.call(activity, "navigateTo", "lat", 48, "lon", 2.25, "label", " ");
        assertEquals("geo:0,0?q=48.0,2.25", shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());

        // When no app can take the chooser, the call answers false rather than an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, Canal.call(activity, "navigateTo", "lat", 48.5, "lon", 2.25).value);
    }

    @Test
    public void unknownMethodsAndBadArgumentsAreAnswered() {
        // An unknown method answers notImplemented, and a label that is not a string answers error
        // code son.
        assertTrue(Canal.call(activity, "inconnue").notImplemented);
        assertEquals("son", Canal.call(activity, "navigateTo", "lat", 48.5, "lon", 2.25, "label", 3).error);
    }

    @Test
    public void destroyReleasesPlayersAndFinishesSinkAndWorker() throws InterruptedException {
        Canal.call(activity, "ringback", "on", true, "asset", "sons/tonalite.wav");
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        Canal.call(activity, "preview", "uri", "content://m/3");
        Ringtone ringtone = activity.ringtone;
        Canal.call(activity, "load", "name", "bip", "asset", "sons/tonalite.wav");
        // A sink attached to a new track is built here and given to the activity, so that destroy
        // can be checked for detaching it and shutting its executor.
        LocalAudioSink sink = new LocalAudioSink();
        sink.track = new LocalAudioTrack();
        sink.track.sinks.add(sink);
        LocalAudioTrack track = sink.track;
        activity.audioSink = sink;
        BackgroundWorker worker = new BackgroundWorker();
        activity.backgroundWorker = worker;

        // destroy must release the ringback player, stop the preview, drop the sound pool, detach
        // the sink from its track and shut down both executors.
        controller.destroy();
        assertEquals(State.END, player.getState());
        assertNull(activity.mediaPlayer);
        assertFalse(ringtone.isPlaying());
        assertNull(activity.soundPool);
        assertTrue(track.sinks.isEmpty());
        // awaitTermination is true only once the executor has shut down and run out its queue, and
        // finished then shows that the sink's last task ran.
        assertTrue(sink.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(sink.finished);
        // The worker's executor is declared as an Executor, so it is cast to ExecutorService to
        // wait for its termination.
        assertTrue(((ExecutorService) worker.executor).awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(worker.finished);
    }
}
