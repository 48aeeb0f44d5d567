/*
 * Runs in the foreground and, on a connect command, asks the server through Client whether an
 * event applies to an address. On a positive answer it replaces that address's history row with
 * the current time and the returned delay, records the time, and shows a popup over the lock
 * screen. GpsService starts it with a cmd extra: CMD_CONNECTED is acted on once until
 * CMD_DISCONNECTED clears the flag and stops the service. Client reports back in onSubmit, which
 * adds the coordinates saved from the connect intent to the GPS popup URL.
 */
package so1.sp.smartportal13.event;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.MainActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class EventService extends Service implements Client.OnSubmitListener {

    private static String TAG = "EventService";

    /**
     * Created in onCreate with this service as listener, so results arrive in onSubmit.
     */
    Client client;

    public static final int CMD_CONNECTED = 1;
    public static final int CMD_DISCONNECTED = 2;
    /**
     * Makes repeated connect commands send only one request until a disconnect arrives.
     */
    boolean wasConnected = false;
    /**
     * Set only when the connect intent's address is GpsService.GPS, and read when building the GPS
     * popup URL.
     */
    double lat, lon;

    @Override
    public void onCreate() {

        super.onCreate();
        // From API 26, a service started with startForegroundService must call startForeground
        // soon after, so a notification on the service channel is posted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(
                    1,
                    new Notification.Builder(this, MainActivity.SERVICE_CHANNEL_ID).build());
        }

        client = new Client(this);
        client.setOnSubmitListener(this);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        // A nonzero error is only logged; no history is written and no popup is shown.
        if (res.err != 0) {
            Log.e(TAG, "onSubmit() " + res.err);
        } else if (req instanceof Client.ReqCheckWifiEvent) {
            Client.ReqCheckWifiEvent checkReq = (Client.ReqCheckWifiEvent) req;
            Client.ResCheckWifiEvent checkRes = (Client.ResCheckWifiEvent) res;

            // A null or empty URL means no event applies, so nothing is stored or shown.
            if (checkRes.url != null && !checkRes.url.isEmpty()) {
                // Stored in seconds, matching the values GpsService compares with history.date
                // and history.delay. The row replaces the address's earlier one.
                long time = System.currentTimeMillis() / 1000;
                EventDatabaseHelper.getInstance(this).deleteHistoryByMacAddr(checkReq.macAddr);
                EventDatabaseHelper.getInstance(this).insertHistory(checkReq.macAddr, time, checkRes.delay);
                AbSetting.putLong(this, "event_wifi_last_time", time);

                // The event name fills the format string, and spaces become non-breaking spaces.
                String msg = String.format(getString(R.string.event_wifi_msg), checkRes.name).replace(" ","\u00a0");
                if (checkRes.msg != null && !checkRes.msg.isEmpty()) {msg += "\n\n" + checkRes.msg;}
                // For GPS the coordinates become query parameters, e.g. lat 37.5 and lon 126.9
                // give url?lat=37.5&lon=126.9.
                if (checkReq.macAddr.equals(GpsService.GPS)) {
                    Utils.showPopupMsgOnLocked(this, msg, checkRes.url + "?lat=" + lat + "&lon=" + lon);
                } else {
                    Utils.showPopupMsgOnLocked(this, -1, "", msg, -1, checkRes.url, -1);
                }
            }
        }
    }

    void reqCheck(String macAddr) {
        Log.d(TAG, "reqCheck(" + macAddr + ")");
        // A null or empty address sends no request.
        if (macAddr != null && !macAddr.isEmpty()) {
            Client.ReqCheckWifiEvent req = new Client.ReqCheckWifiEvent();
            req.macAddr = macAddr;
            client.startSubmit(req);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // A missing cmd reads as 0, which matches no case, so such intents do nothing.
            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case CMD_CONNECTED:
                    if (!wasConnected) {
                        wasConnected = true;

                        String macAddr = intent.getStringExtra("macAddr");
                        // Only the GPS sender supplies coordinates; they default to 0 when the
                        // extras are absent.
                        if (GpsService.GPS.equals(macAddr)) {
                            lat = intent.getDoubleExtra("lat", 0);
                            lon = intent.getDoubleExtra("lon", 0);
                        }
                        reqCheck(macAddr);
                    }

                    break;

                case CMD_DISCONNECTED:
                    if (wasConnected) {
                        wasConnected = false;
                    }
                    // A disconnect without a prior connect stops the service too, as it was
                    // started just for that command.
                    stopSelf();

                    break;
            }
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }
}
