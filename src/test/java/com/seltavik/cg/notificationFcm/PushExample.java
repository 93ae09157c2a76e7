/*
 * Reads a push description from a JSON file and replays it through FcmHost. An object with a token
 * key becomes a new token; otherwise its data object is flattened into a string map and sent with
 * its optional notification body. It then prints each active notification's title, text,
 * big-picture flag and tap target, the topic calls the messaging code logged, and the contents of
 * the myPref preferences.
 */
package com.seltavik.cg.notificationFcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Example, not a test (the build's test run leaves it out): delivers the push in the JSON file named by
 * -Dpush to the app as Firebase and the system would, and prints what the app did. The registration
 * server stand-in is reached through the https proxy 127.0.0.1:8099 (-Dregistration.port to change it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmHost.RecordingJobScheduler.class)
public class PushExample {

    @Test
    public void deliver() throws Exception {
        // Routes Robolectric's log to standard output, so the app's own log lines show while the
        // push runs; the log is still recorded for the topic lookup below.
        ShadowLog.stream = System.out;
        // Set before delivery so that any https request the app makes, such as device
        // registration, goes through the local port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", System.getProperty("registration.port", "8099"));
        JSONObject push = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("push")))));
        if (push.has("token")) {
            FcmHost.newToken(push.getString("token"));
        } else {
            Map<String, String> data = new HashMap<>();
            JSONObject json = push.getJSONObject("data");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is read as a string, since the map handed to the app holds strings
                // only.
                data.put(key, json.getString(key));
            }
            // The null fallback leaves the message without a notification part when the file has
            // no notification key.
            FcmHost.push(data, push.optString("notification", null));
        }

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("== What the app did");
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The content intent is read back through Robolectric's shadow. A tap with no
            // component is printed as its action and data, as with a store-page link.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            StringBuilder extras = new StringBuilder();
            for (String key : tap.getExtras().keySet()) {
                extras.append(' ').append(key).append('=').append(tap.getExtras().get(key));
            }
            System.out.println("notification " + posted.getId()
                    + ": title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + ", big picture=" + (notification.extras.get(Notification.EXTRA_PICTURE) != null)
                    + ", tap=" + (tap.getComponent() != null ? tap.getComponent().getClassName() : tap.getAction() + " " + tap.getData())
                    + ", extras:" + extras);
        }
        // Topic subscriptions show up only as log lines under this tag, so they are read back from
        // the log.
        ShadowLog.getLogsForTag("FirebaseMessaging").forEach(item -> System.out.println("topics: " + item.msg));
        System.out.println("myPref: " + app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getAll());
    }
}
