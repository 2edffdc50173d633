/*
 * Launches MainActivity as the launcher does and sends a short script of channel calls, printing
 * each call with its value, notImplemented, or error code. Whatever the answer, each call must get
 * exactly one.
 */
package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens MainActivity, whose channel answers the Dart side's calls, printed. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {
    @Test
    public void theLauncherOpensTheActivityThatAnswersItsChannel() {
        MainActivity activity = Canal.launch().get();
        assertTrue(activity.getIntent().hasCategory(android.content.Intent.CATEGORY_LAUNCHER));
        assertTrue(io.flutter.embedding.engine.renderer.e.i);
        String[][] calls = {{"isLocked"}, {"load", "name", "tonalite", "asset", "sons/tonalite.wav"},
                {"play", "name", "tonalite"}, {"deviceState", "callChannel", "appel_en_cours"}, {"inconnue"}};
        for (String[] call : calls) {
            // copyOfRange drops the method name and passes the remaining strings, as key and value
            // pairs, as the varargs.
            Canal answer = Canal.call(activity, call[0], (Object[]) java.util.Arrays.copyOfRange(call, 1, call.length));
            System.out.println(String.join(" ", call) + " -> " + (answer.notImplemented ? "notImplemented"
                    : answer.error != null ? "error " + answer.error : answer.value));
            assertEquals(1, answer.answers);
        }
    }
}
