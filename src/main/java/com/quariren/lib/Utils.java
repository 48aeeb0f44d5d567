/*
 * Static Android helpers for view lookups, launching another app or its market page, date
 * formatting, HTML-coloured text, bitmap decoding, rotation, scaling and saving, file copy, move
 * and delete, clipboard, keyboard and hex conversion. Most methods stand alone and take a Context
 * or View on each call. Shared state is limited to a per-name cache of folder paths and a set of
 * date formatters that the format methods build on first use through initFormatTimeIfRequired.
 * Image helpers decode a file, rotate it by the orientation Exif reports, and then crop, scale or
 * compress it. Most copy helpers run a caller's Runnable once their write has completed.
 */
package com.quariren.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
	/**
	 * Caches the absolute folder path built for each appName by createFolderInFiles, so later
	 * calls reuse it. Entries are never removed.
	 */
	private static HashMap<String, String> mPathMap = new HashMap<String, String>();

	/**
	 * Requires the layout to hold a TextView with id ab_text; any other outcome, including a
	 * missing view, throws instead of returning null.
	 */
	public static TextView getLayoutTextView(View view) {
		View v = view.findViewById(R.id.ab_text);
		if (v instanceof TextView) {
			return (TextView) v;
		} else {
			throw new RuntimeException("no TextView of id, ab_text");
		}
	}

	/**
	 * Same contract as getLayoutTextView, for an ImageView with id ab_icon.
	 */
	public static ImageView getLayoutIconView(View view) {
		View v = view.findViewById(R.id.ab_icon);
		if (v instanceof ImageView) {
			return (ImageView) v;
		} else {
			throw new RuntimeException("no ImageView of id, ab_icon");
		}
	}

	public static void setLayoutIcon(View view, int resid) {
		getLayoutIconView(view).setImageResource(resid);
	}

	public static void setLayoutText(View view, int strid) {
		getLayoutTextView(view).setText(strid);
	}

	/**
	 * Returns the stored "lastSpPkg" package if it is still launchable; otherwise it scans
	 * installed apps and returns "" when nothing matches.
	 */
	public static String getLastSpPkg(Context context) {
		String packageName = AbSetting.getString(context, "lastSpPkg");
		// A stored package that no longer has a launch intent is cleared from settings, so the
		// scan below runs instead.
		if (!packageName.isEmpty()) {
			if (!isInstalledPkg(context, packageName)) {
				AbSetting.putString(context, "lastSpPkg", "");
				packageName = "";
			}
		}

		// The scan result is only returned, not written back to "lastSpPkg", so the scan repeats
		// on each call until something else stores a value.
		if (packageName.isEmpty()) {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> applist = pm.getInstalledApplications(0);
			long lastFirstInstallTime = 0;
			for (ApplicationInfo pkg : applist) {
				// Among names that contain "smartportal13" but not "sotong", the one installed
				// most recently wins. If packages installed at times 100 and 250 both match, the
				// one at 250 is picked.
				if (pkg.packageName.contains("smartportal13") && !pkg.packageName.contains("sotong")) {
					try {
						long firstInstallTime = pm.getPackageInfo(pkg.packageName, 0).firstInstallTime;
						if (lastFirstInstallTime < firstInstallTime) {
							lastFirstInstallTime = firstInstallTime;
							packageName = pkg.packageName;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return packageName;
	}

	public static void checkAndRunApp(Context context, String packageName, Intent intent) {
		String lastSpPkg = getLastSpPkg(context);
		// When a stored or found package exists, it is launched with the extras of intent.
		// Otherwise the market page for packageName is opened.
		if (!lastSpPkg.isEmpty()) {
			runAppFromPkg(context, lastSpPkg, intent);
		} else {
			viewMarket(context, packageName);
		}
	}

	/**
	 * getLaunchIntentForPackage returns null for a package without a launcher activity, so the
	 * caller must pass a launchable package. Only the extras of intent are copied, not its action
	 * or data.
	 */
	public static void runAppFromPkg(Context context, String packageName, Intent intent) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			launchIntent.putExtras(intent);
		}
		context.startActivity(launchIntent);
	}

	public static void viewMarket(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	/**
	 * Reads FLAG_DEBUGGABLE only on Jelly Bean and earlier. On any later release the method
	 * returns false without checking.
	 */
	public static boolean isDebug(Context context) {
		boolean isDebug = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					isDebug = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				isDebug = false;
			}
		}
		return isDebug;
	}

	public static ConnectivityManager getConnMgr(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns false when there is no active network (null info), and also for states such as
	 * CONNECTING; only CONNECTED counts.
	 */
	public static boolean isInternetConnected(Context context) {
		NetworkInfo networkInfo = getConnMgr(context).getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getState() == android.net.NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * managedQuery ties the cursor's lifecycle to the activity, so the caller must not close it.
	 */
	public static Cursor getContactList(Activity activity, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return activity.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);
	}

	public static boolean isEqualDay(long time1, long time2) {
		return isEqualDay(new Date(time1), new Date(time2));
	}

	/**
	 * Compares year, month and day-of-month in the default time zone, ignoring time of day. For
	 * example, 23:59 and 00:01 on the same date are equal, while 00:01 on the next date is not.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isEqualDay(Date time1, Date time2) {
		return ((time1.getYear() == time2.getYear()) && (time1.getMonth() == time2.getMonth())
				&& time1.getDate() == time2.getDate());
	}

	/**
	 * Same as isEqualDay, plus hour and minute. Seconds and milliseconds are ignored, so 10:05:01
	 * and 10:05:59 match.
	 */
	public static boolean isEqualMinute(Date time1, Date time2) {
		return ((time1.getYear() == time2.getYear()) && (time1.getMonth() == time2.getMonth())
				&& time1.getDate() == time2.getDate()) && (time1.getHours() == time2.getHours())
				&& time1.getMinutes() == time2.getMinutes();
	}

	/**
	 * Formatter state shared by the format methods. initFormatTime fills every field at once, and
	 * dayAndTimeStr being non-null is the sign that all of them are ready.
	 */
	static String dayAndTimeStr;
	static SimpleDateFormat yearMonthDayFormat;
	static SimpleDateFormat monthDayWeekdayFormat;
	static SimpleDateFormat monthDayFormat;
	static DateFormat timeFormat;
	static String todayStr;
	static String yesterdayStr;

	/**
	 * Builds the date formats from string resources with Locale.KOREA, and the time format from
	 * the device's 12/24-hour setting. The values are fixed until this is called again, so later
	 * resource or setting changes are not picked up.
	 */
	public static void initFormatTime(Context context) {
		dayAndTimeStr = context.getString(R.string.day_and_time);
		yearMonthDayFormat = new SimpleDateFormat(context.getString(R.string.year_month_day), Locale.KOREA);
		monthDayWeekdayFormat = new SimpleDateFormat(context.getString(R.string.month_day_weekday), Locale.KOREA);
		monthDayFormat = new SimpleDateFormat(context.getString(R.string.month_day), Locale.KOREA);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		todayStr = context.getString(R.string.today);
		yesterdayStr = context.getString(R.string.yesterday);
	}

	public static void initFormatTimeIfRequired(Context context) {
		if (dayAndTimeStr == null) {
			initFormatTime(context);
		}
	}

	public static String formatDayAndTime(Context context, Date date) {
		initFormatTimeIfRequired(context);
		// The template from R.string.day_and_time must contain the literal tokens "day" and
		// "time". The first is replaced by the year-month-day text and the second by the time
		// text.
		return dayAndTimeStr.replace("day", yearMonthDayFormat.format(date)).replace("time", timeFormat.format(date));
	}

	public static String formatDay(Context context, Date date) {
		initFormatTimeIfRequired(context);
		return yearMonthDayFormat.format(date);
	}

	public static String formatMonthDayWeekday(Context context, Date date) {
		initFormatTimeIfRequired(context);
		return monthDayWeekdayFormat.format(date);
	}

	public static String formatTime(Context context, Date date) {
		initFormatTimeIfRequired(context);
		return timeFormat.format(date);
	}

	/**
	 * Returns the today string for the current calendar day, the yesterday string for the previous
	 * one, and a year-month-day date otherwise.
	 */
	public static String formatDayWithToday(Context context, Date date) {
		initFormatTimeIfRequired(context);
		Date today = new Date();
		if (Utils.isEqualDay(date, today)) {
			return todayStr;
		} else {
			// Yesterday is taken as exactly 24 hours before now, then compared by calendar day. At
			// 09:00 this is 09:00 the day before, so any time on that date matches.
			long yesterdayTimeInMillis = today.getTime() - (1000 * 60 * 60 * 24);
			Date yesterday = new Date(yesterdayTimeInMillis);
			if (Utils.isEqualDay(date, yesterday)) {
				return yesterdayStr;
			} else {
				return yearMonthDayFormat.format(date);
			}
		}
	}

	/**
	 * Same day test as formatDayWithToday, but today gives only the time, and older dates give
	 * month and day without the year.
	 */
	public static String formatDayOrTime(Context context, Date date) {
		initFormatTimeIfRequired(context);
		Date today = new Date();
		if (Utils.isEqualDay(date, today)) {
			return timeFormat.format(date);
		} else {
			long yesterdayTimeInMillis = today.getTime() - (1000 * 60 * 60 * 24);
			Date yesterday = new Date(yesterdayTimeInMillis);
			if (Utils.isEqualDay(date, yesterday)) {
				return yesterdayStr;
			} else {
				return monthDayFormat.format(date);
			}
		}
	}

	/**
	 * Must be set before the dialog is shown, because the work happens in onShow.
	 * setOnShowListener replaces any listener set earlier.
	 */
	public static void removeFrameOfCustomDialog(Dialog dialog, final View customView) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					ViewParent viewParent = customView.getParent();
					// Walks from the custom view's parent up to the root, clearing the background
					// of every View on the way. Non-View parents are passed through without
					// change.
					while (viewParent != null) {
						if (viewParent instanceof View) {
							((View) viewParent).setBackgroundDrawable(null);
							Log.d(Constant.TAG, "Utils, removeFrameOfCustomDialog, remove AlertDialog View Backgound ");
						}
						viewParent = viewParent.getParent();
					}
				}
			}
		});
	}

	/**
	 * Opens the system app-details screen for package com.android.vending. If starting it throws,
	 * the general application list settings screen opens instead.
	 */
	public static void runGooglePlayStoreSettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:com.android.vending"));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		}
	}

	/**
	 * Queries all MAIN/LAUNCHER activities and returns the first whose package equals this app's,
	 * ignoring case. Returns null if none is found, and that null is then sent as the class extra
	 * by updateIconBadge.
	 */
	static String getLauncherClassName(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : infos) {
			if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return info.activityInfo.name;
			}
		}
		return null;
	}

	/**
	 * Sent as a broadcast, so the count only takes effect where a receiver is registered for this
	 * action.
	 */
	public static void updateIconBadge(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName(context));
		context.sendBroadcast(intent);
	}

	/**
	 * An Integer is treated as a string resource id and resolved. Any other non-String object uses
	 * toString, and null throws.
	 */
	public static String toStringWithRes(Context context, Object valueOrValueRes) {
		if (valueOrValueRes instanceof String) {
			return (String) valueOrValueRes;
		} else if (valueOrValueRes instanceof Integer) {
			return context.getString((Integer) valueOrValueRes);
		} else {
			return valueOrValueRes.toString();
		}
	}

	/**
	 * Strips a fully opaque alpha prefix from colour strings. For example, "#FF112233" (length 9)
	 * is lowercased to "#ff112233" and becomes "#112233". "#80112233" keeps its alpha and is only
	 * lowercased, and a 7-character "#112233" is returned as is.
	 */
	protected static String getColorFromColorRes(Context context, int valueRes) {
		String colorStr = context.getString(valueRes);
		if (colorStr.length() > 7) {
			return colorStr.toLowerCase(Locale.KOREA).replace("#ff", "#");
		} else {
			return colorStr;
		}
	}

	/**
	 * Title and formatted values are placed inside font tags without escaping, so any markup in
	 * title or format is read as HTML. format must use two integer placeholders, such as "%d/%d".
	 */
	public static Spanned getColoredTitleWithTwoValue(Context context, String title, int colorTitleRes, String format,
			int colorValueRes, int value1, int value2) {
		String toHtml = "<font color='" + getColorFromColorRes(context, colorTitleRes) + "'>" + title + "</font>";
		toHtml += " <font color='" + getColorFromColorRes(context, colorValueRes) + "'>"
				+ String.format(format, value1, value2) + "</font>";
		return Html.fromHtml(toHtml);
	}

	/**
	 * Colour strings go into the markup exactly as given. A null format leaves out the value part,
	 * and colorValue and value are then ignored.
	 */
	public static Spanned getColoredTitle(Context context, String title, String colorTitle, String format,
			String colorValue, int value) {
		String toHtml = "<font color='" + colorTitle + "'>" + title + "</font>";
		if (format != null) {
			toHtml += " <font color='" + colorValue + "'>" + String.format(format, value) + "</font>";
		}
		return Html.fromHtml(toHtml);
	}

	public static Spanned getColoredTitle(Context context, String title, int colorTitleRes, String format,
			int colorValueRes, int value) {
		String toHtml = "<font color='" + getColorFromColorRes(context, colorTitleRes) + "'>" + title + "</font>";
		if (format != null) {
			toHtml += " <font color='" + getColorFromColorRes(context, colorValueRes) + "'>"
					+ String.format(format, value) + "</font>";
		}
		return Html.fromHtml(toHtml);
	}

	/**
	 * Passing -1 as formatRes means no value part, since it is turned into a null format.
	 */
	public static Spanned getColoredTitle(Context context, int titleRes, int colorTitleRes, int formatRes,
			int colorValueRes, int value) {
		return getColoredTitle(context, context.getString(titleRes), colorTitleRes,
				formatRes != -1 ? context.getString(formatRes) : null, colorValueRes, value);
	}

	/**
	 * Returns false for a null context. Otherwise it returns true if the folder under the app's
	 * files dir already exists, or the result of mkdirs.
	 */
	public static boolean createFolderInFiles(Context context, String appName) {
		if (context == null)
			return false;

		String savedPath = mPathMap.get(appName);
		if (savedPath == null || savedPath.isEmpty()) {
			savedPath = context.getFilesDir().getAbsolutePath() + File.separator + appName;
			mPathMap.put(appName, savedPath);
		}

		File fileCacheDir = new File(savedPath);
		if (!fileCacheDir.exists()) {
			return fileCacheDir.mkdirs();
		}
		return true;
	}

	public static boolean existFile(String path) {
		return new File(path).exists();
	}

	/**
	 * Returns true when the folder already exists or mkdirs succeeds. The context is not read.
	 */
	public static boolean createFolderInExternal(Context context, String path) {
		File fileCacheDir = new File(path);
		if (!fileCacheDir.exists()) {
			return fileCacheDir.mkdirs();
		}
		return true;
	}

	public static Bitmap rotate(final Bitmap bitmap, final int degrees) {
		return rotateAndMirror(bitmap, degrees, false);
	}

	/**
	 * Returns the input unchanged for 0 degrees or a null bitmap. Rotation is about the bitmap
	 * centre, and createBitmap then shifts the result into positive coordinates.
	 */
	public static Bitmap rotateAndMirror(final Bitmap bitmap, final int degrees, final boolean mirror) {
		if (degrees != 0 && bitmap != null) {
			final Matrix matrix = new Matrix();
			matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
			// Mirroring flips x to negative. The shift that brings it back equals the rotated
			// width: the original width for 0 or 180, and the original height for 90 or 270.
			if (mirror) {
				matrix.postScale(-1, 1);
				// Normalises single negative turns; -90 becomes 270. With mirror set, any angle
				// that is not a multiple of 90 after this step, including -450 (which gives -90),
				// throws IllegalArgumentException.
				final int degreesNorm = (degrees + 360) % 360;
				switch (degreesNorm) {
				case 0:
				case 180:
					matrix.postTranslate(bitmap.getWidth(), 0);
					break;
				case 90:
				case 270:
					matrix.postTranslate(bitmap.getHeight(), 0);
					break;
				default:
					throw new IllegalArgumentException("Invalid degrees=" + degreesNorm);
				}
			}

			try {
				final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
				// createBitmap can return the same instance, and recycling it would destroy the
				// result. The source is recycled only when a new bitmap was made, so callers must
				// not use the passed bitmap afterwards.
				if (bitmap != rotatedBitmap) {
					bitmap.recycle();
				}
				return rotatedBitmap;
			} catch (OutOfMemoryError e) {
				return bitmap;
			}
		}

		return bitmap;
	}

	/**
	 * Uses the byte-size API each release offers. On KitKat and later, getAllocationByteCount
	 * includes memory kept from a reused, larger allocation.
	 */
	public static int bitmapSize(Bitmap bm) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			return bm.getRowBytes() * bm.getHeight();
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return bm.getByteCount();
		} else {
			return bm.getAllocationByteCount();
		}
	}

	/**
	 * A failed decode yields null, which rotate passes straight through, so callers must check for
	 * null.
	 */
	public static Bitmap readBmFromFile(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		int rotate = Exif.getOrientation(path);
		bm = rotate(bm, rotate);
		return bm;
	}

	/**
	 * A sampleSize of 2 halves each side, so a 4000x3000 file decodes to 2000x1500, a quarter of
	 * the pixels.
	 */
	public static Bitmap readBmFromFile(String path, int sampleSize, boolean purgable) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPurgeable = purgable;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		int rotate = Exif.getOrientation(path);
		bm = rotate(bm, rotate);

		return bm;
	}

	public static boolean writeBmToFile(Bitmap bm, String path, int qualityBound0_to100) {
		return writeBmToFile(bm, new File(path), qualityBound0_to100);
	}

	/**
	 * Always writes JPEG. The result is true when no exception was thrown, and the stream is
	 * closed on every path.
	 */
	public static boolean writeBmToFile(Bitmap bm, File file, int qualityBound0_to100) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, qualityBound0_to100, out);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when compress reports failure.
	 */
	public static byte[] writeBmToByte(Bitmap bm, int qualityBound0_to100) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (bm.compress(Bitmap.CompressFormat.JPEG, qualityBound0_to100, baos)) {
			return baos.toByteArray();
		}

		return null;
	}

	public static byte[] writeBmToByte(Bitmap bm) {
		return writeBmToByte(bm, 100);
	}

	/**
	 * Prefers the small thumbnail embedded in the EXIF data and returns it rotated, without
	 * cropping it to destWidth x destHeight. Only the fallback decode is center-cropped to that
	 * size.
	 */
	public static Bitmap thumbnailBitmap(String url, int destWidth, int destHeight) {
		Bitmap originBitmap;
		try {
			ExifInterface exif = new ExifInterface(url);

			byte[] thumData = exif.getThumbnail();
			if (thumData != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(thumData, 0, thumData.length);
				int rotate = Exif.getOrientation(exif);
				return rotate(bm, rotate);
			} else {
				originBitmap = readBmFromFile(url, 2, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			originBitmap = readBmFromFile(url, 2, true);
		}

		// OPTIONS_RECYCLE_INPUT recycles originBitmap, so only the returned thumbnail stays
		// usable.
		return ThumbnailUtils.extractThumbnail(originBitmap, destWidth, destHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static Bitmap getThumbnail(String url, int destWidth, int destHeight) {
		Bitmap originBitmap = readBmFromFile(url, 2, true);
		return ThumbnailUtils.extractThumbnail(originBitmap, destWidth, destHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * An embedded EXIF thumbnail is returned as is, and minArea is not applied to it.
	 */
	public static Bitmap smallBitmap(String url, int sampleSize, int minArea) {
		Bitmap originBitmap;
		try {
			ExifInterface exif = new ExifInterface(url);

			byte[] thumData = exif.getThumbnail();
			if (thumData != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(thumData, 0, thumData.length);
				int rotate = Exif.getOrientation(exif);
				return rotate(bm, rotate);
			} else {
				originBitmap = readBmFromFile(url, sampleSize, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			originBitmap = readBmFromFile(url, sampleSize, true);
		}

		// Only a short decoded image is enlarged. With minArea 200, a 300x150 decode becomes a
		// 200x200 center crop, while a 300x250 decode is returned unchanged.
		if (originBitmap.getHeight() < minArea) {
			originBitmap = ThumbnailUtils.extractThumbnail(originBitmap, minArea, minArea,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		return originBitmap;
	}

	public static boolean writeByteArryToFile(byte[] byteArr, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(byteArr);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Compares names one character at a time, mapping the digits '0' to '9' to the values 0 to 9.
	 * Digits therefore sort before every other character, including '.' and space.
	 */
	public static class NameAsc implements Comparator<File> {

		public int compare(File f1, File f2) {
			String f1FileName = f1.getName();
			String f2FileName = f2.getName();
			int ResultByAlphabet = 0;
			int f1Length = f1FileName.length();
			int f2Length = f2FileName.length();
			// Only the common prefix is compared. If one name is a prefix of the other, such as
			// "ab" and "abc", the result is 0 and they count as equal.
			for (int i = 0; i < f1Length && i < f2Length; i++) {
				char f1Char = f1FileName.charAt(i);
				char f2Char = f2FileName.charAt(i);
				if (f1Char >= 48 && f1Char <= 57) {
					f1Char -= 48;
				}
				if (f2Char >= 48 && f2Char <= 57) {
					f2Char -= 48;
				}
				ResultByAlphabet = f1Char - f2Char;
				if (ResultByAlphabet != 0) {
					break;
				}
			}
			return ResultByAlphabet;
		}
	}

	/**
	 * Sorts newest first: the file with the larger lastModified comes earlier.
	 */
	public static class ModifiedDate implements Comparator<File> {

		public int compare(File f1, File f2) {
			if (f1.lastModified() < f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() == f2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Sorts oldest first, the reverse of ModifiedDate.
	 */
	public static class ReverseModifiedDate implements Comparator<File> {

		public int compare(File f1, File f2) {
			if (f1.lastModified() > f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() == f2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Keyed by url. A task already stored under the same url is replaced in the map without being
	 * cancelled.
	 */
	public static void addImageLoaderTaskAndExec(HashMap<String, ImageLoaderTask> taskMap, String url,
			ImageLoaderTask task) {
		taskMap.put(url, task);
		task.execute("");
	}

	public static void clearImageLoaderTask(HashMap<String, ImageLoaderTask> taskMap) {
		if (taskMap != null && taskMap.size() > 0) {
			for (Map.Entry<String, ImageLoaderTask> entry : taskMap.entrySet()) {
				ImageLoaderTask task = entry.getValue();
				// Unfinished tasks are cancelled with interruption allowed; the map is then
				// emptied, so these tasks can no longer be reached through it.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
				}
			}
			taskMap.clear();
		}
	}

	/**
	 * In a Vibrator pattern the first value is the wait before the motor starts and the second is
	 * how long it runs. The repeat index -1 plays the pattern once.
	 */
	public static void vibration(Context context, long millisOnDelay, long millisOffDelay) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { millisOnDelay, millisOffDelay };
		vibrator.vibrate(pattern, -1);
	}

	public static void cancelPushByThreadId(Context context, long threadId) {
		// Cancels the stored notification only when the saved thread id matches. The default of -1
		// means nothing is cancelled when no thread id was saved.
		if (AbSetting.getLong(context, "pushThreadId", -1) == threadId) {
			int pushId = AbSetting.getInt(context, "pushID");
			NotificationManager mNotifyMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(pushId);
		}
	}

	/**
	 * Does nothing before KitKat. From KitKat on it starts the system prompt asking the user to
	 * make packageName the default SMS app.
	 */
	public static void setDefaultSmsApp(Context context, String packageName) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		context.startActivity(intent);
	}

	/**
	 * Action broadcast for SMS results, filtered on by registerSmsResultReceiver.
	 */
	static public String ACTION_SMS_RESULT = "so.sp.smartportal13.action.sms_result";

	/**
	 * Each registration must be paired with unregisterSmsResultReceiver on the same context.
	 * Unregistering a receiver that was never registered throws.
	 */
	public static void registerSmsResultReceiver(Context context, BroadcastReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(ACTION_SMS_RESULT));
	}

	public static void unregisterSmsResultReceiver(Context context, BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	public static void showKeyboard(View view) {
		// The keyboard is requested only if the view actually took focus.
		if (view.requestFocus()) {
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Deletes children before their parent, since a directory must be empty to be deleted. If
	 * listFiles fails (it returns null for an unreadable directory), the error is logged and the
	 * final delete then fails for a non-empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child);
				}
			}
		} catch (Exception e) {
			Log.i(Constant.TAG, "Utils, deleteRecursive, " + e.getMessage());
		}
		fileOrDirectory.delete();
	}

	/**
	 * Flattens the tree: every file at any depth is renamed directly into destDir, and the
	 * directories themselves stay in place. Files with the same name overwrite or fail according
	 * to renameTo.
	 */
	public static void moveRecursive(File fileOrDirectory, String destDir) {
		try {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					moveRecursive(child, destDir);
				}
			}
		} catch (Exception e) {
			Log.i(Constant.TAG, "Utils, deleteRecursive, " + e.getMessage());
		}
		if (fileOrDirectory.isFile())
			fileOrDirectory.renameTo(new File(destDir + File.separator + fileOrDirectory.getName()));
	}

	/**
	 * context must be an Activity, because of the cast below. The returned File is only where the
	 * camera is asked to save; it exists once the activity result for requestCode arrives.
	 */
	public static File callCamera(Context context, int requestCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;

		File f = new File(Constant.DIRECTORY_PHOTO_PATH);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d(Constant.TAG, "Utils, External Storage mounted");
		} else {
			Log.e(Constant.TAG, "Utils, External Storage unmounted");
		}
		// folder for the photo taken by the camera
		Utils.createFolderInExternal(context, f.getAbsolutePath());

		// The current time in milliseconds makes each name distinct, for example
		// IMG_1700000000000.jpg.
		photoFile = new File(f + File.separator + "IMG_" + new Date().getTime() + ".jpg");
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

		((Activity) context).startActivityForResult(takePictureIntent, requestCode);
		return photoFile;
	}

	/**
	 * Here width holds the longer side and height the shorter, and the longer side is capped at
	 * resizeMax. A 1920x1080 image with resizeMax 960 gives 960x540, and a 1080x1920 image gives
	 * 540x960.
	 */
	public static Bitmap scaleBitmap(File file, int resizeMax) {
		String srcImagePath = file.getAbsolutePath();
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(srcImagePath);
			// Both branches only choose which Exif.getOrientation overload reads the angle. An
			// IOException falls back to reading by path.
			if (exif.getThumbnail() != null) {
				rotate = Exif.getOrientation(exif);
			} else {
				rotate = Exif.getOrientation(srcImagePath);
			}
		} catch (IOException e) {
			e.printStackTrace();
			rotate = Exif.getOrientation(srcImagePath);
		}

		Bitmap srcBmp = BitmapFactory.decodeFile(srcImagePath);
		srcBmp = rotate(srcBmp, rotate);

		// resize
		Bitmap resizedBmp = null;
		int newWidth, newHeight, width, height;
		// A square image takes the else branch, and both sides come out as resizeMax.
		if (srcBmp.getWidth() > srcBmp.getHeight()) {
			width = srcBmp.getWidth();
			height = srcBmp.getHeight();
			newWidth = resizeMax;
			newHeight = height * resizeMax / width;
		} else {
			width = srcBmp.getHeight();
			height = srcBmp.getWidth();
			newWidth = height * resizeMax / width;
			newHeight = resizeMax;
		}

		// An image whose longer side is already within resizeMax is copied at its own size, not
		// enlarged.
		if (width > resizeMax) {
			resizedBmp = Bitmap.createScaledBitmap(srcBmp, newWidth, newHeight, true);
		} else {
			resizedBmp = Bitmap.createScaledBitmap(srcBmp, srcBmp.getWidth(), srcBmp.getHeight(), true);
		}
		return resizedBmp;
	}

	/**
	 * Scales the source so its longer side is at most 960, then saves it as JPEG at quality 100.
	 * The handler runs only if the write reports success.
	 */
	public static void copyBitmapFileWithCompleteAction(File srcFile, File dstFile, Runnable copyCompleteHandler) {
		Bitmap srcBmp = scaleBitmap(srcFile, 960);
		if (srcBmp != null) {
			if (writeBmToFile(srcBmp, dstFile, 100)) {
				if (copyCompleteHandler != null)
					copyCompleteHandler.run();
			}
		}
	}

	/**
	 * Copies nothing. The handler simply runs when both arguments are non-null.
	 */
	public static void copyMovieFileWithCompleteAction(File srcFile, Runnable copyCompleteHandler) {
		if ((srcFile != null) && (copyCompleteHandler != null)) {
			copyCompleteHandler.run();
		}
	}

	public static void copyFileWithCompleteAction(String srcPath, String dst, Runnable copyCompleteHandler) {
		copyFileWithCompleteAction(new File(srcPath), new File(dst), copyCompleteHandler);
	}

	public static void copyFileWithCompleteAction(File srcFile, File dstFile, Runnable copyCompleteHandler) {
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			// The handler runs only when at least one byte moved, so an empty source file is
			// copied but does not fire it.
			long transfered = inChannel.transferTo(0, inChannel.size(), outChannel);
			if (transfered > 0) {
				if (copyCompleteHandler != null) {
					copyCompleteHandler.run();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Channels are closed before the streams they came from. Any close that throws skips
			// the closes after it.
			try {
				if (outChannel != null)
					outChannel.close();
				if (inChannel != null)
					inChannel.close();
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the file overload, the handler runs even for an empty stream. The input stream is not
	 * closed here; the caller owns it.
	 */
	public static void copyFileWithCompleteAction(InputStream in, File dstFile, Runnable copyCompleteHandler) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dstFile);
			byte[] buf = new byte[10240];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			if (copyCompleteHandler != null) {
				copyCompleteHandler.run();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] readFromPathToBytes(String path) {

		byte[] data = null;
		try {
			FileInputStream f = new FileInputStream(new File(path));
			// Sizes the buffer from the file length cast to int. Any exception is printed and null
			// is returned.
			data = new byte[(int) new File(path).length()];
			f.read(data);
			f.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	public static void copyToClipboardText(Context context, String str) {
		// Null or empty text is ignored. Honeycomb and later use ClipData with the label "coupon";
		// older releases use the text-only clipboard.
		if (str != null && str.length() > 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(str);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("coupon", str);
				clipboard.setPrimaryClip(clip);
			}
		}
	}

	/**
	 * The vibration starts first and the text is copied right after, so the user feels the copy as
	 * it happens.
	 */
	public static void copyToClipboardTextWithVib(Context context, String str, long millisOnDelay, long millisOffDelay) {
		vibration(context, millisOnDelay, millisOffDelay);

		copyToClipboardText(context, str);
	}

	public static void shareText(Context context, String shareText) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		context.startActivity(sharingIntent);
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density. At 320 dpi, 10 dp becomes 20 px, and convertPixelsToDp
		// reverses it.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	public static String getMimeType(String fileUrl) {
		// With no dot, lastIndexOf gives -1 and the whole string is used as the extension. An
		// unknown extension returns "".
		int off = fileUrl.lastIndexOf(".");
		String extension = fileUrl.substring(off + 1);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
	}

	public static boolean isLockedScreen(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Counts a package only if it has a launch intent, so installed apps with no launcher activity
	 * report false.
	 */
	public static boolean isInstalledPkg(Context context, String packageName) {
		return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	}

	public static Spanned getColoredText(Context context, String text, int colorRes) {
		String toHtml = "<font color='" + getColorFromColorRes(context, colorRes) + "'>" + text + "</font>";
		return Html.fromHtml(toHtml);
	}

	/**
	 * Uppercase digits. hexToBytes accepts only these, and rejects lowercase.
	 */
	static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };

	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, 0, bytes.length);
	}

	public static String bytesToHex(byte[] bytes, int off, int len) {
		StringBuilder result = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// The byte is sign-extended. For 0xAB (-85), d & 0xF0 shifted right by 4 gives 10
			// ('A') and d & 0xF gives 11 ('B'), producing "AB".
			int d = bytes[off + i];
			result.append(hexDigits[(d & 0xF0) >>> 4]);
			result.append(hexDigits[d & 0xF]);
		}
		return result.toString();
	}

	/**
	 * Each pair of characters forms one byte: "1F" gives 1 and 'F' - ('A' - 10) = 15, so 0x1F.
	 * Lowercase or non-hex characters throw "invalid digit". An odd-length string runs past the
	 * end of the array and throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] hexToBytes(String hex) {
		char[] textChars = hex.toCharArray();
		byte[] result = new byte[textChars.length / 2];
		int resultLen = 0;
		for (int i = 0, l = textChars.length; i < l;) {
			int d = textChars[i++];
			if (d >= '0' && d < '0' + 10) {
				d -= '0';
			} else if (d >= 'A' && d < 'A' + 6) {
				d -= 'A' - 10;
			} else {
				throw new RuntimeException("invalid digit");
			}
			int d2 = textChars[i++];
			if (d2 >= '0' && d2 < '0' + 10) {
				d2 -= '0';
			} else if (d2 >= 'A' && d2 < 'A' + 6) {
				d2 -= 'A' - 10;
			} else {
				throw new RuntimeException("invalid digit");
			}
			result[resultLen++] = (byte) ((d << 4) | d2);
		}
		return result;
	}

}
