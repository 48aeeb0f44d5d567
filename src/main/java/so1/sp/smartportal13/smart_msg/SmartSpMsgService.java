/*
 * Runs as a started service that, on a CMD_START intent, sends an auth request through Client
 * built from the "phoneNumber" and "phone" extras. Client reports back through onSubmit. When the
 * JSON response has smart_use equal to 1, confirm opens PopupActivity for the "phone" value:
 * through a full-screen notification on Android Q and later, or by starting the activity directly
 * on older versions. onSubmit stops the service after every response, whether it succeeded or
 * failed. On Android O and later, onCreate puts the service in the foreground before any request
 * is made.
 */
package so1.sp.smartportal13.smart_msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.MainActivity;
import so1.sp.smartportal13.PopupActivity;
import so1.sp.smartportal13.R;

public class SmartSpMsgService extends Service implements Client.OnSubmitListener {
    public static final String TAG = "SmartSpMsgService";

    /**
     * Value expected in the "cmd" extra. Any other value, including a missing extra (read as 0),
     * makes onStartCommand stop the service without submitting.
     */
    public static final int CMD_START = 1;

    Client client;
    String number = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");

        number = intent.getStringExtra("phone");

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate()");

        // On Android O and later the service is promoted to the foreground with a bare
        // notification on the service channel. Its id 1 differs from the id 0 that confirm uses,
        // so the popup notification does not replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, MainActivity.SERVICE_CHANNEL_ID).build();
            startForeground(1, notification);
        }

        // One Client per service instance, with this service as listener, so every result comes
        // back to onSubmit below.
        client = new Client(this);
        client.setOnSubmitListener(this);
    }

    public void onSubmit(Client.Req req, Client.Res res) {
        Log.d(TAG, "onSubmit() " + res.getClass().getName());

        // err 0 means success. Any other code is only logged before the service stops.
        if (res.err == 0)
        {
            // Only auth requests are acted on. The cast of res to ResAuth relies on Client pairing
            // each ReqAuth with a ResAuth.
            if (req instanceof Client.ReqAuth)
            {
                Client.ReqAuth authReq = (Client.ReqAuth) req;
                Client.ResAuth authRes = (Client.ResAuth) res;
                try
                {
                    // resEntity must be a JSON object containing an int "smart_use". Otherwise a
                    // JSONException is logged and no popup appears.
                    JSONObject jRes = new JSONObject(authRes.resEntity);
                    int smart_use = jRes.getInt("smart_use");
                    Log.d(TAG, "smart_use: " + smart_use);

                    // Only exactly 1 shows the popup. obj holds the "phone" extra taken in
                    // onStartCommand.
                    if (smart_use == 1)
                        confirm(authReq.obj);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, ""+e);
                }
                catch (Exception e)
                {
                    Log.e(TAG, ""+e);
                }
            }
        }
        else
        {
            Log.d(TAG, "Error " + res.err);
        }

        // Runs for every response. stopSelf() without a start id stops the service even if a newer
        // start command is still waiting for its own response.
        stopSelf();
    }

    void confirm(String phone) {
        Log.d(TAG, "confirm()");

        // Sets a static flag on PopupActivity that is shared across the whole process, before the
        // activity is launched.
        PopupActivity.isPopupListDlg = true;
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("popupMsgDlg", 1);
        intent.putExtra("phone", phone);
        // NEW_TASK is required when starting an activity from a Service context rather than from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android Q restricts starting activities from the background, so the popup is delivered
        // as a high-priority, call-category notification carrying a full-screen intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later call
            // overwrites its extras with the newest phone.
            PendingIntent fullScreenIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification popupNotification =
                    new NotificationCompat.Builder(this, MainActivity.SERVICE_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_stat_notify)
                            .setContentTitle("\ud1b5\ud654 \ud6c4 \ubb38\uc790 \uc804\uc1a1")
                            .setContentText("\ud1b5\ud654 \ud6c4 \ubb38\uc790\ub97c \uc804\uc1a1\ud558\ub824\uba74 \uc774\uacf3\uc744 \ub204\ub974\uc2ed\uc2dc\uc624.")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setAutoCancel(true)
                            .setFullScreenIntent(fullScreenIntent, true)
                            .build();

            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Fixed id 0, so each new popup notification replaces the previous one.
                notificationManager.notify(0, popupNotification);
            }
        } else {
            startActivity(intent);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // A null intent arrives when the system restarts a sticky service. No request is submitted
        // in that case.
        if (intent == null || intent.getExtras() == null)
            return super.onStartCommand(intent, flags, startId);

        int cmd = intent.getIntExtra("cmd", 0);
        if (cmd == CMD_START)
        {
            Client.ReqAuth req = new Client.ReqAuth();
            req.hp = intent.getStringExtra("phoneNumber");
            req.obj = intent.getStringExtra("phone");
            client.startSubmit(req);
        }
        else
            stopSelf();

        return START_STICKY;
    }
}
