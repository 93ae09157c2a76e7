/*
 * Fetches the current FCM token, stores it in the "myPref" preferences, registers the device with
 * a remote endpoint, and on a "success" reply subscribes to two topics. The call chain is
 * onHandleWork, then saveRegId, subscribeToTopics and fetchRegistrationResponse. prefs,
 * prefsEditor and appVersion are assigned in onHandleWork before the others run, so those methods
 * depend on that order. Failures reset REG_ID to "" and appVersionForReg to Integer.MIN_VALUE.
 */
package com.seltavik.cg.notificationFcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.seltavik.cg.utils.JsonUrlReader;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;

public class FcmRegistrationIntentService extends JobIntentService {

    private JsonUrlReader urlReader;
    /**
     * Topic prefix that FcmUpdateDbIntentService also reads when it moves subscriptions.
     */
    static public String platform = "and";
    private String deviceType = "NA";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int appVersion;

    /**
     * Returns the installed versionCode. A lookup failure becomes a RuntimeException that is
     * thrown before the try block in onHandleWork, so the job ends without registering.
     */
    private int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        prefs = this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        appVersion = getAppVersionCode(FcmRegistrationIntentService.this);

        try {
            // A blocking call that may return null or empty; in that case nothing is stored or
            // sent.
            String token = instanceID.getToken();

            Log.d("RegIntentService", "fcmtoken received: " + (token != null && !token.equalsIgnoreCase("")));

            if (token != null && !token.equalsIgnoreCase("")) {
                // Each new token resets the topic to "1.0", so a topic moved by
                // FcmUpdateDbIntentService goes back to the base topic on re-registration.
                prefsEditor.putBoolean("fcm_token_generated_new", true).putString("subscribed_topic", "1.0").apply();
                saveRegId(token);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void subscribeToTopics(String deviceToken) throws IOException {

        try {
            String responseFcm = fetchRegistrationResponse(deviceToken).trim();

            if (responseFcm == null) {
                prefsEditor.putString("REG_ID", "");
                prefsEditor.putInt("appVersionForReg", Integer.MIN_VALUE);
                prefsEditor.apply();
                return;
            }

            // Only a reply whose trimmed text equals "success", ignoring case, counts. Any other
            // reply clears the stored registration and skips the subscriptions.
            if (!responseFcm.equalsIgnoreCase("success")) {
                prefsEditor.putString("REG_ID", "")
                        .putInt("appVersionForReg", Integer.MIN_VALUE)
                        .apply();
                return;
            }

            try {
                // With the default "1.0" this subscribes to "702.1.0" and "and.702.1.0".
                String subscribedTopic = "702." + prefs.getString("subscribed_topic", "1.0");

                FirebaseMessaging.getInstance().subscribeToTopic(subscribedTopic);
                FirebaseMessaging.getInstance().subscribeToTopic(platform + "." + subscribedTopic);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (JSONException jsonException) {
            prefsEditor.putString("REG_ID", "");
            prefsEditor.putInt("appVersionForReg", Integer.MIN_VALUE);
            prefsEditor.apply();
            jsonException.printStackTrace();
        }
    }

    private void saveRegId(String deviceToken) {
        Log.i("RegIntentService", "Saving regId on app version " + appVersion);
        // The token is saved before the server confirms it. subscribeToTopics clears it again if
        // registration fails.
        prefsEditor.putString("REG_ID", deviceToken)
                .putInt("appVersionForReg", appVersion).apply();

        try {
            subscribeToTopics(deviceToken);
        } catch (IOException ioException) {
            // Clear the stored registration when the server registration fails
            prefsEditor.putString("REG_ID", "")
                    .putInt("appVersionForReg", Integer.MIN_VALUE).apply();
            ioException.printStackTrace();
        }
    }

    /**
     * Builds the registration URL from the token, device type, stored topic and the URL-encoded
     * short time-zone name, then returns the reader's result as text for the "success" check.
     */
    public String fetchRegistrationResponse(String deviceToken) throws JSONException {
        urlReader = new JsonUrlReader();

        String deviceZone = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);

        String url = "https://registration.example/deviceRegistration?" +
                "appid=702&appname=Denver&platform=android" +
                "&devicetoken="+deviceToken+"&devicetype=" + deviceType + "&server=prod&certiname=YOUR_SERVER_KEY&devicezone="+Uri.encode(deviceZone)+
                "&topic=702." + prefs.getString("subscribed_topic", "1.0");

        return urlReader.getJsonFromUrl(url).toString();
    }
}
