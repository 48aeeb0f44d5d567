/*
 * Lets a WebView page pick an image from the camera or the gallery, turn it into a local File and
 * pass its path to the UploadQueue activity. It also builds javascript: URLs that push results
 * back into the page. getInstance builds a fresh helper whose popup actions call callCamera or
 * callGallery, and open records the key and thumbnail id in static fields before showing that
 * popup. Results come back to the hosting Activity under the request codes defined here; the
 * updateContent methods then store the File under mKey and start the upload. webloadImage and
 * updateImage read mThumbnailId and then clear it, so they depend on open having run first.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.upload.UploadQueue;

public class WebViewImageUploadHelper {

    public static final String TAG = WebViewImageUploadHelper.class.getSimpleName();
    /**
     * All state except the dialog and context is static, so each getInstance call replaces the
     * WebView, content map and helper for every caller.
     */
    private static WebViewImageUploadHelper mHelper = null ;
    private AlertDialog mDialog ;
    private static WebView mWebView ;
    private static HashMap<String, File> mContent ;
    private static String mKey, mThumbnailId ;
    private static File mTempFile;
    static final int CAMERA_IDX   = 0 ;
    static final int GALLERY_IDX  = 2 ;
    static final int VIDEO_IDX    = 1 ;
    private Context mContext ;
    /**
     * The two gallery codes tell the picker branches apart (from Lollipop on versus older), while
     * both camera branches report under KITKAT_CAMERA.
     */
    public static final int KITKAT_FILECHOOSER = 102;
    public static final int KITKAT_CAMERA      = 103;
    public static final int KITKAT_VIDEO       = 104;
    public static final int M_FILECHOOSER      = 1112;

    private WebViewImageUploadHelper(Context context) {
        mContext = context ;
        String[] arr = mContext.getResources().getStringArray(R.array.select_picture) ;
        Log.i("web", "WebViewImageUploadHelper 1============> ");
        // The runnables pair with the select_picture labels by position: the first item opens the
        // camera and the second opens the gallery.
        mDialog = Utils.showPopupListWithAction(context, -1, -1, arr, new Runnable[]{
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i("web", "WebViewImageUploadHelper 2============> ");
                        WebViewImageUploadHelper.this.callCamera();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i("web", "WebViewImageUploadHelper 4============> ");
                        WebViewImageUploadHelper.this.callGallery();
                    }
                }});
    }

    public static final WebViewImageUploadHelper getInstance(Context context, WebView webView) {
        Log.i("web", "WebViewImageUploadHelper is instance 1 ============> ");
        // A new helper, popup and content map are built on every call; nothing from an earlier
        // instance is reused.
        mHelper = new WebViewImageUploadHelper(context) ;
        mWebView = webView ;
        mContent = new HashMap<String, File>() ; // 새로 만들어야됨 ...
        return mHelper ;
    }

    public final void open(String key, String thumbnailId) {
            // Key and id are only recorded when the popup is not already showing, so a second call
            // while it is open keeps the first call's values.
            if (!mDialog.isShowing()) {
                mKey = key ;
                mThumbnailId = thumbnailId ;
                mDialog.show() ;
            }
    }

    public void callGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "Image Chooser"), M_FILECHOOSER) ;
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
            intent.setType("image/*");

            ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "Image Chooser"), KITKAT_FILECHOOSER) ;
        }
    }
    public void callCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Utils.openCamera's returned File is kept so that the no-argument updateContent can
            // upload it later; the older branch sets no temp file.
            mTempFile = Utils.openCamera(mContext, KITKAT_CAMERA) ;
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE) ;
            ((Activity) mContext).startActivityForResult(intent, KITKAT_CAMERA) ;
        }
    }

    /**
     * Resolves the Uri through a MediaStore DATA query and returns without storing or uploading
     * when the Uri is null or no row is found.
     */
    public final void updateContentUp(Uri uri) {
        if (uri == null) {
            return ;
        }
        File file = getImageFile(mContext, uri) ;
        if (file == null) {
            return ;
        }
        mContent.put(mKey, file) ;
        uploadImage(String.valueOf(file)) ;
    }

    public final void updateContent(Uri uri) {
        if (uri == null) {
            return ;
        }
        // Unlike updateContentUp, the result of uriToFile is stored and uploaded without a null
        // check.
        File file = uriToFile(uri) ;
        mContent.put(mKey, file) ;
        uploadImage(String.valueOf(file)) ;
    }

    public final void updateContent() {
        File file = mTempFile ;
        mContent.put(mKey, file) ;
        uploadImage(String.valueOf(file)) ;
        // The temp file is cleared after use so a later call cannot upload the same capture again.
        mTempFile = null ;
    }

    private void uploadImage(String path) {
        String tableCategory;
        // The category comes from the thumbnail id: exactly "thumbnail_1" gives "1", any id
        // containing "career_thumbnail" (for example "career_thumbnail_3") gives "2", and all
        // others give "0". mThumbnailId must be non-null here, which open guarantees.
        if (mThumbnailId.equals("thumbnail_1")) {
            tableCategory =  "1";
        } else if (mThumbnailId.contains("career_thumbnail")) {
            tableCategory =  "2";
        } else {
            tableCategory =  "0";
        }
        ArrayList<String> list = new ArrayList<>() ;
        list.add(path);

        Intent intent = new Intent(mContext, UploadQueue.class);
        // The single path is sent as a one-element "Ids" array, with the category as "Flag".
        intent.putExtra("Ids", list.toArray(new String[list.size()]));
        intent.putExtra("Flag", tableCategory);
        mContext.startActivity(intent);
    }


    public static void webloadImage(final String url) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
                @Override
                protected String doInBackground(Void... params) {
                    return "javascript:add( '" + jsString(mThumbnailId) + "','" + jsString(url) + "');";
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the UI thread, which WebView.loadUrl requires. The id
                    // is read in doInBackground, before clearId runs here.
                    mWebView.loadUrl(result);
                    mHelper = null;
                    WebViewImageUploadHelper.clearId();
                }

            }.execute();
    }

    /**
     * The file is read and Base64-encoded off the UI thread. The page's jQuery then sets the src
     * of the element whose id is mThumbnailId to a data URI of the given type.
     */
    private void updateImage(final File file, final String type) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... params) {
                String encodedImage = fileToBase64EncodedString(file);
                Log.e("file", String.valueOf(file));
                Log.e("doinBackground", "doinBacgring");
                Log.d("WebViewImgUpload","javascript:$(\"#" + jsString(mThumbnailId) + "\").attr(\"src\", \"data:" + jsString(type) + ";base64," + jsString(encodedImage) + "\");");
                return "javascript:$(\"#" + jsString(mThumbnailId) + "\").attr(\"src\", \"data:" + jsString(type) + ";base64," + jsString(encodedImage) + "\");";
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.e("result", result);
                mWebView.loadUrl(result) ;
                WebViewImageUploadHelper.clearId() ;
            }

        }.execute();
    }

    private void updateImage(final String result) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... params) {
                // Passes the escaped string to the page's updateImage function.
                return "javascript:updateImage('" + jsString(result) + "')" ;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mWebView.loadUrl(result) ;
                WebViewImageUploadHelper.clearId() ;
            }

        }.execute();
    }

    /**
     *
     * this method gets type of a file
     *
     * @param imageUri
     *
     * @return mime type of a file
     */

    public String getMimeType(Uri imageUri) {


        ContentResolver contentResolver = mContext.getContentResolver();

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // ContentResolver.getType returns null when the provider reports no type for the Uri.
        return contentResolver.getType(imageUri);
    }

    /**
     * where imageUri is Uri of the image selected from gallery
     *
     * @param context
     *
     * @param selectedImage
     *
     * @return absolute path of image
     *
     */

    private File getImageFile(Context context, Uri selectedImage) {


        String[] projection = { MediaStore.Images.Media.DATA };

        // With a null Uri the whole external images collection is queried; sorting by
        // date_modified descending makes the first row the newest image.
        Uri queryUri = selectedImage == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : selectedImage ;

        Cursor cursor = context.getContentResolver().query(queryUri, projection, null, null, "date_modified desc");


        if (cursor != null && cursor.getCount() >= 1) {


            int column_index = cursor

                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);


            // Only the first row is read, even when the query returns several.
            cursor.moveToFirst();


            String path = cursor.getString(column_index);

            if(cursor != null)
                cursor.close();
            Log.e("web", "path");
            return new File(path) ;

        } else {

            // Returns null when the query finds no row, and updateContentUp then uploads nothing.
            if (cursor != null)
                cursor.close();
            return null;

        }


    }

    // 문서 Uri 또는 content/file Uri로부터 이미지 파일 얻기

    private File uriToFile(Uri uri) {
        // A path containing ":" is treated as a document Uri, and the part after the colon is used
        // as the MediaStore _ID. For example, document id "image:42" queries the row with _id 42.
        if (uri.getPath().contains(":") == true) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String path = "";
            String[] column = { MediaStore.Images.Media.DATA };
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = mContext.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                            sel, new String[]{ id }, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            return new File(path);
        }
        else {
            String[] projection = { MediaStore.Images.Media.DATA };
            String path = "";
            // Content Uris are resolved through their DATA column; any other scheme, such as file,
            // uses the Uri path directly.
            if (uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
                if(cursor.moveToFirst()){
                    path = cursor.getString(cursor.getColumnIndex(projection[0]));
                }
                cursor.close();
            } else {
                path = uri.getPath();
            }
            return new File(path);
        }
    }

    /**
     * clear also empties the stored files, whereas clearId only resets the key and thumbnail id.
     */
    public final void clear() {
        mContent.clear() ;
        mKey = null ;
        mThumbnailId = null ;
    }
    public static final void clearId() {
        mKey = null ;
        mThumbnailId = null ;
    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_./:+=".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the whole file into memory 1024 bytes at a time. If the file cannot be opened,
     * inputStream stays null, the close in finally throws, and the method returns null.
     */
    public String fileToBase64EncodedString(File file) {
        int read = -1;
        String result = new String();
        byte[] buffer = new byte[1024];
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] byteArray = null;

        try {
            inputStream = new FileInputStream(file);
            outputStream = new ByteArrayOutputStream();

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);

            }
            byteArray = outputStream.toByteArray();
            // NO_WRAP keeps the encoded text on one line so it can sit inside the single-line
            // javascript URL.
            result = new String(Base64.encodeToString(byteArray, Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return result;
    }

}
