package so1.sp.smartportal13;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Pauses the widget's slideshow while the screen is off, and resumes it when the screen comes on.
 * SpWidget starts it once the slideshow runs and stops it when the widget is disabled.
 */
public class ScreenOnService extends Service {

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				SpWidget.stopAlarm();
			} else if (SpWidget.changeImgIntent != null) {
				// The last armed slide change carries the slideshow's place; sending it goes on
				// from there and arms the next one.
				try {
					SpWidget.changeImgIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
