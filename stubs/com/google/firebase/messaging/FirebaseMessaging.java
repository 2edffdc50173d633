/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and services that these
 * machines lack. It keeps the set of topics this app is subscribed to, and refuses a topic name
 * outside FCM's allowed form, as FCM does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(checked(topic));
        return new Task<>(true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(checked(topic));
        return new Task<>(true);
    }

    private static String checked(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }
}
