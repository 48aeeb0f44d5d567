package so1.sp.smartportal13;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.json.JSONObject;

import so1.sp.smartportal13.event.GpsService;

/**
 * @brief 시작 화면
 *
 * The launcher. It turns this app's Wi-Fi and GPS events on, then opens the member's page through
 * MainActivity: the signup page when no phone number is stored, otherwise what the auth reply
 * says. A notice push's "url" extra becomes MainActivity's "noticeUrl".
 */
public class IntroActivity extends Activity {
	private static final String TAG = "IntroActivity";
	public static final String ACTION_AUTH = "so1.sp.smartportal13.action.AUTH";

	public static CookieManager cookieManager;

	private BroadcastReceiver authReceiver;

	public static void updateBadgeCount(Context context, int count) {
		Utils.updateIconBadge(context, count);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();

		// Events run in one installed copy of the app at a time: the others turn theirs off.
		AbSetting.putInt(this, "event_wifi_set", 1);
		Intent wifi = new Intent("smartportal13.ACTION_WIFI");
		wifi.putExtra("pkg", getPackageName());
		sendBroadcast(wifi);
		startService(new Intent(this, GpsService.class));

		String phoneNumber = AbSetting.getPhoneNumber(this);
		Constant.phoneNumber = phoneNumber;
		if (phoneNumber.isEmpty()) {
			startMain(0, null);
			return;
		}

		authReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onAuth(intent.getStringExtra("res"));
			}
		};
		registerReceiver(authReceiver, new IntentFilter(ACTION_AUTH));
		ClientManager.getInstance().init(getApplicationContext());
		ClientManager.getInstance().submitReqAuth(phoneNumber, AbSetting.getString(this, "REG_ID"));
	}

	@Override
	protected void onDestroy() {
		if (authReceiver != null)
			unregisterReceiver(authReceiver);
		super.onDestroy();
	}

	void onAuth(String res) {
		Log.d(TAG, "onAuth() " + res);
		try {
			JSONObject jo = new JSONObject(res);
			if (jo.getInt("err") == Client.ERR_SUCCESS) {
				if (jo.getInt("memberyn") == 1) {
					AbSetting.putUserName(this, jo.getString("username"));
					AbSetting.putString(this, "encrypt_userid", jo.getString("encrypt_userid"));
					startMain(1, jo.getString("id"));
				} else {
					startMain(0, null);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A reply that can't be used opens the page of the user id stored before.
		startMain(-1, null);
	}

	/**
	 * memberyn 1 opens the member's page, 0 the signup page, and -1 the page of the stored user id.
	 */
	void startMain(int memberyn, String id) {
		Intent intent = new Intent(this, MainActivity.class);
		if (memberyn != -1)
			intent.putExtra("memberyn", memberyn);
		if (id != null)
			intent.putExtra("id", id);
		intent.putExtra("noticeUrl", getIntent().getStringExtra("url"));
		startActivity(intent);
		finish();
	}
}
