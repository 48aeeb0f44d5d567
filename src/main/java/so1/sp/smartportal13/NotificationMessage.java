/*
 * Activity without a layout that only logs the message, title and tag extras of its intent.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationMessage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("SmartPortal", "NotificationMessage onCreate()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extras are read in onResume rather than onCreate, so they are logged again each time
		// the activity returns to the foreground.
		Intent i = getIntent();
		String message = i.getStringExtra("message");
		String title = i.getStringExtra("title");
		String tag = i.getStringExtra("tag");

		Log.d("SmartPortal", "NotificationMessage, message="+message);
		Log.d("SmartPortal", "NotificationMessage, title="+title);
		Log.d("SmartPortal", "NotificationMessage, tag="+tag);
		Log.e("smartportal", "NotificationMessage Resume");
	}
}
