/*
 * Runs the work queued by FcmIntentService. It parses the update text into records, then applies
 * column updates, row deletions and image-file removals through DbHelper. If any category held
 * records, it shows the notification and moves the topic subscription. applyDbUpdates sets
 * hasUpdates, which onHandleWork then reads, so the two must run in that order on the same
 * instance.
 */
package com.seltavik.cg.notificationFcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.seltavik.cg.activity.CheckSDCard;
import com.seltavik.cg.denverco.R;
import com.google.firebase.messaging.FirebaseMessaging;

import shared.core.app.helper.AppPaths;
import shared.core.app.helper.AppUtils;
import shared.core.app.helper.DbHelper;
import shared.core.app.model.UpdateRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class FcmUpdateDbIntentService extends JobIntentService {

    private ArrayList<UpdateRecord> entityUpdates;
    private ArrayList<UpdateRecord> entityDeletes;
    private ArrayList<UpdateRecord> imageChanges;
    private String updateData;
    /**
     * True whenever any of the three lists was non-empty, even if each DB call failed, because
     * those failures are caught per record. It is cleared only when an exception escapes a whole
     * loop.
     */
    private boolean hasUpdates = false;
    private String message;
    private String imageName;
    /**
     * Uses the same 702 as FcmIntentService, so notifications from both replace each other.
     */
    private int notificationId;
    private String nextReadyTopic;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    /**
     * Same layout as FcmIntentService.showNotification, but the tap always opens CheckSDCard with
     * CLEAR_TOP and carries no entity extras. The image download blocks this job thread.
     */
    private void showNotification () {
        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        bigPicStyle.setSummaryText(message);
        try {
            if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null")) {
                try (InputStream imageStream = (InputStream)new URL(imageName).getContent()) {
                    bigPicStyle.bigPicture(BitmapFactory.decodeStream(imageStream));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        NotificationManager notificationHandler = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setClass(getApplicationContext(), CheckSDCard.class);
        notificationIntent.putExtra("intentFromGcm", true);

        // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching pending intent
        // that is still held.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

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
            mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.title_bg));
            mChannel.enableVibration(true);

            // register the channel with the Notification Manager
            notificationHandler.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Travel app notification");

        Notification notification;

        // The branches differ only in the final setStyle(bigPicStyle), which replaces the text
        // style because the builder holds one style.
        if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null")) {
            notificationBuilder.setSmallIcon(AppUtils.getNotificationIcon());
            notificationBuilder.setTicker("Denver");
            notificationBuilder.setWhen(0);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle("Denver");
            NotificationCompat.BigTextStyle newStyle = new NotificationCompat.BigTextStyle();
            newStyle.bigText(message);
            notificationBuilder.setStyle(newStyle);
            notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.title_bg));
            notificationBuilder.setContentIntent(contentIntent);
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
            notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.title_bg));
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setContentText(message);

            notification = notificationBuilder.build();
        }

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationHandler.notify(notificationId, notification);
    }

    /**
     * Rebuilds the three lists from updateData and applies them, setting hasUpdates. A null or
     * empty updateData leaves the lists null and hasUpdates false.
     */
    private void applyDbUpdates (Context context) {
        AppUtils.init(context);
        hasUpdates = false;
        entityUpdates = null;
        entityDeletes = null;
        imageChanges = null;

        if (updateData != null && !updateData.equalsIgnoreCase("")) {
            entityUpdates = new ArrayList<>();
            entityDeletes = new ArrayList<>();
            imageChanges = new ArrayList<>();

            // Records are separated by "^^", fields by "#@#", and name/value by "#$#"
            String[] entityArr = updateData.split("\\^\\^");
            // For example, "entity_id#$#5#@#table_name#$#places#@#action#$#delete" yields a record
            // with id "5" and table "places", added to entityDeletes.
            for (int i = 0; i < entityArr.length; i ++) {
                String [] entityDetails = entityArr[i].split("#@#");
                UpdateRecord entityUpdate = new UpdateRecord();
                // A record with no known action is dropped. If a record lists several actions,
                // update wins over delete, and delete wins over imagechange. Unknown field names
                // are ignored.
                boolean updateAction = false, deleteAction = false, imageChangeAction = false;

                for (int j = 0; j < entityDetails.length; j ++) {
                    // Limit -1 keeps empty pieces, so "value#$#" gives an empty value. Only the
                    // text before a second "#$#" is kept.
                    String[] nameValue = entityDetails[j].split("#\\$#", -1);
                    String paramName = nameValue[0];
                    String paramValue = nameValue.length > 1 ? nameValue[1] : "";

                    if ("entity_id".equalsIgnoreCase(paramName)) {
                        entityUpdate.setEntityId(paramValue);
                    } else if ("table_name".equalsIgnoreCase(paramName)) {
                        entityUpdate.setTableName(paramValue);
                    } else if ("column_name".equalsIgnoreCase(paramName)) {
                        entityUpdate.setColumnName(paramValue);
                    } else if ("value".equalsIgnoreCase(paramName)) {
                        entityUpdate.setValue(paramValue);
                    } else if ("action".equalsIgnoreCase(paramName)) {
                        if ("update".equalsIgnoreCase(paramValue)) {
                            updateAction = true;
                        } else if ("delete".equalsIgnoreCase(paramValue)) {
                            deleteAction = true;
                        } else if ("imagechange".equalsIgnoreCase(paramValue)) {
                            imageChangeAction = true;
                        }
                    }
                }

                if (updateAction) {
                    entityUpdates.add(entityUpdate);
                } else if (deleteAction) {
                    entityDeletes.add(entityUpdate);
                } else if (imageChangeAction) {
                    imageChanges.add(entityUpdate);
                }
            }
        }

        if (entityUpdates != null && entityUpdates.size() > 0) {
            // Updates
            hasUpdates = true;
            try {
                for (int i = 0; i < entityUpdates.size(); i ++) {
                    String termId = entityUpdates.get(i).getEntityId();
                    String tableName = entityUpdates.get(i).getTableName();
                    String columnName = entityUpdates.get(i).getColumnName();
                    String newValue = entityUpdates.get(i).getValue();
                    // A record missing any of the four fields is skipped, and each value is
                    // trimmed before the update.
                    if (termId != null && tableName != null && columnName != null && newValue != null) {
                        try {
                            DbHelper.getInstance().updateColumnValue(termId.trim(), tableName.trim(), columnName.trim(), newValue.trim());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hasUpdates = false;
            }
        }

        if (entityDeletes != null && entityDeletes.size() > 0) {
            // Deletes
            hasUpdates = true;
            try {
                for (int i = 0; i < entityDeletes.size(); i ++) {
                    String termId = entityDeletes.get(i).getEntityId();
                    String tableName = entityDeletes.get(i).getTableName();

                    // The delete goes through two helpers, the shared instance and a new
                    // DbHelper(true), each with its own try so one failing doesn't stop the other.
                    if (termId != null && tableName != null) {
                        try {
                            DbHelper.getInstance().deleteEntity(termId.trim(), tableName.trim());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (termId != null && tableName != null) {
                        try {
                            new DbHelper(true).deleteEntityRecord(termId.trim(), tableName.trim());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hasUpdates = false;
            }
        }

        if (imageChanges != null && imageChanges.size() > 0) {
            // Image changes
            hasUpdates = true;
            try {
                ArrayList<String> changedImages = new ArrayList<>();
                for (int i = 0; i < imageChanges.size(); i ++) {
                    // Starting from an empty list means a failed or skipped lookup adds no names.
                    ArrayList<String> imageList = new ArrayList<>();
                    String termId = imageChanges.get(i).getEntityId();
                    String tableName = imageChanges.get(i).getTableName();
                    if (termId != null && tableName != null) {
                        try {
                            imageList = DbHelper.getInstance().getEntityImageNames(termId.trim(), tableName.trim());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    changedImages.addAll(imageList);
                }

                if (changedImages.size() > 0) {
                    for (int j = 0; j < changedImages.size(); j++) {
                        // Each file path is AppPaths.basePath, then the image location string
                        // resource, then the stored image name. The result of delete is not
                        // checked.
                        File imageFile = new File(AppPaths.basePath + context.getResources().getString(R.string.imageSaveLocationPart) + changedImages.get(j));
                        try {
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                hasUpdates = false;
            }
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent does nothing. Otherwise the extras written by FcmIntentService are read
        // before the updates run.
        if (intent != null) {
            prefs = this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            notificationId = 702;

            message = intent.getStringExtra("intent_fcm_message_str");
            updateData = intent.getStringExtra("intent_fcm_update_data_body_str");
            imageName = intent.getStringExtra("imageName");
            nextReadyTopic = intent.getStringExtra("intent_fcm_next_ready_topic");

            applyDbUpdates(this);

            // Only when a category held records does the job show the message and move the
            // subscription.
            if (hasUpdates) {
                // display notification
                if (message != null && !message.trim().equalsIgnoreCase("")) {
                    showNotification();
                }

                try {
                    if (nextReadyTopic != null && !nextReadyTopic.equalsIgnoreCase("")) {
                        // If the stored topic is "1.0" and the next is "1.1", this leaves
                        // "702.1.0" and "and.702.1.0" and joins "702.1.1" and "and.702.1.1". The
                        // new topic is saved without waiting for the subscribe calls to finish.
                        String subscribedTopic = "702." + prefs.getString("subscribed_topic", "1.0");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(subscribedTopic);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(FcmRegistrationIntentService.platform + "." + subscribedTopic);

                        FirebaseMessaging.getInstance().subscribeToTopic("702." + nextReadyTopic);
                        FirebaseMessaging.getInstance().subscribeToTopic(FcmRegistrationIntentService.platform + "." + "702." + nextReadyTopic);

                        prefsEditor.putString("subscribed_topic", nextReadyTopic).apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }
    }

}
