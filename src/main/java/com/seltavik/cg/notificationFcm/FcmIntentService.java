/*
 * Handles incoming Firebase Cloud Messaging messages by either posting a local notification or
 * queuing a database-update job, and starts a registration job when the token is refreshed.
 * onMessageReceived chooses a path by payload key. A "newentity" value goes straight to
 * showNewEntityNotification. Otherwise the "gcmdata" JSON string is parsed into the instance
 * fields. If that JSON has a non-blank "dataquery", the message, query, next topic and image are
 * passed to FcmUpdateDbIntentService through JobIntentService. Otherwise a non-blank message is
 * shown by showNotification, which reads the same fields, so they must be reset and filled before
 * it runs.
 */
package com.seltavik.cg.notificationFcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.seltavik.cg.activity.CheckSDCard;
import com.seltavik.cg.denverco.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import shared.core.app.helper.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmIntentService extends FirebaseMessagingService {

    /**
     * Notification text from the "message" key; a blank value suppresses the notification on the
     * non-database path.
     */
    private String message 	= "";
    private String imageUrl = "";
    private String tableName = "";
    /**
     * Null means no other app is targeted, and showNotification then opens CheckSDCard.
     */
    private String targetPackage;
    private String dataQuery = "";
    private String readyTopic = "";
    /**
     * Parsed from the "entity" key; it stays 0 when the key is missing, blank or not an integer,
     * because the exception is caught.
     */
    private int entityId = 0;

    /**
     * Stays 0 until a "gcmdata" payload sets it to 702. showNewEntityNotification uses whatever
     * value is current, so on a fresh instance it posts with id 0.
     */
    private int notificationId = 0;

    /**
     * The field initializer runs once the service object exists, so this is the service itself,
     * used as the Context for system services and intents.
     */
    private Context context = this;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // The "newentity" key takes precedence and "gcmdata" is then ignored. The text is the
        // notification body, which is null for a data-only message, and the raw value is passed on
        // as the term id.
        if (remoteMessage.getData().containsKey("newentity")) {
            String jsonStr = remoteMessage.getData().get("newentity");
            showNewEntityNotification(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, jsonStr);
        } else {
            // A missing "gcmdata" key gives null here, and malformed JSON is caught, so in both
            // cases jsonObject stays null and the message is dropped.
            String jsonStr = remoteMessage.getData().get("gcmdata");
            JSONObject jsonObject = null;
            try {
                if (jsonStr != null) {
                    jsonObject = new JSONObject(jsonStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                // Every key below is optional and a failed read leaves the field untouched, so
                // resetting first keeps values from the previous message out of this one.
                message = "";
                imageUrl = "";
                tableName = "";
                targetPackage = null;
                dataQuery = "";
                readyTopic = "";
                entityId = 0;

                // A fixed id means each notification from this path replaces the one still on
                // screen.
                notificationId = 702;

                try {
                    // getString throws JSONException for an absent key, and each key has its own
                    // try so one missing key doesn't skip the rest. A JSON null comes back as the
                    // text "null", which is why the image check later rejects "null".
                    String msgStr = jsonObject.getString("message");
                    if (msgStr != null) {
                        message = msgStr;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String imgUrlStr = jsonObject.getString("image");
                    if (imgUrlStr != null) {
                        imageUrl = imgUrlStr;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String packNameStr = jsonObject.getString("package");
                    if (packNameStr != null) {
                        targetPackage = packNameStr;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // parseInt does not trim, so " 42" throws even though it passes the trimmed
                    // blank check, and entityId stays 0; "42" gives 42.
                    String termIdStr = jsonObject.getString("entity");
                    if (termIdStr != null && !termIdStr.trim().equalsIgnoreCase("")) {
                        entityId = Integer.parseInt(termIdStr);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String tableNameStr = jsonObject.getString("table");
                    if (tableNameStr != null && !tableNameStr.trim().equalsIgnoreCase("")) {
                        tableName = tableNameStr;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String dataQueryStr = jsonObject.getString("dataquery");
                    if (dataQueryStr != null) {
                        dataQuery = dataQueryStr;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // With no null check here, a missing key keeps the "" set by the reset above.
                    readyTopic = jsonObject.getString("topic_ready");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A non-blank dataquery sends everything to the update job, which shows the
                // notification itself and only if it applied changes; the message is not shown
                // here in that case.
                if (dataQuery != null && !dataQuery.trim().equalsIgnoreCase("")) {
                    try {
                        Intent dbUpdateIntent = new Intent();
                        dbUpdateIntent.putExtra("intent_fcm_message_str", message);
                        dbUpdateIntent.putExtra("intent_fcm_update_data_body_str", dataQuery);
                        dbUpdateIntent.putExtra("intent_fcm_next_ready_topic", readyTopic);
                        dbUpdateIntent.putExtra("imageName", imageUrl);

                        // JobIntentService needs a stable job id per service class; 1002 is used
                        // here and 1001 for the registration job.
                        JobIntentService.enqueueWork(context, FcmUpdateDbIntentService.class, 1002, dbUpdateIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (message != null && !message.trim().equalsIgnoreCase("")) {
                        try {
                            showNotification();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token argument is not forwarded; the registration job reads the current token again
        // itself.
        JobIntentService.enqueueWork(this, FcmRegistrationIntentService.class, 1001, new Intent());
    }

    /**
     * Builds and posts a notification from the fields filled by onMessageReceived. The image
     * download happens inline and blocks the calling thread until it finishes or fails.
     */
    private void showNotification () {
        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        bigPicStyle.setSummaryText(message);
        try {
            // The image is fetched only for a non-empty URL that is not the literal "null".
            // decodeStream returns null for data it cannot decode.
            if (imageUrl != null && !imageUrl.equalsIgnoreCase("") && !imageUrl.equalsIgnoreCase("null")) {
                try (InputStream imageStream = (InputStream)new URL(imageUrl).getContent()) {
                    bigPicStyle.bigPicture(BitmapFactory.decodeStream(imageStream));
                }
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL only skips the picture. The
            // style choice below tests the URL string, not whether the download succeeded.
            e.printStackTrace();
        }

        NotificationManager notificationHandler = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent;
        Intent notificationIntent = new Intent();

        // There are four outcomes: an installed package gives its launch intent with extras; a
        // package that is not installed gives a store page via ACTION_VIEW; any exception falls
        // back to CheckSDCard; and no package at all also opens CheckSDCard.
        if (targetPackage != null && !targetPackage.trim().equalsIgnoreCase("")) {
            PackageManager pm = context.getPackageManager();
            try {
                if(pm.getLaunchIntentForPackage(targetPackage) != null){
                    notificationIntent = pm.getLaunchIntentForPackage(targetPackage);
                    notificationIntent.putExtra("term_id", entityId);
                    notificationIntent.putExtra("table_name",tableName);
                } else {
                    notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + targetPackage));
                }
            } catch (Exception ex) {
                notificationIntent.setClass(context, CheckSDCard.class);
                notificationIntent.putExtra("term_id", entityId);
                notificationIntent.putExtra("table_name", tableName);
            }
        } else {
            notificationIntent.setClass(context, CheckSDCard.class);
            notificationIntent.putExtra("term_id", entityId);
            notificationIntent.putExtra("table_name", tableName);
        }
        // Adding the extras after the branch means every outcome, the store-page intent included,
        // carries term_id, table_name and intentFromGcm.
        notificationIntent.putExtra("term_id", entityId);
        notificationIntent.putExtra("table_name", tableName);
        notificationIntent.putExtra("intentFromGcm", true);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent already held by
        // an older notification gets these new extras.
        intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On Oreo or higher the notification channel has to be registered before
        // notifications can be displayed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the channel id passed to the Builder below. Creating a channel
            // that already exists is allowed and does not reset its user-facing settings.
            String notificationChannelID = "Travel app notification";
            String notificationChannelName = "Denver App Notification";
            String notificationChannelDesc = "General app Notification";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // establish the notification channel id, name and importance
            NotificationChannel mChannel = new NotificationChannel(notificationChannelID, notificationChannelName,
                    importance);
            // configure the notification channel
            mChannel.setDescription(notificationChannelDesc);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context, R.color.title_bg));
            mChannel.enableVibration(true);

            // register the channel with the Notification Manager
            notificationHandler.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Travel app notification");

        Notification notification;

        // Both branches are the same except for the last setStyle(bigPicStyle), which replaces the
        // BigTextStyle because the builder keeps only one style.
        if (imageUrl != null && !imageUrl.equalsIgnoreCase("") && !imageUrl.equalsIgnoreCase("null")) {
            notificationBuilder.setSmallIcon(AppUtils.getNotificationIcon());
            notificationBuilder.setTicker("Denver");
            notificationBuilder.setWhen(0);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle("Denver");
            NotificationCompat.BigTextStyle newStyle = new NotificationCompat.BigTextStyle();
            newStyle.bigText(message);
            notificationBuilder.setStyle(newStyle);
            notificationBuilder.setColor(context.getResources().getColor(R.color.title_bg));
            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(bigPicStyle);

            notification = notificationBuilder.build();
        } else {
            notificationBuilder.setSmallIcon(AppUtils.getNotificationIcon());
            notificationBuilder.setTicker("Denver");
            notificationBuilder.setWhen(0);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle("Denver");
            NotificationCompat.BigTextStyle newStyle = new NotificationCompat.BigTextStyle();
            newStyle.bigText(message);
            notificationBuilder.setStyle(newStyle);
            notificationBuilder.setColor(context.getResources().getColor(R.color.title_bg));
            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setContentText(message);

            notification = notificationBuilder.build();
        }

        // Plain assignment replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationHandler.notify(notificationId, notification);
    }

    /**
     * Posts a notification for the "newentity" payload. termId is passed as the raw string extra,
     * unlike the int extra in showNotification. message may be null for a data-only message.
     * FLAG_ONE_SHOT lets the pending intent fire only once.
     */
    private void showNewEntityNotification (String message, String termId) {
        Intent notificationIntent = new Intent(context, CheckSDCard.class);
        notificationIntent.putExtra("intentFromGcm",true);
        notificationIntent.putExtra("term_id",termId);

        // CLEAR_TOP brings an existing CheckSDCard instance to the top and finishes the activities
        // above it instead of stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "Travel app notification");

        NotificationManager notificationHandler = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Oreo or higher the notification channel has to be registered before
        // notifications can be displayed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelID = "Travel app notification";
            String notificationChannelName = "Denver App Notification";
            String notificationChannelDesc = "General app Notification";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // establish the notification channel id, name and importance
            NotificationChannel mChannel = new NotificationChannel(notificationChannelID, notificationChannelName,
                    importance);
            // configure the notification channel
            mChannel.setDescription(notificationChannelDesc);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context, R.color.title_bg));
            mChannel.enableVibration(true);

            // register the channel with the Notification Manager
            notificationHandler.createNotificationChannel(mChannel);
        }

        mBuilder.setSmallIcon(AppUtils.getNotificationIcon());
        mBuilder.setTicker("Denver");
        mBuilder.setWhen(0);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle("Denver");
        NotificationCompat.BigTextStyle newStyle = new NotificationCompat.BigTextStyle();
        newStyle.bigText(message);
        mBuilder.setStyle(newStyle);
        mBuilder.setColor(context.getResources().getColor(R.color.title_bg));
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(defaultSoundUri);
        mBuilder.setContentText(message);

        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationHandler.notify(notificationId, notification);
    }
}
