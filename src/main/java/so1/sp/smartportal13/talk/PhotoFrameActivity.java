/*
 * Shows a full-screen image read from the file path in the photoPath extra and lets the user zoom
 * and pan it. onTouchEvent hands every touch to a gesture detector for scrolling and double taps
 * and to a scale detector for pinches, and both act on the ImageViewTouch. The mPaused flag, set
 * while the activity is stopped and during a pinch, makes the gesture listener ignore scroll, tap
 * and double tap.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class PhotoFrameActivity extends Activity implements View.OnClickListener {

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	ImageViewTouch mImageView;
	String mImgPath;
	boolean mPaused = true;
	int mCurIndex = -1;
	/**
	 * Double tap zooms to this scale, while a pinch may go up to one more than it.
	 */
	static final float maxScale = 4.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_frame);

		mGestureDetector = new GestureDetector(this, new GestureListener(),
				null, true);
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		mImageView = (ImageViewTouch) findViewById(R.id.photo);
		View btn_close = findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);
		
		mPaused = false;

		Intent data = getIntent();
		// Without an intent or the photo view the screen closes instead of showing an empty frame.
		if (data != null && mImageView != null) {

			String path = data.getStringExtra("photoPath");

			Bitmap photo = Utils.readBmFromFile(path);
			mImageView.setImageBitmap(photo);

		} else {
			Log.d("SmartPortal", "PhotoFrameActivity, onStart, nothing intent");
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mPaused = false;

	}

	@Override
	protected void onStop() {
		super.onStop();

		mPaused = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mImageView != null) {
			mImageView.clear();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see each event; returning true keeps the rest of the gesture coming to
		// this activity.
		mGestureDetector.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
		return true;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		float mScaleFactor = 1.0f;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPaused = true;
			// Starting from the view's current scale lets a new pinch continue from where the last
			// zoom left off.
			mScaleFactor = mImageView.getScale();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);

			mPaused = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Example: at scale 2 a detector factor of 1.5 gives 3; the result is held between 1
			// and 5 (maxScale + 1), so a product of 6 becomes 5.
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor,
					maxScale + 1.0f));
			mImageView.zoomToPoint(mScaleFactor, detector.getFocusX(),
					detector.getFocusY());
			return true;
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mPaused)
				return false;
			// At scale 1 or below scrolls are consumed without moving the image.
			if (mImageView.getScale() > 1f) {
				// GestureDetector reports distance as previous minus current position, so negating
				// it moves the image along with the finger.
				mImageView.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return !mPaused;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return !mPaused;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return false;
			// Double tap toggles: above 2 it resets to 1, otherwise it zooms to 4 around the
			// tapped point, so a scale of exactly 2 zooms in.
			if (mImageView.getScale() > 2F) {
				mImageView.zoomTo(1F);
			} else {
				mImageView
						.zoomToPoint(maxScale, e.getX(), e.getY());
			}
			return true;
		}
	}
}
