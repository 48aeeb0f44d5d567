package so1.sp.smartportal13.talk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes a whole GIF into its frames up front; Glide's decoder does the decoding. Bad input
 * leaves no frames, and a frame asked for after the frames were cleared is null.
 */
class GifDecoder {

	static class GifFrame {
		final Bitmap image;
		final int delay;

		GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	final Vector<GifFrame> frames = new Vector<GifFrame>();

	/**
	 * Reads and closes the stream, and returns Glide's status code.
	 */
	int read(InputStream is) {
		StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
		int status;
		try {
			status = decoder.read(is, 0);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (status != StandardGifDecoder.STATUS_OK)
			return status;
		int count = decoder.getFrameCount();
		for (int i = 0; i < count; i++) {
			decoder.advance();
			Bitmap bm = decoder.getNextFrame();
			if (bm == null)
				break;
			frames.add(new GifFrame(bm, decoder.getDelay(i)));
		}
		return status;
	}

	int getFrameCount() {
		return frames.size();
	}

	Bitmap getFrame(int n) {
		synchronized (frames) {
			return n < frames.size() ? frames.get(n).image : null;
		}
	}

	/**
	 * The delay of a frame in milliseconds.
	 */
	int getDelay(int n) {
		synchronized (frames) {
			return n < frames.size() ? frames.get(n).delay : 0;
		}
	}

	/**
	 * Every frame gets bitmaps of its own, so the decoded frames stay intact.
	 */
	private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	}
}
