/*
 * Loads a bitmap from a file path on a background thread, either full size or as a thumbnail, and
 * sets it on the ImageView on the UI thread before notifying an optional listener. setThumbnail
 * and the listener must be set before execute. The arguments passed to execute are ignored,
 * because the path comes from the constructor.
 */
package com.quariren.lib;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

	String mImgPath = null;
	ImageView mView;
	OnLoaderTaskPostListener onListener;

	public interface OnLoaderTaskPostListener {

		public void onPostExecute(ImageView iv, Bitmap bm);
	}

	boolean isThumbnail = false;
	int thumbWidth = 0;
	int thumbHeight = 0;

	public void setThumbnail(int width, int height) {
		this.isThumbnail = true;
		this.thumbWidth = width;
		this.thumbHeight = height;
	}

	public void setLoaderTaskPostListener(OnLoaderTaskPostListener listener) {
		this.onListener = listener;
	}

	public ImageLoaderTask(String imgPath, ImageView view) {
		this.mImgPath = imgPath;
		this.mView = view;
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		File f = new File(mImgPath);
		// A missing file or a directory yields null, so the view keeps its current image while the
		// listener still receives null.
		if (!f.exists() || f.isDirectory()) {
			return null;
		}

		Bitmap bm = null;
		if (isThumbnail) {
			bm = Utils.getThumbnail(mImgPath, thumbWidth, thumbHeight);
		} else {
			bm = Utils.readBmFromFile(mImgPath);
		}

		// A task cancelled during decoding discards the bitmap. AsyncTask then calls onCancelled
		// instead of onPostExecute, so the listener is not notified.
		if (this.isCancelled()) {
			return null;
		}

		return bm;
	}

	@Override
	protected void onPostExecute(Bitmap bm) {

		if (bm != null) {
			mView.setImageBitmap(bm);
		}

		if (onListener != null)
			onListener.onPostExecute(mView, bm);
	}
}
