/*
 * Acts as a routing screen: on Android 8.0 and later it first makes sure the app's notification
 * channels exist and removes two obsolete ones, then reads the launching intent to pick a page
 * URL, opens it in WebPageActivity and finishes itself. The memberyn extra, the Domain extra, the
 * url extra and the stored user id are tried in that order. The recommender and detailUrl fields
 * set in onCreate decide what getURL appends to the base link.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import java.util.List;

public class MainActivity extends Activity {
	private static String TAG = "MainActivity";
	public static String NOTICE_CHANNEL_ID = "notice";
	public static String POINT_CHANNEL_ID = "point";
	public static String PUSH_CHANNEL_ID = "push";
	public static String PUBLIC_CHANNEL_ID = "public";
	public static String SERVICE_CHANNEL_ID = "service";
	public static int SDK_INT = android.os.Build.VERSION.SDK_INT;

	private String id;
	/**
	 * Page suffix from the noticeUrl extra; onCreate sets it to an empty string when absent, so
	 * later URL building can rely on it.
	 */
	private String detailUrl;

	String recommender = "sample_recommender";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Notification channels exist only from API 26, so older devices skip this block and get
		// their sounds per notification instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			if (mNotifyManager != null) {
				// Channels are created only when missing, so existing ones keep the sound and
				// importance they were created with.
				if (mNotifyManager.getNotificationChannel(PUBLIC_CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(PUBLIC_CHANNEL_ID, "공통", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("공통 알림을 관리합니다.");
					channel.setShowBadge(false);
					mNotifyManager.createNotificationChannel(channel);
				}

				// The push channel is removed on each launch where it still exists.
				if (mNotifyManager.getNotificationChannel(PUSH_CHANNEL_ID) != null) {
					mNotifyManager.deleteNotificationChannel(PUSH_CHANNEL_ID);
				}

				AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();

				if (mNotifyManager.getNotificationChannel(NOTICE_CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(NOTICE_CHANNEL_ID, "공지", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("공지 알림을 관리합니다.");
					channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sololo), mAudioAttributes);
					channel.setShowBadge(false);
					mNotifyManager.createNotificationChannel(channel);
				}

				if (mNotifyManager.getNotificationChannel(POINT_CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(POINT_CHANNEL_ID, "포인트", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("포인트 알림을 관리합니다.");
					channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sololo1), mAudioAttributes);
					channel.setShowBadge(true);
					mNotifyManager.createNotificationChannel(channel);
				}

				// remove the old channel that was named after the package
				String packageName = getPackageName();
				if (mNotifyManager.getNotificationChannel(packageName) != null) {
					mNotifyManager.deleteNotificationChannel(packageName);
				}

				if (mNotifyManager.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, "서비스", NotificationManager.IMPORTANCE_HIGH);
					channel.setDescription("서비스 알림을 관리합니다.");
					channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sololo), mAudioAttributes);
					channel.setShowBadge(false);
					mNotifyManager.createNotificationChannel(channel);
				}
			}
		}

		recommender = Utils.getRecommender(this);

        String packageName = getPackageName();
        // Takes the last segment of the package name, "smartportal13" for this package, so the
        // talk prefix is added only when it ends in "sotong".
        String className = packageName.substring(packageName.lastIndexOf('.') + 1);
        if (className.equals("sotong")) {
			recommender = "talk/start_talk.php?recommend=" + recommender;
        }

		Intent intent = getIntent();
		detailUrl = intent.getStringExtra("noticeUrl");
		if("null".equals(detailUrl) || detailUrl == null) detailUrl = "";
		// -1 marks the memberyn extra as absent; any other value takes the member branch, where
		// only 1 counts as registered.
		int memberyn = intent.getIntExtra("memberyn", -1);
		if(memberyn != -1) {
			if(memberyn == 1) {
				String userId = intent.getStringExtra("id");
				// The user id is saved before ClientManager is initialized, and the intent's data
				// URI is passed on to the web page.
				AbSetting.putUserId(getApplicationContext(), userId);
				ClientManager.getInstance().init(getApplicationContext());
				Uri uri = intent.getData();
				web_View_register(userId, uri);
			} else  {
				Intent signupIntent = new Intent(this, WebPageActivity.class);
				String phoneNumber = Constant.phoneNumber;
				// Non-members get the signup page with the stored phone number as the join_hp
				// query value.
				signupIntent.putExtra("url", Link.getURL(phoneNumber, "/page/signup.php?join_hp="+phoneNumber));
				startActivity(signupIntent);
			}
			// Every routing branch finishes this activity after starting WebPageActivity, so it
			// never stays on screen.
			finish();
		}
		else {
			if(intent.getStringExtra("Domain") != null){
				id = intent.getStringExtra("Domain");
				AbSetting.putUserId(getApplicationContext(), id);
				ClientManager.getInstance().init(getApplicationContext());
				web_View(id);
				finish();
			}
			else{
				// An auth url extra is combined with detailUrl only; the recommender is not added
				// on this path.
				if(intent.getStringExtra("url") != null){
					web_View_Auth(intent.getStringExtra("url"));
					finish();
				}
				else {
					id = AbSetting.getUserId(getApplicationContext());
					web_View(id);
					finish();
				}
			}
		}
    }
    /**
     * Appends the recommender after a slash only when detailUrl is empty, otherwise appends
     * detailUrl directly. For example recommender "abc" with empty detailUrl gives base + "/abc",
     * while detailUrl "/x" gives base + "/x"; with both empty the base is returned unchanged.
     */
    String getURL(String link) {
        String url = Link.getURL(link);
        if(!(recommender.isEmpty()) && detailUrl.isEmpty()) {
			url = url + '/' + recommender;
		} else {
			url = url + detailUrl;
		}
        return url;
	}
    public void web_View(String domain){
        //메인페이지로 들어간다.
        Intent intent = new Intent(MainActivity.this, WebPageActivity.class);
        String link = getURL(domain); //접속 url완성
        intent.putExtra("url", link); //그걸 다음 액티비티에넘겨줌 WebPageActivity
        startActivity(intent);
    }


    public void web_View_Auth(String domain){
        //메인페이지로 들어간다.
        Intent intent = new Intent(MainActivity.this, WebPageActivity.class);
        String link = Link.getURL(domain, detailUrl);
        intent.putExtra("url", link); //그걸 다음 액티비티에넘겨줌 WebPageActivity
        startActivity(intent);
    }

	public void web_View_register(String userId, Uri data){
		//메인페이지로 들어간다.
		Intent intent = new Intent(MainActivity.this, WebPageActivity.class);
		String link = getURL(userId); //접속 url완성
		intent.putExtra("url", link); //그걸 다음 액티비티에넘겨줌 WebPageActivity
		if(data != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(data);
		}
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main2, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the home key or key code 1024 but still passes the event on to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_HOME||keyCode == 1024)
			finish();
		return super.onKeyDown(keyCode, event);

	}
	/**
	 * Returns the foreground flag of the first running service whose class name matches, or false
	 * when none matches or the ActivityManager is unavailable. On Android 8.0 and later
	 * getRunningServices reports only the caller's own services.
	 */
	public static boolean isRunningInForeground(Context context, Class<?> serviceClass){
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(manager != null) {
			List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
			for(ActivityManager.RunningServiceInfo rsInfo : runningServices) {
				if(serviceClass.getName().equals(rsInfo.service.getClassName())) {
					Log.d(TAG, serviceClass.getSimpleName() + " is running in the " + (rsInfo.foreground ? "foreground" : "background"));
					return rsInfo.foreground;
				}
			}
		}
		Log.d(TAG, serviceClass.getSimpleName() + " is not running");
		return false;
	}
}
