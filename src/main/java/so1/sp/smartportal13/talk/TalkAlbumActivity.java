/*
 * Lists the device's image albums (media buckets) so one can be chosen and passed on to
 * TalkGalleryActivity. onCreate builds allAlbums from MediaStore: first a synthetic "all" entry,
 * then one entry per distinct bucket, each with its image count and one image path. AlbumAdapter
 * shows these rows, loading thumbnails through ImageLoaderTask instances kept in taskMap. A
 * gallery result with code 1 is passed straight back to this activity's caller. The bucket cursor
 * stays open until onDestroy, which also clears the loader tasks.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class TalkAlbumActivity extends Activity implements View.OnClickListener {
    public static String TAG = "TalkAlbumActivity";
    ListView albumList;
    Cursor cursor;
    static final String EXTERNAL_MEDIA = "external";
    /**
     * Below API 29 the Files table is queried and onCreate filters it to images; from API 29 the
     * Images table is queried, so no filter is added.
     */
    public static final Uri baseUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
            MediaStore.Files.getContentUri(EXTERNAL_MEDIA) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String[] PROJECTION_BUCKET  = {
            "bucket_id", "bucket_display_name" };
    // projection 으로 가져온 컬럼들의 인덱스 컬럼들의 순서에 의존적.
    static final int IDX_BUCKET_ID = 0, IDX_DISPLAY_NAME = 1;

    ArrayList<Album> allAlbums;
    /**
     * Request code for TalkGalleryActivity, matched again in onActivityResult.
     */
    final int REQ_SEL_IMGS = 13236;
    AlbumAdapter albumAdapter = null;
    /**
     * Keyed by image path, so a row that shows the same path again reuses the key; cleared in
     * onDestroy.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<>();

    /**
     * Parcelable so it can travel as the "album" extra; the constructor from Parcel must read
     * fields in the same order that writeToParcel writes them (long, string, int, string).
     */
    static public class Album implements Parcelable {
        public static final Parcelable.Creator<Album> CREATOR
                = new Parcelable.Creator<Album> () {
            public Album createFromParcel(Parcel in) {
                return new Album(in);
            }

            public Album[] newArray(int size) {
                return new Album[size];
            }
        };
        /**
         * -1 marks the synthetic "all" album built in onCreate.
         */
        long bucketId;
        String recentImgUri;
        String name;
        int cnt;

        public Album() {
        }

        public Album(Parcel in) {
            bucketId = in.readLong();
            name = in.readString();
            cnt = in.readInt();
            recentImgUri = in.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(bucketId);
            parcel.writeString(name);
            parcel.writeInt(cnt);
            parcel.writeString(recentImgUri);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_talk_album);
        findViewById(R.id.title).setOnClickListener(this);

        String where = null;
        // 이미지 파일만 조회
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            where = "media_type in (1)"; //MediaStore.Files.FileColumns.MEDIA_TYPE

        // Returns one row per media item, so a bucket id repeats once for each of its images; the
        // loop below skips repeated ids.
        cursor = getContentResolver().query(baseUri, PROJECTION_BUCKET,
                where,null, "bucket_display_name desc");
        allAlbums = new ArrayList<>();
        // The "all" entry's cnt accumulates every bucket's count, and its recentImgUri ends as the
        // path of the last bucket that had images.
        Album allEntry = new Album();
        allEntry.bucketId = -1;
        allEntry.name = getString(R.string.album_all_view);
        allEntry.cnt = 0;
        allAlbums.add(allEntry);

        // buckets
        if (cursor.moveToFirst()) {
            ArrayList<Long> existBucket = new ArrayList<>();
            do {
                Album album = new Album();
                // The int column value is widened to long before it is stored in bucketId.
                album.bucketId = cursor.getInt(IDX_BUCKET_ID);
                album.name = cursor.getString(IDX_DISPLAY_NAME);
                album.cnt = 0;

                // existBucket is searched linearly and compares boxed Long values, so each bucket
                // id gets only one album and one count query.
                if (!existBucket.contains(album.bucketId)) {
                    existBucket.add(album.bucketId); // 중복 제거용
                    // A second query per bucket counts its images; recentImgUri takes the DATA
                    // path of the first row returned, since no sort order is given.
                    Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.ImageColumns.DATA }, "bucket_id = " + album.bucketId, null, null);
                    if (c != null && c.moveToFirst()) {
                        album.cnt = c.getCount();
                        album.recentImgUri = c.getString(0);

                        allEntry.recentImgUri = album.recentImgUri;
                        c.close();
                    } else if (c != null) c.close();
                    // Adds 0 when the bucket query returned no rows, so such an album stays in the
                    // list with count 0.
                    allEntry.cnt += album.cnt;
                    allAlbums.add(album);
                }
            } while (cursor.moveToNext());

            cursor.moveToFirst();
        }

        albumAdapter = new AlbumAdapter();
        albumList = (ListView) findViewById(R.id.talk_album_list);
        albumList.setAdapter(albumAdapter);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 means images were chosen in the gallery; the same data is returned to this
        // activity's caller.
        if (requestCode == REQ_SEL_IMGS && resultCode == 1) { // image에서 선택.
            setResult(1, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title:
                finish();
                break;
            case R.id.list_item:
                Intent intent = new Intent(this, TalkGalleryActivity.class);
                // The Album was attached as the row's tag in getView.
                intent.putExtra("album", (Album) view.getTag());
                startActivityForResult(intent, REQ_SEL_IMGS);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
        Utils.clearImageLoaderTask(taskMap);
    }

    class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 before onCreate has built the list.
            return allAlbums == null ? 0 : allAlbums.size();
        }

        @Override
        public Album getItem(int index) {
            return allAlbums.get(index);
        }

        @Override
        public long getItemId(int index) {
            // All rows report id 0; rows are identified through their Album tag instead.
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup group) {
            if (view == null)
                view = View.inflate(TalkAlbumActivity.this, R.layout.talk_album_list_item, null);

            Album album = getItem(pos);
            view.setTag(album);
            // Only albums that contain images get the click handler that opens the gallery; a
            // reused row of an empty album loses it.
            if (album.cnt > 0)
                view.setOnClickListener(TalkAlbumActivity.this);
            else
                view.setOnClickListener(null);
            ImageView photo = (ImageView)view.findViewById(R.id.photo);
            TextView name = (TextView)view.findViewById(R.id.name);
            TextView cnt = (TextView)view.findViewById(R.id.cnt);

            name.setText(album.name);
            cnt.setText(album.cnt + "");
            if (album.recentImgUri != null && !album.recentImgUri.isEmpty()) {
                // The URI path of a stored file path is the path itself, and it serves as both the
                // loader key and the image source.
                String key = Uri.parse(album.recentImgUri).getPath();
                ImageLoaderTask task = new ImageLoaderTask(key, photo);
                // Thumbnails are requested at 200 by 200.
                task.setThumbnail(200, 200);
                Utils.addImageLoaderTaskAndExec(taskMap, key, task);
            }
            return view;
        }
    }
}
