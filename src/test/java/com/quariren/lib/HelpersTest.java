/*
 * Exercises the small helpers of com.quariren.lib under Robolectric: SearchHelper, Crypto, Exif
 * with ImageLoaderTask, WeakRefHandler, the date, file, dialog and notification helpers of Utils,
 * and AbSetting. Each test makes its own files under the app's files directory, or its own views.
 * Several tests must idle the main looper or wait for background tasks before they assert.
 */
package com.quariren.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Writes a blank JPEG of w×h and then sets its EXIF orientation tag, so the pixels and the tag
	 * can disagree.
	 */
	private File jpeg(String name, int w, int h, int orientation) throws Exception {
		File f = new File(ctx.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return f;
	}

	/**
	 * The size of the bitmap a loader put into the view, as "WxH".
	 */
	private static String size(ImageView view) {
		Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bm.getWidth() + "x" + bm.getHeight();
	}

	@Test
	public void searchClearButtonFollowsTheText() {
		EditText text = new EditText(ctx);
		ImageButton clear = new ImageButton(ctx);
		List<String> searched = new ArrayList<>();
		SearchHelper helper = new SearchHelper(text, clear);
		helper.setOnAfterTextChangedListener(s -> searched.add(s.toString()));

		text.setText("김");
		// Text in the box shows the clear button. Clicking it empties the text and hides the
		// button again.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", text.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		helper.recentChanged();
		text.setText("이");
		helper.recentChanged();
		// The listener must see exactly these values in this order. Changing when it fires on the
		// clear click or on recentChanged changes this list.
		assertEquals(Arrays.asList("김", "", "이", "이"), searched);
	}

	@Test
	public void cryptoGivesThirtyTwoRandomBytes() {
		byte[] key = Crypto.generateRandomCipherKey();
		// Each key is 32 random bytes, two keys differ, and the hex helpers round-trip them.
		assertEquals(32, key.length);
		assertFalse(Arrays.equals(key, Crypto.generateRandomCipherKey()));
		assertArrayEquals(key, Utils.hexToBytes(Utils.bytesToHex(key)));
	}

	@Test
	public void imageLoaderLoadsAndRotatesAPictureIntoItsView() throws Exception {
		File photo = jpeg("photo.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
		// The orientation is read both from the path and from the raw bytes.
		assertEquals(90, Exif.getOrientation(photo.getPath()));
		assertEquals(90, Exif.getOrientation(Files.readAllBytes(photo.toPath())));

		HashMap<String, ImageLoaderTask> tasks = new HashMap<>();
		ImageView full = new ImageView(ctx);
		ImageView thumb = new ImageView(ctx);
		ImageView none = new ImageView(ctx);
		Utils.addImageLoaderTaskAndExec(tasks, "full", new ImageLoaderTask(photo.getPath(), full));
		ImageLoaderTask small = new ImageLoaderTask(photo.getPath(), thumb);
		// Asks for an 8x6 thumbnail.
		small.setThumbnail(8, 6);
		Utils.addImageLoaderTaskAndExec(tasks, "thumb", small);
		Utils.addImageLoaderTaskAndExec(tasks, "none", new ImageLoaderTask(photo.getPath() + ".gone", none));
		// The loaders run as AsyncTasks, so the test waits for all three to finish before it looks
		// at the views.
		StandIn.await(() -> tasks.values().stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
		// The 40x20 picture tagged ROTATE_90 loads as 20x40, because the rotation swaps width and
		// height.
		assertEquals("20x40", size(full));
		// The thumbnail comes out at exactly the 8x6 that was asked for.
		assertEquals("8x6", size(thumb));
		// A path with no file behind it leaves the view without a drawable.
		assertNull(none.getDrawable());
		Utils.clearImageLoaderTask(tasks);
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void weakRefHandlerForwardsToALiveTarget() {
		List<Integer> got = new ArrayList<>();
		WeakRefHandler.IOnHandlerMessage target = msg -> got.add(msg.what);
		// The message is posted to the main looper, so the looper must idle before the target sees
		// its what.
		new WeakRefHandler(target).sendEmptyMessage(3000);
		shadowOf(getMainLooper()).idle();
		assertEquals(Collections.singletonList(3000), got);
	}

	@Test
	public void datesFollowTheirResourceFormats() {
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
		long day = 24L * 60 * 60 * 1000;
		Date now = new Date();
		// formatDayWithToday gives "오늘" for today, "어제" for yesterday and a full date otherwise.
		// formatDayOrTime gives the time for today, "어제" for yesterday and the month and day
		// otherwise.
		assertEquals("오늘", Utils.formatDayWithToday(ctx, now));
		assertEquals("어제", Utils.formatDayWithToday(ctx, new Date(now.getTime() - day)));
		assertEquals("어제", Utils.formatDayOrTime(ctx, new Date(now.getTime() - day)));
		Date old = new Date(115, 2, 7); // 2015-03-07
		assertEquals("2015년 3월 7일", Utils.formatDayWithToday(ctx, old));
		assertEquals("3월 7일", Utils.formatDayOrTime(ctx, old));
		assertEquals(Utils.formatTime(ctx, now), Utils.formatDayOrTime(ctx, now));
	}

	@Test
	public void fileHelpersCopyScaleMoveAndDelete() throws Exception {
		List<String> done = new ArrayList<>();
		assertTrue(Utils.createFolderInFiles(ctx, "tmp/5"));
		File tmp = new File(ctx.getFilesDir(), "tmp/5");
		File big = jpeg("big.jpg", 1920, 960, ExifInterface.ORIENTATION_NORMAL);
		Utils.copyBitmapFileWithCompleteAction(big, new File(tmp, "a.jpg"), () -> done.add("bitmap"));
		Bitmap scaled = BitmapFactory.decodeFile(new File(tmp, "a.jpg").getPath());
		// The bitmap copy of the 1920x960 source comes out at 960x480, half of each side.
		assertEquals(960, scaled.getWidth());
		assertEquals(480, scaled.getHeight());

		assertTrue(Utils.writeByteArryToFile("메모".getBytes("UTF-8"), tmp + "/b.txt"));
		Utils.copyFileWithCompleteAction(tmp + "/b.txt", tmp + "/c.txt", () -> done.add("file"));
		assertTrue(Utils.existFile(tmp + "/c.txt"));
		new File(tmp, "empty").createNewFile();
		Utils.copyFileWithCompleteAction(tmp + "/empty", tmp + "/d", () -> done.add("empty"));
		// Copying an empty file still creates the target but never runs its completion action, so
		// "empty" is missing from done.
		assertEquals(Arrays.asList("bitmap", "file"), done);

		assertTrue(Utils.createFolderInFiles(ctx, "talk/9"));
		File talk = new File(ctx.getFilesDir(), "talk/9");
		// moveRecursive puts the files of tmp into talk/9, and tmp itself is then deleted.
		Utils.moveRecursive(tmp, talk.getPath());
		Utils.deleteRecursive(tmp);
		assertFalse(tmp.exists());
		String[] moved = talk.list();
		Arrays.sort(moved);
		// All five files arrive: the scaled copy, both text copies and both empty files.
		assertArrayEquals(new String[] { "a.jpg", "b.txt", "c.txt", "d", "empty" }, moved);

		assertEquals("image/jpeg", Utils.getMimeType(moved[0]));
		// An unknown extension and a name with no extension both give an empty type.
		assertEquals("", Utils.getMimeType(talk + "/b.hwp9"));
		assertEquals("", Utils.getMimeType(talk + "/empty"));
	}

	@Test
	public void customDialogLosesItsFrame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View custom = new FrameLayout(activity);
		AlertDialog dialog = new AlertDialog.Builder(activity).setView(custom).create();
		// Called before show, it leaves no background on any ancestor of the custom view once the
		// dialog is up.
		Utils.removeFrameOfCustomDialog(dialog, custom);
		dialog.show();
		shadowOf(getMainLooper()).idle();
		for (ViewParent p = custom.getParent(); p instanceof View; p = p.getParent())
			assertNull(p.toString(), ((View) p).getBackground());
	}

	@Test
	public void pushOfAThreadIsCancelledThroughTheStoredSettings() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(13579, new Notification.Builder(ctx, "talk").setSmallIcon(android.R.drawable.stat_notify_chat).build());
		// The push's notification id and its thread are stored as settings. Cancelling by thread 8
		// leaves the notification, and cancelling by 9 removes it.
		so1.sp.smartportal13.AbSetting.putInt(ctx, "pushID", 13579);
		so1.sp.smartportal13.AbSetting.putLong(ctx, "pushThreadId", 9);
		Utils.cancelPushByThreadId(ctx, 8);
		assertEquals(1, shadowOf(nm).size());
		Utils.cancelPushByThreadId(ctx, 9);
		assertEquals(0, shadowOf(nm).size());

		// This package's AbSetting returns "" for a missing string and the given default for a
		// missing int.
		assertEquals("", AbSetting.getString(ctx, "memo"));
		AbSetting.putString(ctx, "memo", "메모");
		assertEquals("메모", AbSetting.getString(ctx, "memo"));
		assertEquals(7, AbSetting.getInt(ctx, "missing", 7));
	}
}
