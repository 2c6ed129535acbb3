/*
 * Stand-in for Firebase Cloud Messaging's entry point (the real one needs Google Play services and
 * Google's servers): the auto-init flag, and topic (un)subscriptions that succeed for a valid topic
 * name and fail otherwise.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return topicTask(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return topicTask(topic);
    }

    private static Task<Void> topicTask(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        return Tasks.forResult(null);
    }
}
