/*
 * Turns Firebase data messages into notifications or client commands. When isNoti is "1", every
 * data entry is copied into an IntroActivity intent that the notification opens. Point messages
 * raise a stored badge count, and the channel, sound and notification id depend on the message
 * type and Android version. Other messages go to ClientManager. A refreshed token is saved under
 * REG_ID and reported to the server only when a phone number is stored.
 */
package so1.sp.smartportal13;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import so1.sp.smartportal13.event.EventReceiver;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingS...";

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived()");

        Map<String, String> map = remoteMessage.getData();
        String isNoti = map.get("isNoti");
        if ("1".equals(isNoti)) {
            Context context = getApplicationContext();
            // Point messages and every message before Android 8.0 reuse id 1, so each replaces the
            // previous one; notice messages on 8.0 and later add the url's wr_id, e.g. wr_id=42
            // gives id 43, so each post keeps its own notification.
            int id = 1;
            Intent intent = new Intent(context, IntroActivity.class);
            for(Map.Entry<String, String> entry : map.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            boolean point = "point".equals(map.get("gubun"));
            int badge_count = 0;
            if(point) {
                // The badge count is persisted so that each point message adds one to a running
                // total.
                badge_count = 1 + AbSetting.getBadgeCount(context);
                AbSetting.putBadgeCount(context, badge_count);
            }
            // FLAG_ONE_SHOT lets the tap intent be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(map.get("title")) // title for notification
                    .setContentText(map.get("body"))// message for notification
                    .setSmallIcon(R.mipmap.ic_stat_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentIntent(pendingIntent);
            // Point notifications are not auto-cancelled, so they stay after being tapped.
            if(!point) mBuilder.setAutoCancel(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId;
                if(point) {
                    channelId = MainActivity.POINT_CHANNEL_ID;
                    mBuilder.setNumber(badge_count);
                } else {
                    channelId = MainActivity.NOTICE_CHANNEL_ID;
                    String wr_id = Uri.parse(map.get("url")).getQueryParameter("wr_id");
                    // parseInt requires a numeric wr_id; a missing wr_id leaves the id at 1.
                    id += (wr_id==null)?0:Integer.parseInt(wr_id);
                }
                mBuilder.setChannelId(channelId);
            } else {
                Uri soundUri;
                if(point)
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sololo1);
                else
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sololo);
                mBuilder.setSound(soundUri);
                Intent deleteIntent = new Intent(context, EventReceiver.class);
                deleteIntent.setAction("delete");
                mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, deleteIntent.hashCode(), deleteIntent, 0));
                if(point) {
                    IntroActivity.updateBadgeCount(context, badge_count);
                }
            }
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotifyManager != null) {
                mNotifyManager.notify(id, mBuilder.build());
            }
        } else {
            ClientManager.getInstance().handle(this, map);
        }
    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken()");
        sendRegistrationToServer(token);
    }
    void sendRegistrationToServer(String token) {
        Context context = getApplicationContext();
        AbSetting.putString(context, "REG_ID", token);
        String phoneNumber = AbSetting.getPhoneNumber(context);
        if(!phoneNumber.isEmpty()) {
            ClientManager.getInstance().init(context);
            ClientManager.getInstance().submitReqAuth(phoneNumber, token);
        }
    }

}
