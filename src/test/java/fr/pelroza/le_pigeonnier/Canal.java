/*
 * Plays the Dart side in tests, and each instance is also the result object of one call. Its
 * fields record every answer, so a test can check that a call was answered exactly once and see
 * what it was.
 */
package fr.pelroza.le_pigeonnier;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import unnamed.ChannelResult;

/** The Dart side's part: launches the app as the launcher does and sends calls on its channel. */
final class Canal implements ChannelResult {
    /**
     * Counts answers of every kind, so a call answered twice or never shows up.
     */
    int answers;
    Object value;
    String error;
    boolean notImplemented;

    @Override
    public void success(Object result) {
        answers++;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answers++;
        // Only the error code is kept; message and details are dropped.
        error = code;
    }

    @Override
    public void notImplemented() {
        answers++;
        notImplemented = true;
    }

    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the activity is ready to
        // take calls.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Sends method with arguments given as key, value, key, value… */
    static Canal call(MainActivity activity, String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come in pairs: an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, a key that is not a String throws ClassCastException, and a repeated key keeps
        // its last value.
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        Canal answer = new Canal();
        activity.invokeMethod("fr.pelroza.le_pigeonnier/son", method, map, answer);
        return answer;
    }
}
