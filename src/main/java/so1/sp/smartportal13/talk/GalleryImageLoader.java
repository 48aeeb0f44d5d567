/*
 * Decodes image files on one background thread and returns each result through a Handler. Any
 * loadImage overload starts the worker if needed, then queues an Item under the mQueue lock and
 * wakes the worker. The worker takes items first in, first out, and decodes each as a 200 by 200
 * thumbnail or through Utils.readBmFromFile, depending on isThumbnail. It then posts the item, now
 * holding its bitmap, as a MSG_IMAGE_LOADED message. stop ends the worker.
 */
package so1.sp.smartportal13.talk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;

import so1.sp.smartportal13.Utils;

public class GalleryImageLoader {

	Handler mHandler = null;

	boolean mCancel = false;
	ArrayList<Item> mQueue = new ArrayList<Item>();

	Thread mWorker;
	public final static int MSG_IMAGE_LOADED = 10;
	boolean isThumbnail = false;

	public GalleryImageLoader(Handler handler, boolean isThumbnail) {
		this.mHandler = handler;
		this.isThumbnail = isThumbnail;
	}

	public void loadImage(String path, int pos, int idx) {
		if (mWorker == null)
			start();

		synchronized (mQueue) {
			mQueue.add(new Item(path, pos, idx));
			mQueue.notifyAll();
		}
	}

	public void loadImage(ImageView iv, String path, int pos, int idx) {
		if (mWorker == null)
			start();

		synchronized (mQueue) {
			mQueue.add(new Item(iv, path, pos, idx));
			mQueue.notifyAll();
		}
	}

	public void loadImage(Item item) {
		if (mWorker == null)
			start();

		synchronized (mQueue) {
			mQueue.add(item);
			mQueue.notifyAll();
		}
	}

	void start() {
		if (mWorker != null)
			return;

		mCancel = false;
		mWorker = new Thread(new WorkerThread());
		mWorker.setName("image-loader");
		mWorker.start();
	}



	public void stop() {
		synchronized (mQueue) {
			// The flag is set while holding the lock and followed by notifyAll, so a worker
			// blocked in wait wakes, sees it and returns; items still queued are left unprocessed.
			mCancel = true;
			mQueue.notifyAll();
		}

		if (mWorker == null)
			return;

		try {
			mWorker.join();
			mWorker = null;

		} catch (InterruptedException e) {
		}
	}

	class WorkerThread implements Runnable {

		@Override
		public void run() {
			for (;;) {
				Item item = null;
				synchronized (mQueue) {
					if (mCancel)
						return;

					if (mQueue.isEmpty()) {
						try {
							mQueue.wait();
						} catch (InterruptedException e) {
						}
						// Loops back to recheck the cancel flag and the queue, because a wake-up
						// can come from stop as well as from a new item.
						continue;
					}

					item = mQueue.remove(0);
				}
				Bitmap bitmap;



				if (isThumbnail) {
					bitmap = Utils.getThumbnail(item.mPath, 200, 200);
				} else {
					bitmap = Utils.readBmFromFile(item.mPath, 2, true);

				}


				// With no handler, the decoded bitmap is dropped.
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = MSG_IMAGE_LOADED;
					item.mBitmap = bitmap;
					msg.obj = item;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	public static class Item {

		String mPath;
		int mPos;
		int mIdx;
		Bitmap mBitmap;

		ImageView mView;

		Item(String path, int pos, int idx) {
			mPath = path;
			mPos = pos;
			mIdx = idx;
		}

		Item(ImageView iv, String path, int pos, int idx) {
			mPath = path;
			mPos = pos;
			mIdx = idx;
			mView = iv;
		}
	}


}
