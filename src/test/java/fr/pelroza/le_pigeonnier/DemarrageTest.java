package fr.pelroza.le_pigeonnier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher opens MainActivity, and the Dart side's calls on its channel are
 * answered. Run alone, it prints each call and its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {
    @Test
    public void theLauncherOpensTheActivityThatAnswersItsChannel() {
        MainActivity activity = Canal.launch().get();
        Object[][] calls = {
                {"isLocked"},
                {"fullScreenAllowed"},
                {"load", "name", "tonalite", "asset", "sons/tonalite.wav"},
                {"play", "name", "tonalite", "volume", 0.5},
                {"deviceState", "callChannel", "appel_en_cours"},
        };
        for (Object[] call : calls) {
            Object[] arguments = java.util.Arrays.copyOfRange(call, 1, call.length);
            Canal answer = Canal.call(activity, (String) call[0], arguments);
            System.out.println(call[0] + " " + java.util.Arrays.toString(arguments) + " -> "
                    + (answer.error != null ? "error " + answer.error : answer.value));
            assertEquals(1, answer.answers);
            assertNull(answer.error);
        }
        assertTrue(Canal.call(activity, "inconnue").notImplemented);
    }
}
