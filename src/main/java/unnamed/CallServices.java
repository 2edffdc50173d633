package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fr.pelroza.le_pigeonnier.AppelEnCours;

/** Starts the call service, which shows the ongoing call notification. */
public final class CallServices {
    private CallServices() {}

    /**
     * Counts the start as pending before it is sent, so that a stop asked for meanwhile waits for
     * AppelEnCours to handle it.
     */
    public static void start(Context context, String title, String text) {
        AppelEnCours.activeCalls++;
        Intent intent = new Intent(context, AppelEnCours.class)
                .putExtra("title", title)
                .putExtra("text", text);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
