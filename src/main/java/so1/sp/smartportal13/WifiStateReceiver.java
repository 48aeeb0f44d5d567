/*
 * Reacts to Wi-Fi network state broadcasts by starting EventService with cmd 1 and the access
 * point's BSSID on connect, or with cmd 2 on disconnect. Outside sales test mode, AbSetting values
 * gate the receiver: a feature switch, and a show setting that either suppresses it entirely or
 * suppresses it within 24 hours of a stored time. In test mode, a connect shows a fixed popup
 * instead of starting the service, and disconnects are ignored.
 */
package so1.sp.smartportal13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import so1.sp.smartportal13.event.EventDatabaseHelper;
import so1.sp.smartportal13.event.EventService;

public class WifiStateReceiver extends BroadcastReceiver {

    private static String TAG = WifiStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Seconds since the epoch, the same unit used by event_wifi_last_time and the history
        // record dates.
        long now = System.currentTimeMillis()/1000;

        if (!Constant.isTestForSales) {
            if (AbSetting.getInt(context, "event_wifi_set") == 0) {
                return;
            }

            int showSetting = AbSetting.getInt(context, "event_wifi_show_set");
            if (showSetting == 2) {
                // 초기에 띄우지 않음
                return;
            } else if (showSetting == 1) {
                // 24시간 후에 띄우기
                long lastTime = AbSetting.getLong(context, "event_wifi_last_time");
                // 24 hours is 86400 seconds. For example, a last time of 1000 and now of 87400
                // give 86400, which still returns. Show-setting values other than 1 and 2 fall
                // through.
                if (now - lastTime <= 24 * 60 * 60) {
                    return;
                }
            }
        }

        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only Wi-Fi network changes are handled.
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }

                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // The BSSID identifies the access point, and history records are looked up by
                    // it.
                    String macAddr = wifiInfo.getBSSID();
                    EventDatabaseHelper.History rec = EventDatabaseHelper.getInstance(context).queryHistoryByMacAddr(macAddr);
                    if (Constant.isTestForSales) {
                        String msg = "\"\ufffd\ub4aa\uf9cd\ub34a\ub4c3\ufffd\ub8f7\ufffd\uaf6d \u5a9b\ufffd\ufffd\uad9b\ufffd\uc80f\"\n\u7337\uacd5\uc822\ufffd\uc520\u8e30\u317d\ub4c3 \uf9e1\uba84\ubfec\ufffd\ube2f\u6e72\ufffd\n\n1\ufffd\ubc91 \ufffd\uc07d\u6e72\ufffd 100\uf9cd\ub6af\uc35d (\ufffd\ub012\ufffd\ub4aa\ufffd\ub4c3\ufffd\uc5ef\ufffd\ub572\ufffd\ub58e)";
                        // Non-breaking spaces stop the popup text from wrapping at those spaces.
                        msg = msg.replace(" ", "\u00A0");
                        Utils.showPopupMsgOnLocked(context.getApplicationContext(), -1, "", msg, -1,
                                "https://portal.example/member/mobile_homeorder_step.php", -1);
                    } else if (rec == null || (now - rec.date) > rec.delay) {
                        Intent intentService = new Intent(context, EventService.class);
                        intentService.putExtra("cmd", 1);
                        intentService.putExtra("macAddr", macAddr);

                        // EventService가 포그라운드에서 실행 중이 아닐 때만 startForegroundService 사용
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                ! MainActivity.isRunningInForeground(context, EventService.class)) {
                            context.startForegroundService(intentService);
                        } else {
                            context.startService(intentService);
                        }
                    }
                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    if (Constant.isTestForSales) {
                        return;
                    }
                    Intent intentService = new Intent(context, EventService.class);
                    intentService.putExtra("cmd", 2);
                    // Unlike the connect path, disconnect uses startForegroundService on Android O
                    // and later without checking whether the service is already in the foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intentService);
                    } else {
                        context.startService(intentService);
                    }
                }

                break;
        }
    }
}
