/*
 * Watches phone state broadcasts and, when a call ends, starts SmartSpMsgService with command 1,
 * the other party's number and the user's stored phone number, provided a phone number is stored.
 */
package so1.sp.smartportal13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import so1.sp.smartportal13.smart_msg.SmartSpMsgService;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static String TAG = "PhoneStateReceiver";
    /**
     * Kept static because a new receiver instance handles each broadcast; it starts as null, so
     * the first IDLE seen after the process starts never counts as a call ending.
     */
    private static String prevState;

    @Override
    public void onReceive(Context context, Intent intent) {

        // This is a listener that will be called when receive broadcast intent.

        String stateStr = intent.getAction();
        Log.d(TAG, "onReceive() " + stateStr);

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(stateStr)) {
        	
        	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        	String incomingNumber =
                    intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            Log.d(TAG, prevState + " " + state + " " + incomingNumber);

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // 통화가 끝났을 때의 처리
                if (prevState != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(prevState)) {
                    String phoneNumber = AbSetting.getPhoneNumber(context);
                    if (!phoneNumber.isEmpty()) {
                        Intent i = new Intent(context, SmartSpMsgService.class);
                        i.putExtra("cmd", 1);
                        i.putExtra("phone", incomingNumber);
                        i.putExtra("phoneNumber", phoneNumber);
                        // On Android 8.0 and later a background start must use
                        // startForegroundService unless the service already runs in the
                        // foreground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !MainActivity.isRunningInForeground(context, SmartSpMsgService.class)) {
                            context.startForegroundService(i);
                        } else {
                            context.startService(i);
                        }
                    }
                }
            }
            prevState = state;
        }
    }
}
