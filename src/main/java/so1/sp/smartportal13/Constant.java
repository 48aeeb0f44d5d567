/*
 * Holds app-wide constants: broadcast action strings, file-name parts, storage paths and a few
 * mutable values shared across the process. The paths are built once, when the class is first
 * loaded, from the external storage directory.
 */
package so1.sp.smartportal13;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final String ADMIN_SOCO = "soco";
    /**
     * Each action string starts with the package name, which keeps it distinct from other apps'
     * actions.
     */
    public static final String WG_ACTION_NEXT = "so1.sp.smartportal13.ACTION_NEXT";
    public static final String WG_ACTION_REFRESH = "so1.sp.smartportal13.ACTION_REFRESH";
    public static final String WG_ACTION_GOTO_TALK = "so1.sp.smartportal13.ACTION_GOTO_TALK";
    public static final String WG_ACTION_SHOW_POST = "so1.sp.smartportal13.ACTION_SHOW_POST";
    public static final String WG_ACTION_WRITE = "so1.sp.smartportal13.ACTION_WRITE";
    public static final String WG_ACTION_REFRESH_CANCEL = "so1.sp.smartportal13.ACTION_REFRESH_CANCEL";
    public static final String WG_ACTION_CHANGE_IMG = "so1.sp.smartportal13.ACTION_CHANGE_IMG";
    public static final String WG_ACTION_GOTO_FIVE = "so1.sp.smartportal13.ACTION_GOTO_FIVE";
    public static final String WG_ACTION_GOTO_APPLY = "so1.sp.smartportal13.ACTION_GOTO_APPLY";
    public static final String WG_ACTION_GOTO_ROULETTE = "so1.sp.smartportal13.ACTION_GOTO_ROULETTE";

    public static final int ADMIN_TALK_THREAD_ID = -5;
    public static final String TALK_PATH = "talk";
    public static final String TALK_TMP_PREFIX = "tmp";

    /**
     * A prefix and an extension frame a capture file name, as in "IMG_" + name + ".jpg".
     */
    public static final String CAPTURE_IMG_PREFIX = "IMG_";
    public static final String CAPTURE_IMG_EXT = ".jpg";
    public static final String CAPTURE_MOV_PREFIX = "MOV_";
    public static final String CAPTURE_MOV_EXT = ".mp4";

    // Event
    public static final String EVENT_ACTION_WIFI = "smartportal13.ACTION_WIFI";
    public static final String EVENT_WIFI_SET = "event_wifi_set";
    public static final String EVENT_WIFI_LAST_TIME = "event_wifi_last_time";
    public static final String EVENT_WIFI_SHOW_SET = "event_wifi_show_set";

    public static final String TAG = "SmartPortal";
    /**
     * Evaluated once when the class is initialized. Every path below is built from this value.
     */
    public static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * With storage at /storage/emulated/0, for example, this becomes
     * /storage/emulated/0/upload/photo.
     */
    public static final String DIRECTORY_PHOTO_PATH = DIRECTORY_PATH + File.separator + "upload"
            + File.separator + "photo";

    /**
     * Mutable statics shared across the process. They start at 0 and hold whatever was assigned
     * last.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int vc = 0;

    public static String versionName = null;
    public static String phoneNumber = "01000000001";
    public static boolean isTestForSales = false;
    public static boolean doPushNotify = false;

    /**
     * 8388608 is 8 × 1024 × 1024, which matches "8M". Neither field is derived from the other, so
     * changing one means changing the other too.
     */
    public static String POST_MAX_SIZE = "8M";
    public static long POST_MAX_SIZE_IN_BYTES = 8388608L;

    public static final String MECON_PKG = "com.apps.mecon";
    /**
     * The subfolder part already contains '/', which is also the separator on Android.
     */
    public static final String MECON_PATH = DIRECTORY_PATH + File.separator + "me_con/Mecon";
    public static final String GALLERY_PATH = DIRECTORY_PATH + File.separator + "Pictures";
}
