/*
 * Stand-in for Firebase Cloud Messaging's message, built from the push intent's extras: "from",
 * "to", "priority" and "original_priority" ("high" or "normal"), the notification's
 * "notification.title", "notification.body", "notification.click_action" and "notification.sound";
 * every other extra is a data pair.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads each field from the kept extras on demand; only the data map is built once, in the
 * constructor.
 */
public class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private static final String NOTIFICATION = "notification.";

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<String, String>();

    RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            if (!key.startsWith(NOTIFICATION) && !key.equals("from") && !key.equals("to")
                    && !key.equals("priority") && !key.equals("original_priority")) {
                // Non-string extras become text here (an int 5 gives "5", a null value "null"),
                // whereas the library's getData keeps only string values.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("to");
    }

    public int getPriority() {
        return priority(extras.getString("priority"));
    }

    public int getOriginalPriority() {
        return priority(extras.getString("original_priority"));
    }

    private static int priority(String name) {
        return "high".equals(name) ? PRIORITY_HIGH : "normal".equals(name) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }

    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification(extras);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", to=" + getTo() + ", data=" + data + "}";
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return extras.getString(NOTIFICATION + "body");
        }

        public String getClickAction() {
            return extras.getString(NOTIFICATION + "click_action");
        }

        public String getSound() {
            return extras.getString(NOTIFICATION + "sound");
        }
    }
}
