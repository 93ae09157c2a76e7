/*
 * Runs the app's push handling under Robolectric and checks its effects: posted notifications and
 * where a tap on them leads, rows in the content and user databases, image files on disk, topic
 * log lines and the myPref preferences. Most pushes go through FcmHost so that queued jobs finish
 * before the asserts. One test calls FcmIntentService directly so that several pushes reach the
 * same instance. Local HTTP servers serve images, RegistrationServer answers behind the https
 * proxy settings, and stopServers shuts them after each test.
 */
package com.seltavik.cg.notificationFcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.seltavik.cg.activity.CheckSDCard;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import registration.RegistrationServer;
import shared.core.app.helper.AppPaths;
import shared.core.app.helper.AppUtils;
import shared.core.app.helper.DbHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmHost.RecordingJobScheduler.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Set only by the registration test and null otherwise, which stopServers checks before
     * closing.
     */
    private ServerSocket registrationServer;

    @After
    public void stopServers() throws Exception {
        // A delay of 0 stops each server at once, without waiting for exchanges still running.
        servers.forEach(server -> server.stop(0));
        if (registrationServer != null) {
            registrationServer.close();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification(int id) {
        return notifications().getNotification(id);
    }

    private static Intent tapIntent(Notification notification) {
        // Gives the intent the PendingIntent was made from, so a test can check where a tap leads
        // without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    private static List<String> topicLog() {
        List<String> log = new ArrayList<>();
        // The expected entries have the form "subscribe X" or "unsubscribe X", one per topic call.
        ShadowLog.getLogsForTag("FirebaseMessaging").forEach(item -> log.add(item.msg));
        return log;
    }

    /** A server on this machine that answers every request with the given body. */
    private int serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the method returns so that the test can
        // build its URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static void proxyTo(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    private static int freePort() throws Exception {
        // The socket is closed before returning, so the port is free but not held;
        // failedRegistrationClearsRegId depends on nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void messagePushPostsNotificationOpeningCheckSDCard() {
        // 702 is the id expected for message notifications; entity "5" arrives as text and is
        // expected on the tap as the int 5 under term_id.
        FcmHost.push(Map.of("gcmdata", "{\"message\":\"Hello Denver\",\"entity\":\"5\",\"table\":\"entity\"}"), null);

        Notification notification = notification(702);
        assertEquals("Denver", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello Denver", notification.extras.getString(Notification.EXTRA_TEXT));
        // The push has no image key, so no big picture is expected.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = tapIntent(notification);
        assertEquals(CheckSDCard.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("term_id", 0));
        assertEquals("entity", tap.getStringExtra("table_name"));
        assertTrue(tap.getBooleanExtra("intentFromGcm", false));
    }

    @Test
    public void messagePushWithPackageOpensThatAppOrItsStorePage() {
        FcmIntentService service = Robolectric.buildService(FcmIntentService.class).create().get();
        // The same service instance takes three pushes, which lets the last one show whether
        // fields from earlier pushes linger.
        service.onMessageReceived(new RemoteMessage("host",
                Map.of("gcmdata", "{\"message\":\"Open\",\"package\":\"com.seltavik.cg.denverco\",\"entity\":\"7\"}"), null));
        // The package matches the app's own R package, and the test expects the tap to open
        // CheckSDCard.
        Intent tap = tapIntent(notification(702));
        assertEquals(CheckSDCard.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("term_id", 0));

        service.onMessageReceived(new RemoteMessage("host",
                Map.of("gcmdata", "{\"message\":\"Get it\",\"package\":\"com.example.absent\",\"table\":\"entity\"}"), null));
        // An unknown package is expected to give a view intent for its store page, with the
        // package name appended to the details URL.
        tap = tapIntent(notification(702));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.absent", tap.getDataString());

        // The next push names no package, entity or table: the earlier push's are not reused.
        service.onMessageReceived(new RemoteMessage("host", Map.of("gcmdata", "{\"message\":\"Plain\"}"), null));
        tap = tapIntent(notification(702));
        assertEquals(CheckSDCard.class.getName(), tap.getComponent().getClassName());
        // The default of -1 shows that term_id was put as 0, not left out.
        assertEquals(0, tap.getIntExtra("term_id", -1));
        assertEquals("", tap.getStringExtra("table_name"));
    }

    @Test
    public void messagePushWithImageShowsBigPicture() throws Exception {
        // An 8 by 8 PNG is enough for the decoder to give a bitmap, and the local server returns
        // it for any path.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        int port = serve(png.toByteArray());

        FcmHost.push(Map.of("gcmdata", "{\"message\":\"Look\",\"image\":\"http://127.0.0.1:" + port + "/pic.png\"}"), null);

        assertNotNull(notification(702).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void emptyMessageOrPushWithoutKnownKeyPostsNothing() {
        // Both pushes go through FcmHost, so any job they queue runs before the check.
        FcmHost.push(Map.of("gcmdata", "{\"message\":\"\"}"), null);
        FcmHost.push(Map.of("other", "x"), null);

        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void newEntityPushPostsNotificationOpeningTheEntity() {
        // The text comes from the push's notification part, not its data. The id under newentity
        // is expected on the tap as the string "12", unlike gcmdata's term_id, which is an int.
        FcmHost.push(Map.of("newentity", "12"), "A new place opened");

        // Index 0 is used because the test doesn't rely on the id this kind of notification gets.
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("A new place opened", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapIntent(notification);
        assertEquals(CheckSDCard.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("term_id"));

        // A push with no notification part still posts, and the test expects the first listed
        // notification to carry the new id.
        FcmHost.push(Map.of("newentity", "13"), null);
        assertEquals("13", tapIntent(notifications().getAllNotifications().get(0)).getStringExtra("term_id"));
    }

    @Test
    public void dataUpdatePushAppliesRecordsAndMovesTopics() throws Exception {
        // Must come first: DbHelper opens its databases with the context stored here, and the
        // image path below uses AppPaths.basePath.
        AppUtils.init(app);
        DbHelper content = DbHelper.getInstance();
        // Three rows, each with one image named a<id>.jpg, so that each action in the query below
        // has a row to work on.
        for (String id : new String[]{"1", "2", "3"}) {
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("name", "Old");
            row.put("image", "a" + id + ".jpg");
            content.getWritableDatabase().insert("entity", null, row);
        }
        ContentValues record = new ContentValues();
        record.put("entity_id", "2");
        record.put("table_name", "entity");
        // The user database records entity 2, and the delete action is expected to remove that
        // record too.
        new DbHelper(true).getWritableDatabase().insert("entity_record", null, record);
        // Only a3.jpg exists on disk, and the imagechange action on entity 3 is expected to delete
        // it.
        File image = new File(AppPaths.basePath + "images/a3.jpg");
        image.getParentFile().mkdirs();
        assertTrue(image.createNewFile());

        // Records are split by ^^, fields by #@# and names from values by #$#. The first record,
        // for example, reads entity_id 1, table_name entity, column_name name, value New, action
        // update. In the last, "value#$##@#" gives an empty value.
        String dataQuery = "entity_id#$#1#@#table_name#$#entity#@#column_name#$#name#@#value#$#New#@#action#$#update"
                + "^^entity_id#$#2#@#table_name#$#entity#@#action#$#delete"
                + "^^entity_id#$#3#@#table_name#$#entity#@#action#$#imagechange"
                + "^^entity_id#$#3#@#table_name#$#entity#@#column_name#$#name#@#value#$##@#action#$#update";
        // With no topic stored yet, the test expects topic_ready 2.0 to move the subscriptions
        // from version 1.0 to 2.0.
        FcmHost.push(Map.of("gcmdata", "{\"message\":\"Updated\",\"dataquery\":\"" + dataQuery + "\",\"topic_ready\":\"2.0\"}"), null);

        try (Cursor cursor = content.getReadableDatabase().rawQuery("SELECT id, name FROM entity ORDER BY id", null)) {
            assertTrue(cursor.moveToNext());
            // Entity 1 was renamed, entity 2 is gone, and entity 3 remains.
            assertEquals("1:New", cursor.getInt(0) + ":" + cursor.getString(1));
            assertTrue(cursor.moveToNext());
            // Entity 3's name is expected to be an empty text, not null; a null would read
            // "3:null" here.
            assertEquals("3:", cursor.getInt(0) + ":" + cursor.getString(1));
            assertFalse(cursor.moveToNext());
        }
        try (Cursor cursor = new DbHelper(true).getReadableDatabase().rawQuery("SELECT * FROM entity_record", null)) {
            assertEquals(0, cursor.getCount());
        }
        assertFalse(image.exists());
        assertEquals("Updated", notification(702).extras.getString(Notification.EXTRA_TEXT));
        // Each topic version is expected both plainly and with an "and." prefix, as 702 followed
        // by the version.
        assertEquals(List.of("unsubscribe 702.1.0", "unsubscribe and.702.1.0", "subscribe 702.2.0", "subscribe and.702.2.0"),
                topicLog());
        assertEquals("2.0", prefs().getString("subscribed_topic", null));
    }

    @Test
    public void newTokenRegistersDeviceAndSubscribesTopics() throws Exception {
        // The free port is taken again at once by the registration server, which the proxy
        // settings then point at.
        int port = freePort();
        registrationServer = RegistrationServer.start(port);
        proxyTo(port);

        FcmHost.newToken("new-token");

        // The device token is read from FirebaseInstanceId, which keeps one token for the JVM,
        // instead of using the newToken argument, so the test compares against that.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The latest registration is checked, since the static list keeps those from earlier runs
        // in this JVM.
        Map<String, String> registration = RegistrationServer.registrations.get(RegistrationServer.registrations.size() - 1);
        assertEquals(token, registration.get("devicetoken"));
        assertEquals("702.1.0", registration.get("topic"));
        assertEquals(token, prefs().getString("REG_ID", null));
        // The test expects the app version stored with the registration to be 1.
        assertEquals(1, prefs().getInt("appVersionForReg", 0));
        assertEquals(List.of("subscribe 702.1.0", "subscribe and.702.1.0"), topicLog());
    }

    @Test
    public void failedRegistrationClearsRegId() throws Exception {
        // Nothing listens on that port, so the registration request through the proxy fails.
        proxyTo(freePort());
        FcmHost.newToken("new-token");
        assertEquals("", prefs().getString("REG_ID", null));
        // After a failure the test expects Integer.MIN_VALUE as the stored version, and no topic
        // calls at all.
        assertEquals(Integer.MIN_VALUE, prefs().getInt("appVersionForReg", 0));
        assertTrue(topicLog().isEmpty());
    }
}
