/*
 * Handles two broadcast actions: a wifi-event broadcast clears event_wifi_set to 0 unless its pkg
 * extra names this app, and "delete" resets the badge count to 0 on the icon and in stored
 * settings.
 */
package so1.sp.smartportal13.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.IntroActivity;

public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d("EventReceiver", "onReceive() " + action);

        if ("smartportal13.ACTION_WIFI".equals(action)) {
            if (!context.getPackageName().equals(intent.getStringExtra("pkg"))) {
                AbSetting.putInt(context.getApplicationContext(), "event_wifi_set", 0);
            }
        } else if ("delete".equals(action)) {
            IntroActivity.updateBadgeCount(context, 0);
            AbSetting.putBadgeCount(context, 0);
        }
    }
}
