/*
 * Handles incoming Firebase Cloud Messaging data messages, choosing what to do by the payload's
 * "type" field. An "action" message is broadcast again locally as "projects_action", which
 * WiFiDirectService listens for. A "notification" message first broadcasts "projects_update" and
 * then posts a system notification that opens SplashActivity. Any other type, or no type at all,
 * is ignored.
 */
package com.zalvino.dev.avasystem.utils.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.SplashActivity;

public class FCMReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String msgType = remoteMessage.getData().get("type");
        // Comparing from the literal side means a missing "type" key (null) does not throw; it
        // simply matches neither branch.
        if ("action".equals(msgType)) {
            // The payload's "title" is used as the project path and its "message" as the action
            // type; see sendAction.
            sendAction(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"));
        } else if ("notification".equals(msgType)) {
            showNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"), remoteMessage.getData().get("userType"));
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    private void showNotification(String message, String title, String userType) {
        Intent projectsUpdateIntent = new Intent();
        projectsUpdateIntent.setAction("projects_update");
        // This local-only broadcast carries no extras and is sent for every notification message,
        // whatever its content.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(projectsUpdateIntent);

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, which is updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.ic_new_releases_black_32dp)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so each new notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    private void sendAction(String path, String action){
        Intent intent = new Intent();
        intent.putExtra("action_type", action);
        intent.putExtra("project_path", path);
        intent.setAction("projects_action");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
