/*
 * Stand-in for Google Play services' task, as the Firebase Messaging stand-in returns it: an
 * operation that is already complete, successful or not, when it is handed out.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The task is complete, so the listener is told at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
