/*
 * Plays the video file whose path comes in the "path" intent extra. Playback starts full-screen in
 * a VideoView with standard MediaController controls as soon as the activity is created.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import so1.sp.smartportal13.R;

public class VideoPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplay);
		String filePath;
		Intent intent = getIntent();
		filePath = intent.getStringExtra("path");
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		MediaController mc = new MediaController(this);
		videoView.setMediaController(mc);				
		
		videoView.setVideoPath(filePath);
		videoView.requestFocus();		
		videoView.start();
	}
}
