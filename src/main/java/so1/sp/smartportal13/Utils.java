/*
 * Static helpers for a chat-style app, built on a library base class. They map a talk id or key to
 * file paths under the app's internal files directory. They build custom or stock alert dialogs
 * that run Runnable callbacks, and launch popup, camera and share activities through Intents. They
 * also format colored titles, time intervals and file extensions. The methods that return an
 * AlertDialog inflate a layout, strip its frame through the base class, bind text and buttons, and
 * return the dialog unshown and non-cancelable, so the caller must call show(); the void alert,
 * alertWithAction, confirm and select variants show their dialog at once.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class Utils extends com.quariren.lib.Utils {
	/**
	 * Log tag used when shareFile and openCamera catch and log an IOException.
	 */
	private static final String TAG = "Utils";

	public static boolean exists(String pathname) {
		return new File(pathname).exists();
	}

	public static boolean save(Bitmap bm, String pathname) {
		// Returns whatever the base-class writer returns, so false means the bitmap was not
		// written.
		return writeBmToFile(bm, new File(pathname), 100);
	}

	/**
	 * The key becomes a file name under the talk root, e.g. key "42" gives <filesDir>/talk/42.jpg.
	 */
	public static boolean save(Bitmap bm, Context context, String key) {
		return save(bm, getPathName(context, key));
	}

	/**
	 * Loads the cached image for a key asynchronously. A task is built and handed, keyed by its
	 * path, to the base-class map-and-execute helper only when the file is present. When it is
	 * absent the map and the view are left untouched and false tells the caller to fetch the image
	 * elsewhere.
	 */
	public static boolean load(HashMap<String, ImageLoaderTask> taskMap, ImageView targetImageView, Context context, String key) {
		String pathname = getPathName(context, key);
		if (exists(pathname)) {
			ImageLoaderTask task = new ImageLoaderTask(pathname, targetImageView);
			addImageLoaderTaskAndExec(taskMap, pathname, task);
			return true;
		}
		return false;
	}

	public static boolean delete(String pathname) {
		return new File(pathname).delete();
	}

	public static String getTalkPath(Context context) {
		// Only builds the path string; nothing here creates the directory, which create(...) or
		// the base class must do first.
		return context.getFilesDir().getAbsolutePath() + File.separator + "talk";
	}

	public static String getFileName(String key) {
		// Always appends ".jpg" whatever the image format, so "abc" becomes "abc.jpg".
		return key + ".jpg";
	}

	public static String getPathName(Context context, String key) {
		return getTalkPath(context) + File.separator + getFileName(key);
	}

	/**
	 * Example: tid 7 and filepath "a.png" give <filesDir>/talk/7/a.png.
	 */
	public static String getPathName(Context context, long tid, String filepath) {
		return getTalkPath(context) + File.separator + tid + File.separator + filepath;
	}

	/**
	 * Builds the folder for a talk, or a temp folder keyed by rid, and optionally a fresh file
	 * name inside it. Example: tid 7, fileName "photo.png", current millis 1000 give
	 * <filesDir>/talk/7/1000.png. With tid -1 and rid 3 the same call gives
	 * <filesDir>/tmp/3/1000.png. Without a fileName only the folder path is returned.
	 */
	public static String getNewPathname(Context context, long tid, long rid, String fileName) {
		StringBuilder path = new StringBuilder();
		path.append(context.getFilesDir().getAbsolutePath()+File.separator);
		// tid가 -1이면 임시 폴더를 사용
		if (tid == -1L) {
			path.append("tmp").append(File.separator).append(rid);
		} else
			path.append("talk").append(File.separator).append(tid);
			// By the braces this if sits after the whole if/else, so it runs for both the tmp and
			// the talk folder.
			if(fileName!=null){
				// The extension keeps its dot. A name with no '.' makes lastIndexOf return -1, and
				// substring(-1) then throws StringIndexOutOfBoundsException.
				String extension = fileName.substring(fileName.lastIndexOf("."));
				// The new name depends only on the clock, so two calls in the same millisecond
				// with the same extension yield the same path.
				String name = System.currentTimeMillis() + extension;
				path.append(File.separator).append(name);
			}
		return path.toString();
	}

	public static String getNewPathname(Context context, long tid, long rid) {
		return getNewPathname(context, tid, rid, null);
	}

	/**
	 * rid 0 matters only when tid is -1, where this gives the <filesDir>/tmp/0 folder.
	 */
	public static String getNewPathname(Context context, long tid) {
		return getNewPathname(context, tid, 0, null);
	}

	/**
	 * Picks its folder the same way getNewPathname does and passes it as a path relative to the
	 * files directory to the base-class folder creator.
	 */
	public static void create(Context context, long tid, long rid) {
		String folder = "";
		if (tid == -1L) {
			folder = "tmp" + File.separator + rid;
		} else
			folder = "talk" + File.separator + tid;
		createFolderInFiles(context, folder);
	}

	/**
	 * Recursively removes the whole folder for the talk (talk/<tid>, or tmp/0 when tid is -1)
	 * through the base class.
	 */
	public static void delete(Context context, long tid) {
		deleteRecursive(new File(getNewPathname(context, tid)));
	}

	/**
	 * Uses the same path and the same recursive delete as delete(Context, long).
	 */
	public static void move(Context context, long tid) {
		deleteRecursive(new File(getNewPathname(context, tid)));
	}

	public static String getString(int i) {
		// Formats through String.format, which applies the default locale.
		return String.format("%d", i);
	}

	public static AlertDialog confirm(Context context, int dialogId, int title, int msg, int ok, Runnable action) {
		// Same as confirmWithCancelAction with no cancel callback.
		return confirmWithCancelAction(context, dialogId, title, msg, ok, null, action);
	}

	public static AlertDialog confirmWithCancelAction(Context context, int dialogId, int title, int msg, int ok, final Runnable cancelAction, final Runnable action) {
		// Each id of -1 becomes an empty string. The String overload then shows the app name and
		// the ok label for empty title and ok, and an empty message.
		return confirmWithCancelAction(context, dialogId, title != -1 ? context.getString(title) : "", msg != -1 ? context.getString(msg) : "", ok != -1 ? context.getString(ok) : "", cancelAction, action);
	}

	public static AlertDialog confirmWithCancelAction(Context context, int dialogId, String title, String msg, String ok, final Runnable cancelAction, final Runnable action) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// A custom dialogId layout must contain the ids title, msg, btn_ok and btn_cancel; a
		// missing one gives a null view and a NullPointerException below.
		View v = inflater.inflate(dialogId == -1 ? R.layout.dialog_msg : dialogId, null);
		dialog.setView(v);
		Utils.removeFrameOfCustomDialog(dialog, v);
		final TextView titleTextView;
		titleTextView = (TextView) v.findViewById(R.id.title);
		if (!title.isEmpty()) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(R.string.app_name);
		}
		TextView msgTextView = (TextView) v.findViewById(R.id.msg);
		msgTextView.setText(msg);
		TextView okTextView = (TextView) v.findViewById(R.id.btn_ok);
		okTextView.setVisibility(View.VISIBLE);
		if (!ok.isEmpty()) {
			okTextView.setText(ok);
		} else {
			okTextView.setText(R.string.ok);
		}
		// The callback runs before dismiss, so it still sees the dialog open.
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != action) {
					action.run();
				}
				dialog.dismiss();
			}
		});
		TextView cancelTextView = (TextView) v.findViewById(R.id.btn_cancel);
		cancelTextView.setVisibility(View.VISIBLE);
		cancelTextView.setText(R.string.cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != cancelAction) {
					cancelAction.run();
				}
				// cancel() rather than dismiss() fires an OnCancelListener set by the caller, as
				// well as any dismiss listener.
				dialog.cancel();
			}
		});
		// Back and outside taps do nothing, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		return dialog;
	}

	public static AlertDialog confirm(Context context, int title, int msg, int ok, final Runnable action) {
		// Goes to the int-id overload without a layout id, which does not map -1 ids.
		return confirmWithCancelAction(context, title, msg, ok, null, action);
	}

	/**
	 * Unlike the overload with a dialogId, no id is checked for -1. Each title, msg and ok must be
	 * a real string resource, since setText(int) throws Resources.NotFoundException otherwise.
	 */
	public static AlertDialog confirmWithCancelAction(Context context, int title, int msg, int ok, final Runnable cancelAction, final Runnable action) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_msg, null);
		dialog.setView(v);
		Utils.removeFrameOfCustomDialog(dialog, v);
		((TextView) v.findViewById(R.id.title)).setText(title);
		((TextView) v.findViewById(R.id.msg)).setText(msg);
		final TextView okTextView = (TextView) v.findViewById(R.id.btn_ok);
		okTextView.setVisibility(View.VISIBLE);
		okTextView.setText(ok);
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != action) {
					action.run();
				}
				dialog.dismiss();
			}
		});
		final TextView cancelTextView = (TextView) v.findViewById(R.id.btn_cancel);
		cancelTextView.setVisibility(View.VISIBLE);
		cancelTextView.setText(R.string.cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != cancelAction) {
					cancelAction.run();
				}
				dialog.cancel();
			}
		});
		dialog.setCancelable(false);
		return dialog;
	}

	public static Context getContextThemeWrapper(Context context) {
		// The stock-builder dialogs below (alert, alertWithAction, confirm, select) take this Holo
		// Light wrapper instead of the caller's theme.
		return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
	}

	public static void alert(Context context, int title, int msg) {
		Builder alertDialogBuilder = new Builder(getContextThemeWrapper(context));
		alertDialogBuilder.setTitle(title);
		// Only the file-size-limit message has a format argument. It is filled with
		// Constant.POST_MAX_SIZE, while other ids are shown as they are.
		if (msg == R.string.file_size_limit) {
			alertDialogBuilder.setMessage(String.format(context.getString(msg), Constant.POST_MAX_SIZE));
		} else {
			alertDialogBuilder.setMessage(msg);
		}
		// A null listener means OK only closes the dialog.
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void alert(Context context, int title, String msg) {
		Builder alertDialogBuilder = new Builder(getContextThemeWrapper(context));
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void alert(Context context, String title, String msg) {
		Builder alertDialogBuilder = new Builder(getContextThemeWrapper(context));
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void alertWithAction(final Context context, int icon, int title, int msg, final Runnable action) {
		// With a null action, OK only closes. The builder's dialog stays cancelable, so Back also
		// closes it without running the action.
		OnClickListener onClickListener = null;
		if (null != action) {
			onClickListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					action.run();
				}
			};
		}
		Builder alertDialogBuilder = new Builder(getContextThemeWrapper(context));
		// -1 means no icon.
		if (icon != -1) {
			alertDialogBuilder.setIcon(icon);
		}
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void confirm(Context context, int title, int msg, final Runnable action) {
		OnClickListener onClickListener = null;
		if (null != action) {
			onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (null != action) {
						action.run();
					}
				}
			};
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getContextThemeWrapper(context));
		alert.setTitle(title).setMessage(msg).setPositiveButton(android.R.string.yes, onClickListener);
		// "No" has no listener and only closes.
		alert.setNegativeButton(android.R.string.no, null);
		alert.create().show();
	}

	public static void select(Context context, int title, CharSequence[] items, final Runnable[] actions) {
		// Actions are matched to items by index, so actions needs at least items.length entries. A
		// null entry makes that item only close the list, since tapping an item dismisses a
		// setItems dialog.
		OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (null != actions[which]) {
					actions[which].run();
				}
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(getContextThemeWrapper(context));
		alert.setTitle(title).setItems(items, onClickListener).setNegativeButton(android.R.string.cancel, null);
		alert.create().show();
	}

	public static AlertDialog showPopupMsgWithAction(Context context, int icon, int title, int msg, int titleColor, final Runnable action) {
		// Resolves the ids, with -1 becoming "", then uses the default layout through the String
		// overload.
		return showPopupMsgWithAction(context, icon, title != -1 ? context.getString(title) : "", msg != -1 ? context.getString(msg) : "", titleColor, action);
	}

	public static AlertDialog showPopupMsgWithAction(Context context, int dialogId, int icon, int title, int msg, int titleColor, final Runnable action) {
		// Like the overload above but with a layout id, which goes straight to the String version.
		return showPopupMsgWithAction(context, dialogId, icon, title != -1 ? context.getString(title) : "", msg != -1 ? context.getString(msg) : "", titleColor, action);
	}

	public static AlertDialog showPopupMsgWithAction(Context context, int icon, String title, String msg, int titleColor, final Runnable action) {
		// dialogId -1 selects the default dialog_msg layout.
		return showPopupMsgWithAction(context, -1, icon, title, msg, titleColor, action);
	}

	/**
	 * Single-button message dialog. Unlike the Spanned overload, an empty title stays empty here.
	 * The icon view changes only when icon isn't -1, and titleColor is a color resource id, not an
	 * ARGB value.
	 */
	public static AlertDialog showPopupMsgWithAction(Context context, int dialogId, int icon, String title, String msg, int titleColor, final Runnable action) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(dialogId == -1 ? R.layout.dialog_msg : dialogId, null);
		dialog.setView(v);
		Utils.removeFrameOfCustomDialog(dialog, v);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
		if (icon != -1) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(icon);
		}
		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		titleTextView.setText(title);
		if (titleColor != -1) {
			titleTextView.setTextColor(context.getResources().getColor(titleColor));
		}
		((TextView) v.findViewById(R.id.msg)).setText(msg);
		final TextView btnOk = (TextView) v.findViewById(R.id.btn_ok);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != action) {
					action.run();
				}
				// Clearing the dismiss listener first keeps a listener set by the caller from
				// firing on OK, so it runs only when the dialog is closed in other ways.
				dialog.setOnDismissListener(null);
				dialog.dismiss();
			}
		});
		// With no cancel button bound and cancelling off, OK is the only way to close the dialog.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * List dialog with a cancel button. Each tap on row N runs actions[N] and then dismisses.
	 */
	public static AlertDialog showPopupListWithAction(final Context context, int title, int titleColor, final String[] items, final Runnable[] actions) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_list, null);
		dialog.setView(v);
		// The frame is removed only below Android Q; from Q on the dialog keeps the default frame.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Utils.removeFrameOfCustomDialog(dialog, v);
		}
		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		// -1 falls back to the upload string.
		titleTextView.setText(title == -1 ? R.string.upload : title);
		if (titleColor != -1) {
			titleTextView.setTextColor(context.getResources().getColor(titleColor));
		}
		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_item, R.id.text, items));
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Runs without a null check, so every entry must be non-null and actions must
				// cover every item.
				actions[position].run();
				dialog.dismiss();
			}
		});
		final TextView btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
		btnCancel.setText(R.string.cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Same as the String-message overload, but the message keeps its spans and an empty title
	 * falls back to the app name.
	 */
	public static AlertDialog showPopupMsgWithAction(Context context, int dialogId, int icon, String title, Spanned msg, int titleColor, final Runnable action) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(dialogId == -1 ? R.layout.dialog_msg : dialogId, null);
		dialog.setView(v);
		Utils.removeFrameOfCustomDialog(dialog, v);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
		if (icon != -1) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(icon);
		}
		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		if (!title.isEmpty()) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(R.string.app_name);
		}
		if (titleColor != -1) {
			titleTextView.setTextColor(context.getResources().getColor(titleColor));
		}
		((TextView) v.findViewById(R.id.msg)).setText(msg);
		final TextView btnOk = (TextView) v.findViewById(R.id.btn_ok);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != action) {
					action.run();
				}
				dialog.setOnDismissListener(null);
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Like showPopupListWithAction, but it always removes the frame, shows the bitmap and its
	 * divider above the list, and labels the dismiss button "close". The title must be a real
	 * resource id, as -1 is not mapped.
	 */
	public static AlertDialog showPopupListAndImageWithAction(Context context, int title, int titleColor, Bitmap imageBitmap, final String[] items, final Runnable[] actions) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_list, null);
		dialog.setView(v);
		Utils.removeFrameOfCustomDialog(dialog, v);
		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		titleTextView.setText(title);
		if (titleColor != -1) {
			titleTextView.setTextColor(context.getResources().getColor(titleColor));
		}
		ImageView imageView = (ImageView) v.findViewById(R.id.img);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(imageBitmap);
		v.findViewById(R.id.img_divider).setVisibility(View.VISIBLE);
		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_item, R.id.text, items));
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				actions[position].run();
				dialog.dismiss();
			}
		});
		final TextView btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
		btnCancel.setText(R.string.close);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Opens PopupActivity with an image resource. isStartActivityResult needs an Activity context
	 * so that reqCode comes back to it.
	 */
	public static void showPopup(Context context, int resId, int resultTextId, String resultPrefKey, boolean isStartActivityResult, int reqCode) {
		Intent i = new Intent(context, PopupActivity.class);
		i.putExtra("popupImg", resId);
		// chkText and skipKey are added only together, and only when resultTextId isn't -1.
		if (resultTextId != -1) {
			i.putExtra("chkText", resultTextId);
			i.putExtra("skipKey", resultPrefKey);
		}
		if (isStartActivityResult) {
			((Activity) context).startActivityForResult(i, reqCode);
		} else {
			context.startActivity(i);
		}
	}

	public static void showPopup(Context context, String title, int iconId, int resId, int resultTextId, String resultPrefKey, boolean isStartActivityResult, int reqCode) {
		Intent i = new Intent(context, PopupActivity.class);
		// This overload sends resId under "popupText" rather than "popupImg", and adds the icon
		// and title.
		i.putExtra("popupText", resId);
		i.putExtra("icon", iconId);
		i.putExtra("title", title);
		if (resultTextId != -1) {
			i.putExtra("chkText", resultTextId);
			i.putExtra("skipKey", resultPrefKey);
		}
		if (isStartActivityResult) {
			((Activity) context).startActivityForResult(i, reqCode);
		} else {
			context.startActivity(i);
		}
	}

	public static void showPopupMsgOnLocked(Context context, int resId, int titleId, int msgId, int titleColor, String point, int reqCode) {
		// Both ids must be real resources; -1 is not handled here.
		showPopupMsgOnLocked(context, resId, context.getString(titleId), context.getString(msgId), titleColor, point, reqCode);
	}

	public static void showPopupMsgOnLocked(Context context, int resId, String title, String msg, int titleColor, String point, int reqCode) {
		// Passes the title color as a resource id under "titleColorId" and the point string under
		// "url".
		Intent i = new Intent(context, PopupOnLockedActivity.class);
		i.putExtra("iconId", resId);
		i.putExtra("title", title);
		i.putExtra("msg", msg);
		i.putExtra("titleColorId", titleColor);
		i.putExtra("url", point);
		// NEW_TASK lets this start from a non-Activity context. CLEAR_TOP ends any activities
		// above an existing PopupOnLockedActivity instead of stacking a second one. When reqCode
		// is not -1, the context must still be an Activity, and NEW_TASK is dropped: with it the
		// result would come back cancelled at once.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (reqCode != -1) {
			i.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(i, reqCode);
		} else {
			context.startActivity(i);
		}
	}

	public static void showPopupMsgOnLocked(Context context, String title, String url) {
		// The title argument travels as "msg" with an empty "title", and "gps" is set to true.
		Intent intent = new Intent(context, PopupOnLockedActivity.class);
		intent.putExtra("msg", title);
		intent.putExtra("title", "");
		intent.putExtra("url", url);
		intent.putExtra("gps", true);
		// Always NEW_TASK with no result request, so any Context can call this.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * This is a linear scan of every contact phone row. Stored numbers have only '-' removed
	 * before an exact comparison, so phoneNum must be formatted the same way: spaces or a country
	 * prefix never match. A null cursor or a null number throws. With no match the result is the
	 * noname string.
	 */
	public static String getNameByPhone(Context context, String phoneNum) {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
		// No selection is given, so every phone row of every contact is read.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				// Indexes follow the projection, with 1 for NUMBER and 2 for DISPLAY_NAME.
				// Example: stored "010-1234-5678" becomes "01012345678" and matches only that
				// exact string.
				String phoneNumber = cursor.getString(1);
				phoneNumber = phoneNumber.replace("-", "");
				String name = cursor.getString(2);
				if (phoneNumber.equals(phoneNum)) {
					// The first matching row wins, so a number saved under two contacts returns
					// whichever the provider lists first.
					cursor.close();
					return name;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return context.getString(R.string.noname);
	}

	// 현재 시각부터 내일 hour시 min분까지의 인터벌.
	public static long getIntervalMililisAtTommorow(long now, int hour, int min) {
		// Example: now 22:30 with hour 7 and min 0 gives tomorrow 07:00 minus now, 30,600,000 ms.
		// Today's slot is never used, so now 05:00 with hour 7 gives 26 hours.
		Calendar curCal = Calendar.getInstance();
		curCal.setTimeInMillis(now);
		Calendar targetCal = Calendar.getInstance();
		targetCal.setTimeInMillis(now);
		// 시/분을 지정하고 초/밀리초를 0으로 맞추고
		targetCal.set(Calendar.HOUR_OF_DAY, hour);
		targetCal.set(Calendar.MINUTE, min);
		targetCal.set(Calendar.SECOND, 0);
		// Calendar.add handles month and year rollover, and keeps the wall-clock time across a DST
		// change, so the result is not always a whole number of 24-hour days.
		targetCal.set(Calendar.MILLISECOND, 0);
		// 날짜를 +1 하면 다음날 지정 시각이 된다
		targetCal.add(Calendar.DAY_OF_MONTH, 1);
		// 다음날 지정 시각에서 현재 시각을 빼면 인터벌 시간이 나옴
		return targetCal.getTimeInMillis() - curCal.getTimeInMillis();
	}

	// 현재 시각부터 오늘 hour시까지의 인터벌 (이미 지났으면 음수).
	public static long getIntervalMililisAtHour(long now, int hour) {
		// Example: now 10:15 with hour 12 gives 6,300,000 ms; with hour 9 it gives -4,500,000. The
		// default lenient Calendar turns hour 24 into 00:00 of the next day.
		Calendar curCal = Calendar.getInstance();
		curCal.setTimeInMillis(now);
		Calendar targetCal = Calendar.getInstance();
		targetCal.setTimeInMillis(now);
		// 시를 지정하고 분/초/밀리초를 0으로 맞추고
		targetCal.set(Calendar.HOUR_OF_DAY, hour);
		targetCal.set(Calendar.MINUTE, 0);
		targetCal.set(Calendar.SECOND, 0);
		targetCal.set(Calendar.MILLISECOND, 0);
		return targetCal.getTimeInMillis() - curCal.getTimeInMillis();
	}

	public static void setActionBarTitle(FragmentActivity activity, int titleId, int cntStrId, int cnt) {
		// The activity must be a BaseActionBarActivity or the cast throws. The title uses color_6
		// and the count uses talk_cnt_color.
		Spanned t = Utils.getColoredTitle(activity, titleId, R.color.color_6, cntStrId, R.color.talk_cnt_color, cnt);
		((BaseActionBarActivity) activity).getSupportActionBar().setTitle(t);
	}

	public static void setActionBarTitle(FragmentActivity activity, String title, String subTitle, int cnt) {
		Spanned t = Utils.getColoredTitle(activity, title, R.color.color_6, subTitle, R.color.talk_cnt_color, cnt);
		((BaseActionBarActivity) activity).getSupportActionBar().setTitle(t);
	}

	/**
	 * Builds an HTML font-tagged string and parses it. When cntStr is non-null, cnt and total are
	 * each formatted with that pattern and joined by "/", e.g. "%d" with 3 and 10 gives "3/10".
	 * title is inserted unescaped, so any '<' or '&' in it is read as markup.
	 */
	public static Spanned getColoredTitle(Context context, String title, int textColorId, String cntStr, int cntColorId, int cnt, int total) {
		String html = "<font color='" + getColorFromColorRes(context, textColorId) + "'>" + title + "</font>";
		if (cntStr != null) {
			html += " <font color='" + getColorFromColorRes(context, cntColorId) + "'>" + String.format(cntStr, cnt) + "/" + String.format(cntStr, total) + "</font>";
		}
		return Html.fromHtml(html);
	}

	public static Spanned getColoredTitle(Context context, int titleId, int textColorId, int cntStrId, int cntColorId, int cnt, int total) {
		// cntStrId -1 passes null, which drops the count part.
		return getColoredTitle(context, context.getString(titleId), textColorId, cntStrId != -1 ? context.getString(cntStrId) : null, cntColorId, cnt, total);
	}

	public static Spanned getColoredText(Context context, String title, int textColorId, String cntStr, int cntColorId) {
		// Same coloring as getColoredTitle, but cntStr is appended as it is with no number
		// formatting.
		String html = "<font color='" + getColorFromColorRes(context, textColorId) + "'>" + title + "</font>";
		if (cntStr != null) {
			html += " <font color='" + getColorFromColorRes(context, cntColorId) + "'>" + cntStr + "</font>";
		}
		return Html.fromHtml(html);
	}

	public static void copy(File from, File to, Runnable onEnd) {
		Utils.copyFileWithCompleteAction(from, to, onEnd);
	}

	public static void shareFile(Context context, String path, final Runnable onFail) {
		File shareFile = null;
		try {
			// Copies to a temp file in the external cache, keeping the source extension after
			// "_share". A path with no '.' throws StringIndexOutOfBoundsException, which the
			// IOException catch does not take.
			File file = File.createTempFile("SmartProtal", "_share" + path.substring(path.lastIndexOf(".")), context.getExternalCacheDir());
			Utils.copyFileWithCompleteAction(new File(path), file, null);
			shareFile = file;
		} catch (IOException e) {
			Log.e(TAG, e + "");
		}
		// shareFile stays null only when the temp file could not be made, which is the one case
		// where onFail runs.
		if (null != shareFile) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			// The copy goes out through the app's FileProvider (its external cache path), which
			// grants the receiver a read; a file URI would throw when it leaves the app.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shareFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
		} else {
			if (null != onFail) {
				onFail.run();
			}
		}
	}

	/**
	 * Returns a new bitmap: the original with the overlay drawn at double size, centered, at alpha
	 * 125 of 255. Example: a 400x300 original with a 50x40 overlay gives a 100x80 mark at left 150
	 * and top 110.
	 */
	public static Bitmap overlayMark(Bitmap original, Bitmap overlay) {
		Bitmap bmOverlay = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
		Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay, overlay.getWidth() * 2, overlay.getHeight() * 2, false);
		int left = (original.getWidth() / 2 - scaledOverlay.getWidth() / 2);
		int top = (original.getHeight() / 2 - scaledOverlay.getHeight() / 2);
		Paint paint = new Paint();
		paint.setAlpha(125);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(scaledOverlay, left, top, paint);
		// The original and the scaled copy are recycled, so the caller must not use original after
		// this call. The overlay argument itself is not recycled.
		if (original != bmOverlay) {
			original.recycle();
		}
		if (scaledOverlay != bmOverlay) {
			scaledOverlay.recycle();
		}
		return bmOverlay;
	}

	/**
	 * Starts the camera with an output URI and returns the target file, or null (and nothing is
	 * started) when no file could be made. The context must be an Activity, and the picture
	 * arrives through onActivityResult with reqCode.
	 */
	public static File openCamera(Context context, int reqCode) {
		File tmp = null;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = System.currentTimeMillis() + ".jpg";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Below Q the target is in the shared DCIM/Camera folder, which is not created here.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
			tmp = new File(path + fileName);
		} else {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			try {
				// createTempFile puts random digits between prefix and suffix, so the name is the
				// millis, ".jpg", digits, then ".jpg" again.
				tmp = File.createTempFile(fileName, ".jpg", dir);
			} catch (IOException e) {
				Log.d(TAG, e + "");
			}
		}
		if (tmp != null) {
			Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", tmp);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			((Activity) context).startActivityForResult(takePictureIntent, reqCode);
		} else
			return null;

		return tmp;
	}

	/**
	 * The first row's DATA column, or null when there is no row or no such column.
	 */
	public static String getPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		// A new cursor sits before the first row, so this moveToNext reads row one.
		String path = cursor.moveToNext() && column != -1 ? cursor.getString(column) : null;
		cursor.close();
		return path;
	}

	public static File takePicture(Context context, int reqCode) {
		// From Android M on, the FileProvider-based openCamera is used; older versions use the
		// base-class callCamera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return openCamera(context, reqCode);
		} else {
			return callCamera(context, reqCode);
		}
	}

	/**
	 * Text after the last '.', without the dot, or null when there is none. Examples: "a.tar.gz"
	 * gives "gz", a trailing '.' gives "", and "dir.v2/file" gives "v2/file" because dots in
	 * folder names also count.
	 */
	public static String getExtension(String path) {
		String ext = null;
		int idx = path.lastIndexOf(".");
		if (idx != -1) {
			ext = path.substring(idx + 1);
		}
		return ext;
	}

	/**
	 * Case-insensitive, so "IMG.JPG" matches; a path with no dot is false.
	 */
	public static boolean isSupportedImage(String path) {
		String ext = getExtension(path);
		if (ext != null) {
			ext = ext.toLowerCase();
			return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif");
		}
		return false;
	}

	/**
	 * Only the mp4 extension counts, in any letter case.
	 */
	public static boolean isSupportedVideo(String path) {
		String ext = getExtension(path);
		if (ext != null) {
			ext = ext.toLowerCase();
			return ext.equals("mp4");
		}
		return false;
	}

	public static String getRecommender(Context c) {
		return "demo0000000001";
	}

}
