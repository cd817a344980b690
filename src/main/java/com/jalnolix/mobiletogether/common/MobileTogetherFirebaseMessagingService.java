/*
 * Receives push messages and token refreshes. onMessageReceived gathers the non-null data entries
 * into a map. If both mt_server and mt_workflow are present, it either hands the map to the
 * current working activity on the main thread or posts a system notification whose tap and button
 * intents carry the map as extras. onNewToken passes the new token to the API and marks the
 * current server so the token is sent again. Both callbacks put this service into the shared
 * static application context when it is empty, and clear it afterwards only if it still holds this
 * service.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalnolix.mobiletogether.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MobileTogetherFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MTMessagingService";

    /**
     * Every map entry is copied as a string extra, so the launched activity sees the same mt_ keys
     * the message carried. When no splash-screen intent is available, the method returns and
     * nothing is posted.
     */
    private void showNotification(HashMap<String, String> a_msgMap) {
        Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(this);
        if (intent == null)
            return;
        for(String strKey : a_msgMap.keySet())
            intent.putExtra(strKey, a_msgMap.get(strKey));

        String removeTag = a_msgMap.get("mt_tag");
        // With mt_tag, the id is 0 and the tag string identifies the notification, so a later
        // message with the same mt_tag replaces it. Without it, the current time truncated to int
        // gives each notification its own id. The PendingIntent request code always comes from
        // the current time.
        final int tag;
        final int requestCode = (int)System.currentTimeMillis();
        if (removeTag == null || removeTag.isEmpty())
            tag = requestCode;
        else
            tag = 0;
        // The chosen id travels with the intent alongside the mt_tag extra already copied from the
        // map, so the opened activity gets both halves of the notification's identity.
        intent.putExtra("mt_remove_id", tag);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once. From API 31 on, a mutability flag
        // must be given explicitly, so FLAG_MUTABLE is added there.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flags |= PendingIntent.FLAG_MUTABLE;
        // The request code is unique per notification. FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode , intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MobileTogetherFirebaseMessagingService.this.getString(R.string.push_notification_channel_id))
                .setSmallIcon(MobileTogetherAppBase.GetInstance().GetResourceId_PushNotificationIcon())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        String title = a_msgMap.get("mt_title");
        String body = a_msgMap.get("mt_body");
        if (title != null)
            builder.setContentTitle(title);
        if (body != null)
            builder.setContentText(body);
        // If the color lookup throws, the exception is swallowed and the notification is posted
        // without an accent color.
        try {
            builder.setColor(getResources().getColor(R.color.colorPushNotification));
        } catch (Exception e) { }

        // Up to three buttons are read from mt_btn_text_1..3. The loop stops at the first missing
        // or empty text, so if button 2 has no text, button 3 is ignored even when it has one. A
        // missing id falls back to the button number, e.g. "2".
        for (int i = 1; i <= 3; i++) {
            String key = String.valueOf(i);
            String buttonText = a_msgMap.get("mt_btn_text_" + key);
            String buttonId = a_msgMap.get("mt_btn_id_" + key);
            if (buttonText == null || buttonText.isEmpty())
                break;
            if (buttonId == null || buttonId.isEmpty())
                buttonId = key;

            // Each button works on a clone, so mt_pressed_button_id is set only on that button's
            // intent and the content intent stays unchanged.
            Intent clickIntent = (Intent)intent.clone();
            clickIntent.putExtra("mt_pressed_button_id", buttonId);
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31)
                flags |= PendingIntent.FLAG_MUTABLE;
            // Request codes requestCode+1..requestCode+3 keep each button's PendingIntent apart from
            // the content intent (requestCode) and from each other. Differing extras alone would not.
            PendingIntent clickPendingIntent = PendingIntent.getActivity(this, requestCode + i, clickIntent, flags);

            NotificationCompat.Action.Builder actionBuilder =
                    new NotificationCompat.Action.Builder(0, buttonText, clickPendingIntent);
            builder.addAction(actionBuilder.build());
        }

        String bigTitle = a_msgMap.get("mt_big_title");
        String bigText = a_msgMap.get("mt_big_text");
        String bigSummary = a_msgMap.get("mt_big_summary");
        // The big-text style is applied when any one of the three keys is present. The other two
        // may be passed as null.
        if (bigTitle != null || bigText != null || bigSummary != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(bigTitle);
            bigTextStyle.setSummaryText(bigSummary);
            bigTextStyle.bigText(bigText);
            builder.setStyle(bigTextStyle);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is null when mt_tag is absent, so the notification is then identified by the
        // time-based id alone.
        notificationManager.notify(removeTag, tag, builder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // When no application context is set, this service stands in for it for the rest of the
        // callback and installs the uncaught-exception handler. The matching reset at the end
        // clears it only if it still refers to this service.
        if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
            MobileTogetherActivityBase.s_m_oApplicationContext = this;
            MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
        }
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Null values are skipped and never reach the map. mt_show_always only needs to be
        // present: any value, even "false", forces the notification path.
        boolean showAlways = false;
        boolean canView = false;
        String aSearchServer = null;
        String aSearchWorkflow = null;
        final HashMap<String, String> extras = new HashMap<>();
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            for (String key : remoteMessage.getData().keySet()) {
                String value = remoteMessage.getData().get(key);
                if (value == null)
                    continue;
                if (key.equals("mt_server"))
                    aSearchServer = value;
                if (key.equals("mt_workflow"))
                    aSearchWorkflow = value;
                if (key.equals("mt_show_always"))
                    showAlways = true;

                extras.put(key, value);
            }
        }

        // A message lacking either mt_server or mt_workflow is neither delivered to an activity
        // nor shown as a notification.
        if (aSearchServer != null && aSearchWorkflow != null) {
            final MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getCurrentActivity();
            // Direct delivery needs a current activity that is not paused and no mt_show_always.
            // The server named by the activity must exist in the settings, and its id must equal
            // mt_server, or mt_server must be empty. The active design path must equal mt_workflow
            // exactly. For example, mt_server "" with a matching workflow counts for whichever
            // known server is active.
            if (activity != null && !showAlways && !activity.activityWasPaused) {
                String aServer = activity.getActiveSolutionServer();
                String aWorkflow = activity.getActiveSolutionDesignPath();
                AppSettings.ServerEntry server = AppSettings.getInstance().findServerByName(aServer);
                if (server != null && (server.getServerId().equals(aSearchServer) || aSearchServer.isEmpty()) && aWorkflow != null && aWorkflow.equals(aSearchWorkflow))
                    canView = true;
            }

            // The running workflow handles the message itself, otherwise a notification is shown
            if (canView)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable is posted to the main looper, so applyOptions runs on the
                        // UI thread. The map is final so the Runnable can capture it.
                        activity.applyOptions(extras);
                    }
                });
            else
                showNotification(extras);
        }

        if (MobileTogetherActivityBase.s_m_oApplicationContext == this)
            MobileTogetherActivityBase.s_m_oApplicationContext = null;
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is handed to the API before the customization check, so even non-customized
        // apps record it.
        MobileTogetherActivityBase.GetApiWithoutWorkflow().SetPushNotificationToken(s);
        if (MobileTogetherAppBase.GetInstance() == null || !MobileTogetherAppBase.GetInstance().IsAppCustomized())
            return;

        if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
            MobileTogetherActivityBase.s_m_oApplicationContext = this;
            MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
        }

        AppSettings.ServerEntry server = AppSettings.getInstance().getCurrentServer();
        // The server flag stays set even when no working activity exists. When one exists, it is
        // asked right away to send the token if needed.
        if (server != null)
            server.mustSendPushToken = true;

        MobileTogetherWorkingActivity wa = MobileTogetherWorkingActivity.getCurrentActivity();
        if (wa != null)
            wa.sendPushNotificationTokenIfNeeded();

        if (MobileTogetherActivityBase.s_m_oApplicationContext == this)
            MobileTogetherActivityBase.s_m_oApplicationContext = null;
    }
}
