/*
 * Holds process-wide mutable settings, capture file name parts and storage paths as static fields.
 * DIRECTORY_PATH is read once from the external storage root when the class initializes, and the
 * photo path appends upload and photo beneath it using the platform separator.
 */
package com.quariren.lib;

import android.os.Environment;

import java.io.File;

public class Constant {

	public static boolean doPushNotify = false;
	public static String TAG = "Indra17Lib";

	/**
	 * Both values stay 0 until something assigns them.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static final String DIRECTORY_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String DIRECTORY_PHOTO_PATH = DIRECTORY_PATH
			+ File.separator + "upload" + File.separator + "photo";

	public static final String CAPTURE_IMG_PREFIX = "IMG_";
	public static final String CAPTURE_IMG_EXT = ".jpg";

	public static final String CAPTURE_MOV_PREFIX = "MOV_";
	public static final String CAPTURE_MOV_EXT = ".mp4";

	public static int vc = 0;


}
