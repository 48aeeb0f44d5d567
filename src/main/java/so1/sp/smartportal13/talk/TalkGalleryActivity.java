/*
 * Shows the image files of one album in a grid, lets the user pick up to MAX_SEL_IMG of them and
 * returns the picks to the caller as a "files" extra with result 1; a long press offers deletion
 * of a file. loadGallery builds the file list, and the adapter is then attached to the grid.
 * getView shows a cached bitmap or asks GalleryImageLoader, whose MSG_IMAGE_LOADED reply reaches
 * mHandler, which caches the bitmap and sets it on the view. During fast flings, requests are
 * parked in imgViews and replayed by loadDelayedImgs when scrolling settles. The selection, the
 * cache and the view tags are all keyed by position in files.
 */
package so1.sp.smartportal13.talk;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class TalkGalleryActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Upper bound on selectIds; onClick refuses further picks once this many are selected.
     */
    static final int MAX_SEL_IMG = 10;
    /**
     * Capacity of loadedImgs; at this size mHandler evicts the oldest entry before adding a new
     * one.
     */
    static final int MAX_LOADED_IMG = 50;

    TalkAlbumActivity.Album album;
    ArrayList<File> files;
    GridView gridView;
    GalleryGridAdapter gridAdapter;
    TextView title;
    Button btnSend;

    /**
     * Cleared by a fling faster than 10000 px/s; while false, getView queues requests and shows
     * the placeholder even for cached bitmaps.
     */
    boolean doLoadImg = true;
    HashSet<Integer> selectIds = new HashSet<>();
    /**
     * Thumbnails keyed by position in files, with lastIdx recording the order they were added,
     * oldest first.
     */
    SparseArray<Bitmap> loadedImgs = new SparseArray<>();
    ArrayList<Integer> lastIdx = new ArrayList<>();
    /**
     * Requests deferred during fast flings. Keying by ImageView means a recycled view keeps only
     * its latest request.
     */
    HashMap<ImageView, GalleryImageLoader.Item> imgViews = new HashMap<>();

    final int REQ_DELETE = 13244;

    /**
     * Takes and empties the pending set under its lock, then issues the loads outside it, so
     * getView can keep queueing meanwhile.
     */
    void loadDelayedImgs() {
        ArrayList<GalleryImageLoader.Item> items = new ArrayList<>();
        synchronized (imgViews) {
            for (ImageView iv : imgViews.keySet()) {
                items.add(imgViews.get(iv));
            }
            imgViews.clear();
        }
        if (items.size() == 0) {
            return;
        }
        // order the pending loads by index according to the last fling direction
        Collections.sort(items, new Comparator<GalleryImageLoader.Item>() {
                    @Override
                    public int compare(GalleryImageLoader.Item item0, GalleryImageLoader.Item item1) {
                            if (!isUp && item0.mIdx < item1.mIdx || isUp && item0.mIdx > item1.mIdx) {
                                return 1;
                            } else {
                                if (item0.mIdx == item1.mIdx) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                    }
                }
        );
        for (GalleryImageLoader.Item item : items) {
            galleryLoader.loadImage(item);
        }
    }

    final int MSG_SET_TITLE = 100;
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == GalleryImageLoader.MSG_IMAGE_LOADED) {
                GalleryImageLoader.Item item = (GalleryImageLoader.Item) msg.obj;
                // A recycled view may now show another position, because getView retags it; a
                // stale result is dropped and is not cached.
                if ((Integer)item.mView.getTag() == item.mIdx) {
                    if (item.mBitmap != null) {
                        // FIFO eviction: lastIdx.remove(0) gives the earliest-stored index, which
                        // is then removed from the cache.
                        if (loadedImgs.size() >= MAX_LOADED_IMG) {
                            loadedImgs.remove(lastIdx.remove(0));
                        }
                        loadedImgs.put(item.mIdx, item.mBitmap);
                        lastIdx.add(item.mIdx);
                        item.mView.setImageBitmap(item.mBitmap);
                    } else {
                        // A failed decode leaves the placeholder and caches nothing, so the
                        // position is retried when it is next bound.
                        item.mView.setImageResource(R.drawable.no_img);
                    }
                }
            } else if (msg.what == MSG_SET_TITLE) {
                // arg1 carries the selection count; routing title updates through mHandler puts
                // them on the handler's thread even when loadGallery sends them.
                setColoredTitleAndEnableSendBtn(msg.arg1);
            }
        }
    };
    GalleryImageLoader galleryLoader = new GalleryImageLoader(mHandler, true) ;

    GestureDetector gestureScanner;
    boolean isUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_gallery);

        gestureScanner = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d("SmartPortal", "velocityY:" +velocityY);
                // Flings above 10000 px/s abort in-flight loads and switch getView to queueing;
                // slower flings resume direct loading.
                if (Math.abs(velocityY) > 10000) {
                    doLoadImg = false;
                    galleryLoader.stop();
                } else {
                    doLoadImg = true;
                }
                // A negative Y velocity sets isUp, which decides the replay order in
                // loadDelayedImgs.
                if (velocityY < 0) {
                    isUp = true;
                } else {
                    isUp = false;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        final Intent intent = getIntent();
        title = (TextView) findViewById(R.id.title);
        btnSend = (Button) findViewById(R.id.btn_send);
        album = intent.getParcelableExtra("album");
        title.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid_gallery);
        gridAdapter = new GalleryGridAdapter();
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureScanner.onTouchEvent(event);
                // Returning false lets the GridView still receive the touch, so detecting flings
                // does not block scrolling.
                return false;
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Flushes the queue when a fling starts while loading is allowed, or when
                // scrolling stops with requests still pending; either way, loading is re-enabled
                // first.
                if (scrollState == SCROLL_STATE_FLING && doLoadImg
                        || scrollState == SCROLL_STATE_IDLE && imgViews.size() > 0) {
                    doLoadImg = true;
                    loadDelayedImgs();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // loadGallery runs in the first runnable; the adapter is attached only in the second, so
        // getCount sees a built list.
        new RefreshTask(new Runnable() {
            @Override
            public void run() {
                loadGallery();
            }
        }, new Runnable() {
            @Override
            public void run() {
                gridView.setAdapter(gridAdapter);
                hideProgress();
            }
        }).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 1 from the REQ_DELETE screen is passed on to this activity's caller with the
        // same code, and this screen closes.
        if (requestCode == REQ_DELETE  &&  resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    void setColoredTitleAndEnableSendBtn(int numOfSelImg) {
        Spanned coloredTitle = Utils.getColoredTitleWithTwoValue(this, album.name, R.color.color_6, getString(R.string.limit_formatted_cnt),
                R.color.talk_cnt_color, numOfSelImg, MAX_SEL_IMG);
        // Send is enabled only while at least one image is selected.
        btnSend.setEnabled(numOfSelImg > 0);
        title.setText(coloredTitle);
    }

    void loadGallery() {
        files = new ArrayList<>();
        String recentImgPath = Uri.parse(album.recentImgUri).getPath();
        // A bucketId of -1 selects images from every bucket in TalkAlbumActivity.baseUri; any
        // other value lists the folder that holds the album's recent image.
        if (album.bucketId == -1) {
            String sel = null;
            // From Q onward the media-type filter is left off, so only the Utils.isSupportedImage
            // check below screens the rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " in (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")";
            }
            String order = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " desc, " + MediaStore.Files.FileColumns.DISPLAY_NAME + " desc";
            Cursor cur = getContentResolver().query(TalkAlbumActivity.baseUri, new String[]{MediaStore.Files.FileColumns.DATA},
                    sel, null, order);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String path = Uri.parse(cur.getString(0)).getPath();
                        if (path != null  &&  Utils.isSupportedImage(path)) files.add(new File(path));
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        } else {
            // The folder is the recent image's path up to its last separator, e.g.
            // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
            File f = new File(recentImgPath.substring(0, recentImgPath.lastIndexOf(File.separator)));
            // A folder that cannot be listed gives no files.
            File[] list = f.listFiles();
            for (File file : list == null ? new File[0] : list) {
                if (Utils.isSupportedImage(file.getName())) {
                    files.add(file);
                }
            }
        }
        // This sort sets the final order whatever the query's ORDER BY produced; positions in
        // files become the indices used everywhere else.
        Collections.sort(files, new com.quariren.lib.Utils.ModifiedDate());
        // Shows the initial title with zero selected, which also disables Send.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, 0, -1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        galleryLoader.stop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_send :
                Intent intent = new Intent();
                ArrayList<File> data = new ArrayList<>();
                // selectIds is a HashSet, so the returned files follow no guaranteed order, not
                // the grid order.
                for (Integer i : selectIds) {
                    data.add(files.get(i));
                }
                intent.putExtra("files", data);
                setResult(1, intent);
                finish();
                break;

            case R.id.title :
                finish();
                break;

            case R.id.gallery_item :
                // The tag on the item view is its position, set in getView; the marker's
                // visibility and selected state are toggled together.
                ImageView selImg = v.findViewById(R.id.sel_img);
                if (selImg.isSelected()) {
                    selImg.setVisibility(View.GONE);
                    selectIds.remove((Integer)v.getTag());
                } else {
                    // At the cap, a tap on an unselected item changes nothing except the title
                    // refresh below.
                    if (selectIds.size() < MAX_SEL_IMG) {
                        selImg.setVisibility(View.VISIBLE);
                        selectIds.add((Integer)v.getTag());
                    }
                }
                // selectIds never goes above MAX_SEL_IMG, so this always runs; the marker's
                // selected state follows selectIds, so a refused selection leaves it unselected.
                if (selectIds.size() <= MAX_SEL_IMG) {
                    selImg.setSelected(selectIds.contains((Integer) v.getTag()));
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, selectIds.size(), -1));
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        String[] items = new String[] {getString(R.string.delete)};
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern waits 0 ms and vibrates for 200 ms; a repeat index of -1 plays it once.
        vibrator.vibrate(new long[] {0, 200}, -1);

        // Entries line up with items by position: the single "delete" entry runs the first
        // runnable.
        Runnable[] runnables = new Runnable[] {
                new Runnable() {
                    @Override
                    public void run() {
                        int idx = (Integer)v.getTag();
                        File file = files.get(idx);
                        // When delete fails, the list, the cache and the selection stay as they
                        // were.
                        if (file.delete()) {
                            files.remove(idx);
                            // Later files move down one index: cached thumbnails are dropped and
                            // the selected indices move with their files.
                            loadedImgs.clear();
                            lastIdx.clear();
                            HashSet<Integer> shifted = new HashSet<>();
                            // Example: with {2, 5, 7} selected, deleting index 5 leaves {2, 6}.
                            for (Integer i : selectIds) if (i != idx) shifted.add(i > idx ? i - 1 : i);
                            selectIds = shifted;
                            // The title count is refreshed here using selectIds.size().
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, selectIds.size(), -1));
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                },
        };

        Dialog dialog = Utils.showPopupListWithAction(this, R.string.select_work, -1, items, runnables);
        dialog.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    class GalleryGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int idx) {
            return files.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            // No stable ids; positions are carried in view tags instead.
            return 0;
        }

        @Override
        public View getView(int idx, View v, ViewGroup vg) {
            if (v == null) {
                v = View.inflate(TalkGalleryActivity.this, R.layout.talk_gallery_item, null);
            }

            // Recycled views are retagged on every bind, which the click handler and mHandler's
            // stale-result check rely on.
            v.setTag(idx);
            v.setOnClickListener(TalkGalleryActivity.this);

            ImageView photo = v.findViewById(R.id.photo);
            ImageView selImg = v.findViewById(R.id.sel_img);

            photo.setTag(idx);
            // The marker is reset from selectIds each time, because a recycled view may still show
            // another position's state.
            if (selectIds.contains(idx)) {
                selImg.setSelected(true);
                selImg.setVisibility(View.VISIBLE);
            } else {
                selImg.setSelected(false);
                selImg.setVisibility(View.GONE);
            }

            File f = (File)getItem(idx);
            Bitmap bitmap = loadedImgs.get(idx);
            if (bitmap != null && doLoadImg) {
                photo.setImageBitmap(bitmap);
            } else {
                photo.setImageResource(R.drawable.no_img);
                String path = f.getAbsolutePath();
                // Files missing from disk keep the placeholder and request no load.
                if (Utils.existFile(path)) {
                    if (!doLoadImg) {
                        synchronized (imgViews) {
                            // The -1 argument is passed exactly as in the direct loadImage call
                            // below.
                            imgViews.put(photo, new GalleryImageLoader.Item(photo, path, -1, idx));
                        }
                    } else {
                        galleryLoader.loadImage(photo, path, -1, idx);
                    }
                }
            }

            return v;
        }
    }
}
