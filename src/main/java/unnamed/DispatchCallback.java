package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import fr.pelroza.le_pigeonnier.MainActivity;

/**
 * Answers a channel call once its task is complete, on the activity's main thread as the channel
 * requires: with whether the task succeeded. Call 4, "firebaseSubscribe", is the only one.
 */
public final class DispatchCallback implements OnCompleteListener<Void> {
    private final MainActivity activity;
    private final ChannelResult result;

    public DispatchCallback(int call, MainActivity activity, ChannelResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onComplete(Task<Void> task) {
        boolean successful = task.isSuccessful();
        activity.runOnUiThread(() -> result.success(successful));
    }
}
