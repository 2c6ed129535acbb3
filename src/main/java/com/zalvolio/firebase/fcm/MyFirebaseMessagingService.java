/*
 * Receives Firebase Cloud Messaging callbacks and forwards new tokens and data messages to the AIR
 * side when its context exists, otherwise keeps them in shared preferences for the command handler
 * to deliver later. Both paths share one preferences store, opened on first need. Incoming
 * messages are traced in detail, but only their data map is forwarded or stored, as a JSON object.
 * Helpers build a notification whose tap opens a view intent carrying a payload in its URI.
 */
package com.zalvolio.firebase.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import syvaVik.ExConsts;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Opened on first need in either callback; it names the store that the command handler reads
     * and clears.
     */
    private SharedPreferences _prefs;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // With a live AIR context the token is dispatched directly and nothing is stored;
        // otherwise the token and a refreshed flag are written so checkIfTokenRefreshed can
        // deliver it on a later call.
        if (MyExtension.AS3_CONTEXT != null) {
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, token);
        } else {

            if (_prefs == null) {
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, MODE_PRIVATE);
            }

            // Only the latest token is kept: a later refresh overwrites KEY_TOKEN, so several
            // refreshes before AIR starts yield a single dispatched token.
            _prefs.edit().putString(ExConsts.KEY_TOKEN, token).apply();
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, true).apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // These traces log the full message, including notification fields when present; they do
        // not change what is forwarded.
        toTrace("remoteMessage.toString() = " + remoteMessage.toString());
        toTrace("remoteMessage.getFrom() = " + remoteMessage.getFrom());
        toTrace("remoteMessage.getTo() = " + remoteMessage.getTo());
        toTrace("remoteMessage.getData() = " + remoteMessage.getData());
        toTrace("remoteMessage.getPriority() = " + remoteMessage.getPriority());
        toTrace("remoteMessage.getOriginalPriority() = " + remoteMessage.getOriginalPriority());
        if (remoteMessage.getNotification() != null) {
            toTrace("remoteMessage.getNotification().getBody() = " + remoteMessage.getNotification().getBody());
            toTrace("remoteMessage.getNotification().getClickAction() = " + remoteMessage.getNotification().getClickAction());
            toTrace("remoteMessage.getNotification().getTitle() = " + remoteMessage.getNotification().getTitle());
            toTrace("remoteMessage.getNotification().getSound() = " + remoteMessage.getNotification().getSound());
        }


        if (MyExtension.AS3_CONTEXT != null) {
            toTrace("MyExtension.AS3_CONTEXT != null so we can dispatch to AIR");
            // Only getData() is forwarded, converted to a JSON object string such as {"k":"v"};
            // notification title and body are logged but not sent.
            MyExtension.toDispatch(ExConsts.ON_MESSAGE, new JSONObject(remoteMessage.getData()).toString());

        } else {
            // no AIR context: store the data so it can be dispatched later
            toTrace("MyExtension.AS3_CONTEXT == null so we cannot dispatch to AIR");

            if (_prefs == null) {
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, MODE_PRIVATE);
            }

            // Appends to the stored JSON array so messages queue in arrival order until the
            // command handler reads and resets it; e.g. "[]" becomes [{"k":"v"}], then
            // [{"k":"v"},{"a":"b"}]. If the stored text fails to parse, the exception is traced
            // and this message is not saved.
            String currData = _prefs.getString(ExConsts.KEY_DATA_MSG, "[]");
            try {
                JSONArray json = new JSONArray(currData);
                json.put(new JSONObject(remoteMessage.getData()));
                toTrace("save data for future AIR launch: " + json.toString());
                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, json.toString()).apply();
            } catch (Exception e) {
                toTrace(e.getMessage());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        //called on the sending device, after successfully sending a message to the server.
    }

    @Override
    public void onSendError(String s, Exception e) {
        // called on the sending device when there was an error sending a message
        super.onSendError(s, e);
    }

    /**
     * Posts a notification with the app's icon, the default notification sound and auto-cancel on
     * tap, whose content intent carries the payload. It always uses notification id 0, so each
     * post replaces the previous one.
     */
    private void sendNotification(String messageBody, String messageTitle, String payload) {
        toTrace("sendNotification started...");
        PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // The package info supplies the small icon, taken from the application's own icon.
        PackageInfo ai = null;
        try {
            PackageManager pm = this.getApplicationContext().getPackageManager();
            ai = pm.getPackageInfo(getPackageName(), 0);
            toTrace("ai.packageName = " + ai.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            toTrace("e.getLocalizedMessage() = " + e.getLocalizedMessage());
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(ai.applicationInfo.icon)/*your application icon as small icon*/
                .setContentTitle(messageTitle)/*title*/
                .setContentText(messageBody)/*body*/
                .setAutoCancel(true)/*if set to true, then notification will disappear after click*/
                .setSound(defaultSoundUri)/*sets the default device notification sound to your notification*/
                .setContentIntent(buildPendingIntent(this, getPackageName(), payload));
        /*the landing page of the app when the notification is clicked*/

        toTrace("NotificationCompat.Builder");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
    }

    private PendingIntent buildPendingIntent(Context context, String scheme, String jsonResult) {
        toTrace("buildPendingIntent 01");
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme);
        uriBuilder.authority(jsonResult);
        Uri newUri = uriBuilder.build();

        toTrace("buildPendingIntent $scheme = " + scheme);
        toTrace("buildPendingIntent $jsonResult = " + jsonResult);

        Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        toTrace("buildPendingIntent 02");
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Falls back to the Android log, tagged with the extension name and joined with "|||",
     * whenever the shared tracing helper throws an Error.
     */
    private void toTrace(String msg){
        try{
            com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
        }catch (Error e){
            Log.d(ExConsts.ANE_NAME, getClass().getSimpleName() + "|||" + msg);
        }
    }
}
