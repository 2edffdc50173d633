/*
 * Checks the self-update path and push topics. installApk must start an installer intent whose
 * content URI the app's provider serves with the file's own bytes, a package-replaced broadcast
 * for this package must relaunch the app, and firebaseSubscribe must answer with how the topic
 * task ended. The Firebase test reads the topics set on FirebaseMessaging's instance to see the
 * subscription.
 */
package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Self-update ("installApk", MiseAJourFaite) and push topics ("firebaseSubscribe"). */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void installApkOpensTheInstallerOnTheFile() throws Exception {
        MainActivity activity = Canal.launch().get();
        File apk = new File(activity.getCacheDir(), "le_pigeonnier.apk");
        // The file's content doesn't matter; the test checks that the same bytes come back through
        // the content URI.
        byte[] bytes = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), bytes);
        assertEquals(1, Canal.call(activity, "installApk", "path", apk.getPath()).answers);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The data URI is read through the content resolver, so it reaches ApkProvider, which
        // opens the path read only.
        try (InputStream in = application.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void anUpdateOpensTheAppAgain() {
        // MY_PACKAGE_REPLACED for this package is delivered once the main looper runs, and it
        // starts the launch activity in a new task.
        application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(application.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The general PACKAGE_REPLACED action starts nothing.
        new MiseAJourFaite().onReceive(application, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void firebaseSubscribeFollowsTheTopic() {
        MainActivity activity = Canal.launch().get();
        // Subscribing and unsubscribing each answer true once their task succeeds.
        assertEquals(true, Canal.call(activity, "firebaseSubscribe", "topic", "appels-42", "on", true).value);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("appels-42"));
        assertEquals(true, Canal.call(activity, "firebaseSubscribe", "topic", "appels-42", "on", false).value);
        assertFalse(FirebaseMessaging.getInstance().topics.contains("appels-42"));
        // A topic containing a space answers error code son instead of a false value.
        assertEquals("son", Canal.call(activity, "firebaseSubscribe", "topic", "appels 42", "on", true).error);
    }
}
