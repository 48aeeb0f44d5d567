/*
 * Shows the image files of one conversation folder as swipeable pages, with a menu to save, share,
 * delete or describe the current image. updateView lists the folder chosen by the threadId and
 * clientThreadId extras, and onCreate opens the pager on the file named by the fileName extra. The
 * pager adapter caches decoded bitmaps by page position in loadedImgs, while lastPos records their
 * loading order. onClick acts on the page currently shown.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quariren.lib.ImageLoaderTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class ImageSliderActivity extends Activity implements View.OnClickListener {
	static final String TAG = "ImageSliderActivity";

	ImageSliderAdapter viewPagerAdapter;
    ViewPager viewPager;

	ArrayList<File> files = new ArrayList<File>();
	/**
	 * Both ids default to -1 when the intent lacks them, and together they select the folder read
	 * by updateView.
	 */
	long threadId;
	long clientThreadId;

	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	SparseArray<Bitmap> loadedImgs = new SparseArray<Bitmap>();

	ImageButton btnClose;
		LinearLayout menu;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
			setContentView(R.layout.activity_image_slider);

			threadId = getIntent().getLongExtra("threadId", -1);
			clientThreadId = getIntent().getLongExtra("clientThreadId", -1);
			// This must run before the pager is built, since the fileName search and getCount both
			// read files.
			updateView();

			// Stays at 0, the first page, when no fileName extra is given or no listed file
			// matches it.
			int extraPos = 0;

			String extraFileName = getIntent().getStringExtra("fileName");
			if (extraFileName != null && !extraFileName.isEmpty()) {
				int count = 0;
				for (File file : files) {
					if (file.getName().equals(extraFileName)) {
						extraPos = count;
						break;
					}
					count++;
				}
			}
	        viewPager = (ViewPager) findViewById(R.id.pager);
	        viewPagerAdapter = new ImageSliderAdapter();
	        viewPager.setAdapter(viewPagerAdapter);
	        viewPager.setCurrentItem(extraPos);

	        btnClose = (ImageButton) findViewById(R.id.btn_close);
	        btnClose.setOnClickListener(this);
	        menu = (LinearLayout) findViewById(R.id.menu);
	        findViewById(R.id.btn_save).setOnClickListener(this);
	        findViewById(R.id.btn_share).setOnClickListener(this);
	        findViewById(R.id.btn_delete).setOnClickListener(this);
	        findViewById(R.id.btn_info).setOnClickListener(this);

			} catch (Exception e) {
				Log.e(TAG, "" + e );
			}

		}

	class ImageSliderAdapter extends PagerAdapter {
		/**
		 * Holds page positions in the order their bitmaps were cached; the head is evicted first
		 * once loadedImgs is full.
		 */
		ArrayList<Integer> lastPos = new ArrayList<Integer>();
		LayoutInflater layoutInflater;
		public ImageSliderAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == ((RelativeLayout) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View imgLayout = layoutInflater.inflate(R.layout.image_pager_item, container, false);
			String path = files.get(position).getAbsolutePath();

			String mimeType = Utils.getMimeType(path);

			Bitmap bitmap = loadedImgs.get(position);
			if (bitmap == null) {
				// keep at most 5 decoded bitmaps, dropping the oldest one
				if (loadedImgs.size() >= 5) {
					// For example, with pages 0, 1, 2, 3 and 4 cached in that order, opening page
					// 5 removes 0 from both lastPos and loadedImgs.
					int index = lastPos.remove(0);
					loadedImgs.remove(index);
				}
				bitmap = Utils.readBmFromFile(path);
				loadedImgs.put(position, bitmap);
				lastPos.add(position);
				Log.d("SmartPortal", "ImageSliderActivity, instantiateItem, position:" + position);
			}

			GifView gv = ((GifView)  imgLayout.findViewById(R.id.img_gif));
			TouchImageView iv = ((TouchImageView) imgLayout.findViewById(R.id.img));
			ImageView target = null;

			if (mimeType.contains("gif")) {
				gv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(path);
					gv.setInputStream(stream);
					     		target = gv;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
			// fall back to the still image when the gif is not playing
			if(gv.isPlaying()) {}
			else {

				// Covers non-GIF files and GIFs whose decoder produced no frames; stop also clears
				// any frames left over.
				gv.stop();
				gv.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
				iv = (TouchImageView) imgLayout.findViewById(R.id.img);
				target = iv;
				iv.setImageBitmap(bitmap);
			}


			target.setTag(position);
			target.setOnClickListener(ImageSliderActivity.this);


			container.addView(imgLayout);


			return imgLayout;
		}

	    /**
	     * Ends the page's GIF playback before removing the page from the pager.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ((GifView) ((RelativeLayout) object).findViewById(R.id.img_gif)).stop();
	        container.removeView((RelativeLayout) object);
	    }

		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes notifyDataSetChanged rebuild every page, which the delete action
		    // relies on once the list shifts.
		    return POSITION_NONE;
		}
	}


	void updateView() {
		String dirPath = Utils.getNewPathname(this, threadId, clientThreadId);

		File dir = new File(dirPath);

		File[] dirFiles = dir.listFiles();
		// An empty or unreadable folder closes the screen instead of showing an empty pager, and
		// files then keeps its old contents.
		if (dirFiles == null || dirFiles.length == 0) {
			finish();
			return;
		}
		files.clear();


		for (File file : dirFiles) {
			if (!file.getName().endsWith("emo")) {
				files.add(file);
			}
		}

		// A true sortCorrect sorts with ModifiedDate; otherwise ReverseModifiedDate is used, so
		// the reverse order is the default.
		if (getIntent().getBooleanExtra("sortCorrect", false)) {
			Collections.sort(files, new com.quariren.lib.Utils.ModifiedDate());
		} else {
			Collections.sort(files, new com.quariren.lib.Utils.ReverseModifiedDate());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the adapter destroys every page, which stops its GIF playback thread.
		if (viewPager != null) viewPager.setAdapter(null);
		Utils.clearImageLoaderTask(taskMap);
	}

	@Override
	public void onClick(View v) {
		// Every action targets the page currently shown, and the path is read before the switch,
		// so files must not be empty.
		int curItem = viewPager.getCurrentItem();

		String path = files.get(curItem).getAbsolutePath();

		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;

		case R.id.img:
			if (menu.getVisibility() == View.VISIBLE) {
				btnClose.setVisibility(View.GONE);
				menu.setVisibility(View.GONE);
			} else {
				btnClose.setVisibility(View.VISIBLE);
				menu.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_save:
			// Copies go to a SmartPortal folder under the gallery path and are named by the
			// current millisecond count plus the source extension; for example, a.png becomes that
			// number followed by .png.
			String folderPath = Constant.GALLERY_PATH + File.separator + "SmartPortal";
			Utils.createFolderInExternal(this, folderPath);

            String destPath = folderPath + File.separator +
            		System.currentTimeMillis() +
            		"." + path.substring(path.lastIndexOf(".") + 1);

            Utils.copyFileWithCompleteAction(path, destPath, new Runnable() {

				@Override
				public void run() {
					// The media scan broadcast lets gallery apps see the copy once it completes.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(destPath))));
					Toast.makeText(ImageSliderActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
				}
			});
            break;
		case R.id.btn_share:
			Utils.shareFile(this, path, new Runnable() {
				@Override
				public void run() {
		            Toast.makeText(ImageSliderActivity.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case R.id.btn_delete:
			TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(this);
			// Removes the message whose image path matches this file's name before the file itself
			// is deleted.
			db.deleteTalkByImgPath(files.get(curItem).getName());

			// The thread summary is reset to its newest remaining message. With none left, the
			// screen closes with RESULT_FIRST_USER and the file is not deleted here.
			TalkDatabaseHelper.Talk talk = db.queryTalkWhichLastInserted(threadId);
			if (talk != null) {
				TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
				thread.date = talk.date;
				thread.last = talk.body;
				db.updateThread(thread, threadId);
			} else {
				setResult(RESULT_FIRST_USER);
				finish();
				return;
			}
			new File(path).delete();
			// The list shifts, so the cache is emptied and every page reads its file again.
			loadedImgs.clear();
			viewPagerAdapter.lastPos.clear();
			updateView();

			viewPagerAdapter.notifyDataSetChanged();

			// Moves to the previous page: deleting page 3 shows page 2, while deleting page 0
			// stays on 0.
			if (curItem > 0) {
				curItem--;
			} else {
				curItem = 0;
			}
			viewPager.setCurrentItem(curItem);

			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_info:
			Log.d("SmartPortal", "ImageSliderActivity, btn_info, curItem:" + curItem);
			Bitmap bitmap = loadedImgs.get(curItem);
			// The page's bitmap may have left the cache, so it is read from its file again.
			if (bitmap == null) bitmap = Utils.readBmFromFile(path);

			long size;
			long length = new File(path).length();
			float lengthFl = (float) length;
			String sizeType;

			// Files over 1 MiB are shown in rounded megabytes, so 3,500,000 bytes gives 3.34,
			// shown as 3MB. Smaller files use kilobytes from integer division, so 1,500 bytes
			// gives 1KB.
			if (lengthFl > 1024f * 1024f) {
				size = Math.round(lengthFl / (1024f * 1024f));
				sizeType = "MB";
			} else {
				size =Math.round(length / 1024L);
				sizeType = "KB";
			}

			String mimeType = Utils.getMimeType(path);
			Toast.makeText(
					this,
					getString(R.string.size) + ": " + size + sizeType + "\n" +
					getString(R.string.type) + ": " + mimeType + "\n" +
					getString(R.string.resolution) + ": " + bitmap.getWidth() + "X" + bitmap.getHeight(),
					Toast.LENGTH_LONG).show();
			break;
		}
	}

}
