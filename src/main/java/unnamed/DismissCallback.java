package unnamed;

import android.app.KeyguardManager;

/** Answers "unlock": true once the keyguard is dismissed, false when that fails or is cancelled. */
public final class DismissCallback extends KeyguardManager.KeyguardDismissCallback {
    private final ChannelResult result;

    public DismissCallback(ChannelResult result) {
        this.result = result;
    }

    @Override
    public void onDismissSucceeded() {
        result.success(Boolean.TRUE);
    }

    @Override
    public void onDismissError() {
        result.success(Boolean.FALSE);
    }

    @Override
    public void onDismissCancelled() {
        result.success(Boolean.FALSE);
    }
}
