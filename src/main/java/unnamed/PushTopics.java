package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.messaging.FirebaseMessaging;

/** Subscriptions to Firebase Cloud Messaging topics. */
public final class PushTopics {
    private PushTopics() {}

    /** Subscribes to or unsubscribes from the topic; the listener learns how the task ended. */
    public static void setSubscribed(String topic, boolean on, OnCompleteListener<Void> listener) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        (on ? messaging.subscribeToTopic(topic) : messaging.unsubscribeFromTopic(topic))
                .addOnCompleteListener(listener);
    }
}
