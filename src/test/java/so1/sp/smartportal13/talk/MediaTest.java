/*
 * Robolectric tests for picture and video talks. They cover picking pictures through the album and
 * gallery screens and the camera, the image slider's GIF playback, zoom, menu toggling, save,
 * share, info and delete, the video size limit, video playback and sharing, and recycled list
 * rows. setUp installs MediaHost, which supplies the device's pictures. room() opens a one-to-one
 * room with one received talk and sets t, a and list, which send() and most checks rely on.
 * Screens that return results are built from the intent their starter issued, and their results
 * are replayed with receiveResult. open() reads and writes files through the app's FileProvider
 * the way another app would.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.MediaHost;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.StandIn;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.share.ShareActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@Rule
	public StandIn standIn = new StandIn();
	MediaHost media;
	/**
	 * These fields are set only by room(), so tests that skip it must not touch t, a or list.
	 */
	long t;
	ThreadsTalkActivity a;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Rig.start();
		media = MediaHost.install();
	}

	private void room() throws Exception {
		t = Rig.pushed(standIn, "kimys", "hong", "안녕");
		a = Rig.oneTalk("kimys").get();
		list = a.findViewById(R.id.talk_list);
	}

	/** Two 2x2 frames, red then blue, 100 ms each; each pixel's code follows a clear code. */
	static byte[] gif() {
		int[] g = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, 0x80, 0, 0, 255, 0, 0, 0, 0, 255,
				0x21, 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 4, 4, 65, 16, 5, 0,
				0x21, 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 4, 12, 195, 48, 5, 0, 0x3B};
		// The cast keeps only the low 8 bits, so table values above 127, such as 255, become
		// negative bytes with the same bit pattern.
		byte[] out = new byte[g.length];
		for (int i = 0; i < g.length; i++)
			out[i] = (byte) g[i];
		return out;
	}

	/** kimys's talk with a file, as kimys's app sends it. */
	private void send(String name, byte[] data) throws Exception {
		// The file goes into the room activity's cache directory before it is attached to the
		// request.
		File f = new File(a.getCacheDir(), name);
		Files.write(f.toPath(), data);
		Client.ReqSendTalk req = new Client.ReqSendTalk();
		req.sender = "kimys";
		req.threadId = t;
		req.file = f;
		req.type = 3;
		boolean[] sent = {false};
		Client c = new Client(a);
		// The flag turns true only for a reply with err 0. A failed send leaves it false, so the
		// wait below does not pass.
		c.setOnSubmitListener((q, r) -> sent[0] = r.err == 0);
		c.startSubmitParallel(req);
		StandIn.await(() -> sent[0]);
	}

	/** The app's FileProvider, as another app reaches it through a granted URI. */
	private ParcelFileDescriptor open(Uri uri, String mode) throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = uri.getAuthority();
		// FileProvider refuses to attach to a provider that does not grant URI permissions. The
		// ProviderInfo therefore turns that on and takes its authority from the URI being opened.
		info.grantUriPermissions = true;
		return Robolectric.buildContentProvider(FileProvider.class).create(info).get().openFile(uri, mode);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Kept as a field because the gallery's result is replayed later against this same request
	 * intent.
	 */
	private IntentForResult toGallery;

	private TalkGalleryActivity gallery(TalkAlbumActivity albums, ListView rows, int pos) throws Exception {
		Rig.row(rows, pos).performClick();
		toGallery = shadowOf(albums).getNextStartedActivityForResult();
		// The gallery's grid has no adapter right after setup, so the wait keeps callers from
		// counting cells before the pictures are listed.
		TalkGalleryActivity g = Robolectric.buildActivity(TalkGalleryActivity.class, toGallery.intent).setup().get();
		StandIn.await(() -> ((GridView) g.findViewById(R.id.grid_gallery)).getAdapter() != null);
		return g;
	}

	@Test
	public void picturesFromTheAlbumsAndTheCameraReachTheOtherSide() throws Exception {
		room();
		File sd = Environment.getExternalStorageDirectory();
		for (String name : new String[] {"red.png", "green.png", "blue.png"})
			media.picture(new File(sd, "DCIM/Camera"), name);
		// Each of the 8 download copies is written to disk and then registered. The first album
		// row is expected to total both folders: 3 + 8 = 11.
		for (int i = 1; i <= 8; i++) {
			File f = new File(sd, "Download/d" + i + ".png");
			MediaHost.write(f, "red.png");
			media.add(f.getPath());
		}
		a.findViewById(R.id.btn_sel_img).performClick();
		a.findViewById(R.id.btn_gallery).performClick();
		IntentForResult toAlbums = shadowOf(a).getNextStartedActivityForResult();
		TalkAlbumActivity albums = Robolectric.buildActivity(TalkAlbumActivity.class, toAlbums.intent).setup().get();
		ListView rows = albums.findViewById(R.id.talk_album_list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			shown.add(text(Rig.row(rows, i), R.id.name) + " " + text(Rig.row(rows, i), R.id.cnt));
		assertEquals(Arrays.asList("모든 사진 11", "Camera 3", "Download 8"), shown);

		TalkGalleryActivity camera = gallery(albums, rows, 1);
		assertEquals(3, ((GridView) camera.findViewById(R.id.grid_gallery)).getCount());
		// Tapping the title closes the gallery without a result, and the albums screen stays open
		// for the next pick.
		camera.findViewById(R.id.title).performClick();
		assertTrue(camera.isFinishing());
		TalkGalleryActivity all = gallery(albums, rows, 0);
		GridView grid = all.findViewById(R.id.grid_gallery);
		assertEquals(11, grid.getCount());
		assertFalse(all.findViewById(R.id.btn_send).isEnabled());
		// Tapping all 11 cells selects at most 10. The 11th cell shows no selection mark and the
		// title reads 10/10, so only 10 pictures are sent.
		for (int i = 0; i < 11; i++)
			Rig.row(grid, i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, Rig.row(grid, 10).findViewById(R.id.sel_img).getVisibility());
		assertEquals("모든 사진 10/10", text(all.getWindow().getDecorView(), R.id.title));
		all.findViewById(R.id.btn_send).performClick();
		// Results travel gallery → albums → room. The albums screen finishes as soon as it
		// receives the gallery's result, and the room then holds 1 received talk + 10 sent
		// pictures = 11.
		shadowOf(albums).receiveResult(toGallery.intent, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
		assertTrue(albums.isFinishing());
		shadowOf(a).receiveResult(toAlbums.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		assertEquals(11, Rig.talks("type", t).size());

		a.findViewById(R.id.btn_sel_img).performClick();
		a.findViewById(R.id.btn_camera).performClick();
		IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		// A cancelled camera shot must add no talk. The second shot is the one whose output is
		// filled in.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		a.findViewById(R.id.btn_camera).performClick();
		shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// EXTRA_OUTPUT is a content URI. The test writes a 64x48 PNG through the provider, as a
		// camera app would, before reporting RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(open(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// The query concatenates type and status per talk. The received talk keeps its own value,
		// and all 11 sent pictures, including the camera shot, must share one value.
		StandIn.await(() -> Rig.talks("type || status", t).equals(Arrays.asList(
				"14", "31", "31", "31", "31", "31", "31", "31", "31", "31", "31", "31")));

		List<String> ids = Rig.talks("server_id", t), paths = Rig.talks("path", t);
		// Index 1 is the first gallery picture and index 11 the camera shot. For both, the
		// server's base64 "image" must decode to exactly the bytes stored locally.
		for (int i : new int[] {1, 11}) {
			byte[] got = Base64.decode(Rig.as("kimys", "getTalk", "id", ids.get(i)).getString("image"), Base64.DEFAULT);
			assertArrayEquals(Files.readAllBytes(new File(Utils.getPathName(a, t, paths.get(i))).toPath()), got);
		}
	}

	private static Bitmap thumb(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.photo)).getDrawable()).getBitmap();
	}

	@Test
	public void aPictureDeletedInTheGalleryLeavesTheOthersInPlaceAndAGoneFolderOpensEmpty() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		for (String name : new String[] {"red.png", "green.png", "blue.png"})
			media.picture(new File(sd, "DCIM/Camera"), name);
		// The Gone folder's entry is only registered; no file is written for it here, unlike the
		// Camera pictures. Its album row, row 2, is expected to open an empty grid.
		media.add(new File(sd, "Gone/x.png").getPath());
		TalkAlbumActivity albums = Robolectric.buildActivity(TalkAlbumActivity.class).setup().get();
		ListView rows = albums.findViewById(R.id.talk_album_list);
		assertEquals(0, ((GridView) gallery(albums, rows, 2).findViewById(R.id.grid_gallery)).getCount());

		TalkGalleryActivity g = gallery(albums, rows, 1);
		GridView grid = g.findViewById(R.id.grid_gallery);
		// The wait needs the first cell drawn and all three thumbnails loaded, so the bitmap taken
		// from cell 1 is a real one to compare against.
		StandIn.await(() -> Rig.row(grid, 0) != null && g.loadedImgs.size() == 3);
		File kept = g.files.get(2);
		Bitmap second = thumb(Rig.row(grid, 1));
		// Cell 2 is selected before cell 0 is deleted through the long-press menu's first item.
		// The selection must move with its file: the grid drops to 2, the title keeps 1/10, and
		// sending returns only that file.
		Rig.row(grid, 2).performClick();
		g.onLongClick(Rig.row(grid, 0));
		ListView menu = Rig.dialog().findViewById(R.id.list);
		menu.performItemClick(Rig.row(menu, 0), 0, 0);
		StandIn.await(() -> Rig.row(grid, 1) != null && g.loadedImgs.get(1) != null);
		assertEquals(2, grid.getCount());
		assertEquals("Camera 1/10", text(g.getWindow().getDecorView(), R.id.title));
		// After the delete, position 1 shows the former third picture, so its bitmap must differ
		// from the one cell 1 held before.
		assertNotSame(second, thumb(Rig.row(grid, 1)));
		g.findViewById(R.id.btn_send).performClick();
		assertEquals(Arrays.asList(kept), shadowOf(g).getResultIntent().getSerializableExtra("files"));
	}

	private long clock;

	/** A finger's taps at the middle of the view, 100 ms apart. */
	private void tap(View v, int taps) {
		// Each call starts 1 s after the later of the previous start and the current uptime. Taps
		// from separate calls therefore never merge into a double tap, while taps within one call
		// are 100 ms apart and do.
		long down = clock = Math.max(clock, SystemClock.uptimeMillis()) + 1000;
		for (int i = 0; i < taps; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(down + 100 * i, down + 100 * i, MotionEvent.ACTION_DOWN, 200, 200, 0));
			// Each up event follows its down by 10 ms at the same point, so every down/up pair
			// reads as a tap rather than a drag.
			v.dispatchTouchEvent(MotionEvent.obtain(down + 100 * i, down + 100 * i + 10, MotionEvent.ACTION_UP, 200, 200, 0));
		}
	}

	private static int shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void roomPicturesArePagedGifsPlayStillsZoomAndAreSavedSharedAndDeleted() throws Exception {
		room();
		// Both files hold the same GIF bytes; the second is sent under a .emo name. After delivery
		// and the wait for 3 paths, Rig.pick adds two pictures of hong's own.
		send("smile.gif", gif());
		send("wink.emo", gif());
		standIn.deliverPushes("hong");
		StandIn.await(() -> Rig.talks("path", t).size() == 3);
		Rig.pick(a);
		Rig.pick(a);
		StandIn.await(() -> Rig.talks("type || status", t).equals(Arrays.asList("14", "34", "34", "31", "31")));
		// Rows 1 and 2 are the two received GIF talks, and each must show its animated view
		// already playing.
		for (int i : new int[] {1, 2}) {
			GifView row = Rig.row(list, i).findViewById(R.id.talk_inbox_img_gif);
			assertEquals("row " + i, View.VISIBLE, row.getVisibility());
			assertTrue(row.isPlaying());
		}

		List<String> paths = Rig.talks("path", t);
		// Tapping row 3, the first of hong's pictures, opens a slider with 3 pages. It starts at
		// index 1, and that page's file name matches row 3's path.
		Rig.row(list, 3).findViewById(R.id.talk_outbox_img).performClick();
		IntentForResult toSlider = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<ImageSliderActivity> slider = Robolectric.buildActivity(ImageSliderActivity.class, toSlider.intent).setup();
		ImageSliderActivity s = slider.get();
		ViewPager pager = s.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(paths.get(3), s.files.get(1).getName());

		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		GifView gif = pager.findViewWithTag(0);
		assertEquals(View.VISIBLE, gif.getVisibility());
		// Page 0 plays the GIF, so the shown pixel must change from red to blue. A wait that sees
		// only the first colour does not pass.
		StandIn.await(() -> gif.getDrawable() != null && shown(gif) == Color.RED);
		StandIn.await(() -> shown(gif) == Color.BLUE);
		Throwable[] crash = {null};
		// The default handler catches any exception from a thread that keeps running after stop().
		// The 300 ms wait covers three of the GIF's 100 ms frames, and the original handler is
		// restored before the assert so a failure cannot leave the test's handler installed.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((th, e) -> crash[0] = e);
		gif.stop();
		assertFalse(gif.isPlaying());
		long end = System.currentTimeMillis() + 300;
		StandIn.await(() -> System.currentTimeMillis() > end);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash[0]);

		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		TouchImageView still = pager.findViewWithTag(1);
		assertEquals(1, still.getScale(), 0.01);
		tap(still, 2);
		// Each check advances the main looper by 16 ms, so the zoom animation set off by the
		// double tap keeps progressing until the scale passes 1.5.
		StandIn.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			return still.getScale() > 1.5;
		});
		View menu = s.findViewById(R.id.menu);
		tap(still, 1);
		// Idling 500 ms lets the single tap be confirmed as not the start of a double tap. Each
		// tap then hides or shows the menu, in turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, menu.getVisibility());
		tap(still, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, menu.getVisibility());

		File current = s.files.get(1);
		s.findViewById(R.id.btn_save).performClick();
		// Saving is checked through the last broadcast. It must be a media-scan request for a file
		// with the same bytes as the shown picture, followed by the toast.
		Intent scan = shadowOf(s.getApplication()).getBroadcastIntents().get(shadowOf(s.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertArrayEquals(Files.readAllBytes(current.toPath()), Files.readAllBytes(new File(scan.getData().getPath()).toPath()));
		assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		try (FileInputStream in = new FileInputStream(open(stream, "r").getFileDescriptor())) {
			assertArrayEquals(Files.readAllBytes(current.toPath()), in.readAllBytes());
		}
		s.findViewById(R.id.btn_info).performClick();
		// The info toast must end with the shown picture's type and its 40X30 size.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("형식: image/png\n해상도: 40X30"));

		// Deleting removes the file, one page and that talk, with no other talk touched. After the
		// pager rebuilds, page 0's GIF plays again, and destroying the slider stops it.
		s.findViewById(R.id.btn_delete).performClick();
		assertFalse(current.exists());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("14", "34", "34", "31"), Rig.talks("type || status", t));
		assertFalse(Rig.talks("path", t).contains(current.getName()));
		shadowOf(Looper.getMainLooper()).idle();
		GifView again = pager.findViewWithTag(0);
		assertTrue(again.isPlaying());
		slider.destroy();
		assertFalse(again.isPlaying());
	}

	@Test
	public void slidesShowTheirOwnPicturesAfterADeleteAndPaging() throws Exception {
		room();
		a.findViewById(R.id.btn_sel_img).performClick();
		a.findViewById(R.id.btn_gallery).performClick();
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		ArrayList<File> picked = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			picked.add(new File(a.getFilesDir(), i + ".png"));
			// The seven pictures cycle red, green, blue, so neighbouring pages differ and a stale
			// bitmap would show the wrong pixel.
			MediaHost.write(picked.get(i), new String[] {"red.png", "green.png", "blue.png"}[i % 3]);
		}
		shadowOf(a).receiveResult(album, 1, new Intent().putExtra("files", picked));
		// Statuses read "4" for the received talk and "1" for each of the 7 sent pictures. Row 1
		// opens the slider on all 7.
		StandIn.await(() -> Rig.talks("status", t).equals(Arrays.asList("4", "1", "1", "1", "1", "1", "1", "1")));
		Rig.row(list, 1).findViewById(R.id.talk_outbox_img).performClick();
		ImageSliderActivity s = Robolectric.buildActivity(ImageSliderActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		ViewPager pager = s.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		s.findViewById(R.id.btn_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, pager.getAdapter().getCount());
		// After one page is deleted, page 1 must show the pixel of the file now at index 1, not
		// the image its view held before.
		assertEquals(BitmapFactory.decodeFile(s.files.get(1).getPath()).getPixel(1, 1), shown(pager.findViewWithTag(1)));

		// Paging out to 5 and back to 1 makes the pager drop and rebuild page views. The info
		// toast must still report 16X16 for page 1.
		for (int i : new int[] {1, 2, 3, 4, 5, 4, 3, 2, 1}) {
			pager.setCurrentItem(i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		s.findViewById(R.id.btn_info).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("해상도: 16X16"));
	}

	private void pickVideo(File f) {
		a.findViewById(R.id.btn_sel_img).performClick();
		a.findViewById(R.id.btn_mov).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("video/mp4", pick.intent.getType());
		// The pick result carries the media URI that MediaHost returns for the file, as a gallery
		// app would return it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.add(f.getPath())));
	}

	/** The frame that the device's media retriever gives as the video's thumbnail. */
	private static void thumbnail(String path) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// The frame is keyed in microseconds, so 500000 is 0.5 s, halfway through the 1000 ms
		// duration.
		ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void videosUpTo8MBAreSentAndPlayedAndASharedVideoIsSent() throws Exception {
		room();
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		File big = new File(movies, "big.mp4");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// setLength makes a file one byte over Constant.POST_MAX_SIZE_IN_BYTES without writing
			// data. Picking it must show the size dialog and add no talk, so the count stays at 1.
			f.setLength(Constant.POST_MAX_SIZE_IN_BYTES + 1);
		}
		pickVideo(big);
		assertEquals("파일이 너무 큽니다. 최대 8MB까지 보낼 수 있습니다.", shadowOf(Rig.dialog()).getMessage().toString());
		assertEquals(1, Rig.talks("type", t).size());
		// The three nine-byte clips differ only in their last byte, so each can be told apart
		// after sending and sharing.
		byte[][] clips = {{0, 0, 0, 24, 'f', 't', 'y', 'p', 1}, {0, 0, 0, 24, 'f', 't', 'y', 'p', 2}, {0, 0, 0, 24, 'f', 't', 'y', 'p', 3}};
		for (int i = 0; i < 3; i++)
			Files.write(new File(movies, "clip" + i + ".mp4").toPath(), clips[i]);
		pickVideo(new File(movies, "clip0.mp4"));
		pickVideo(new File(movies, "clip1.mp4"));
		StandIn.await(() -> Rig.talks("type || status", t).equals(Arrays.asList("14", "41", "41")));
		List<String> ids = Rig.talks("server_id", t), paths = Rig.talks("path", t);
		// For both sent clips, the local copy and the server's decoded copy must equal the picked
		// bytes. Thumbnail metadata is then registered for each stored path so the rows can show a
		// frame.
		for (int i = 1; i <= 2; i++) {
			assertArrayEquals(clips[i - 1], Files.readAllBytes(new File(Utils.getPathName(a, t, paths.get(i))).toPath()));
			assertArrayEquals(clips[i - 1], Base64.decode(Rig.as("kimys", "getTalk", "id", ids.get(i)).getString("image"), Base64.DEFAULT));
			thumbnail(Utils.getPathName(a, t, paths.get(i)));
		}

		Rig.row(list, 2).findViewById(R.id.talk_outbox_img).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The 20-byte buffer is larger than the 9-byte clip, so read returns 9 and the copy keeps
		// only those bytes.
		byte[] got = new byte[20];
		int n = new FileInputStream(open(play.getData(), "r").getFileDescriptor()).read(got);
		assertArrayEquals(clips[1], Arrays.copyOf(got, n));

		String path = Utils.getPathName(a, t, paths.get(1));
		// The player is built directly with the stored path. Its video view must hold that path
		// and already be in the started state.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(a, VideoPlayerActivity.class).putExtra("path", path)).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(path, video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(movies, "clip2.mp4")));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		ListView users = share.findViewById(R.id.talk_user_list);
		int kim = 0;
		// Rows without a name view are skipped, and the loop stops at the row whose name matches.
		while (Rig.row(users, kim).findViewById(R.id.name) == null || !"김영수".equals(text(Rig.row(users, kim), R.id.name)))
			kim++;
		Rig.row(users, kim).performClick();
		shadowOf(share).clickMenuItem(R.id.ok);
		// The room opened from the share screen's started intent sends clip2 as the fourth talk.
		// Its local and server copies must both match clip2.
		Rig.room(shadowOf(share).getNextStartedActivity());
		StandIn.await(() -> Rig.talks("type || status", t).equals(Arrays.asList("14", "41", "41", "41")));
		String shared = Rig.talks("path", t).get(3);
		assertArrayEquals(clips[2], Files.readAllBytes(new File(Utils.getPathName(a, t, shared)).toPath()));
		assertArrayEquals(clips[2], Base64.decode(Rig.as("kimys", "getTalk", "id", Rig.talks("server_id", t).get(3))
				.getString("image"), Base64.DEFAULT));
	}

	@Test
	public void rowThatPlayedAGifShowsTheNextReceivedPicture() throws Exception {
		room();
		send("smile.gif", gif());
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		send("still.png", png.toByteArray());
		standIn.deliverPushes("hong");
		StandIn.await(() -> Rig.talks("path", t).size() == 3);
		View row = Rig.row(list, 1);
		assertTrue(((GifView) row.findViewById(R.id.talk_inbox_img_gif)).isPlaying());
		// Rebinding the row that played the GIF to position 2, a PNG, must hide the GIF view and
		// show the still image view.
		list.getAdapter().getView(2, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.talk_inbox_img_gif).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.talk_inbox_img).getVisibility());
	}

	@Test
	public void emoticonListShowsItsItems() {
		EmoActivity e = Robolectric.buildActivity(EmoActivity.class).setup().get();
		ListView emos = e.findViewById(R.id.listView);
		// The emoticon list is expected to hold 10 rows. Row 3 must carry name_3 and contents_3
		// and a non-null image.
		assertEquals(10, emos.getCount());
		View row = Rig.row(emos, 3);
		assertEquals("name_3", text(row, R.id.tv_name));
		assertEquals("contents_3", text(row, R.id.tv_contents));
		assertNotNull(((ImageView) row.findViewById(R.id.iv_img)).getDrawable());
	}
}
