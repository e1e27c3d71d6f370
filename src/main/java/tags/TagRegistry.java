/*
 * Subscribes the device to Firebase Cloud Messaging topics, and unsubscribes it, naming each topic
 * by joining a tag key and value with an underscore.
 */
package tags;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The push topics of the driver's city, service and queue: a tag key and value make the topic
 * "key_value", e.g. "city_5".
 */
public class TagRegistry {

    public static void add(String key, String value) {
        // add and remove build the name the same way, so remove("city", "5") drops the topic that
        // add("city", "5") joined.
        FirebaseMessaging.getInstance().subscribeToTopic(key + "_" + value);
    }

    public static void remove(String key, String value) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(key + "_" + value);
    }
}
