/*
 * Exercises the board-writing screen that the web page opens through its bridge's showWrite,
 * together with the upload to the portal server. showWrite builds a WebPageActivity, passes a
 * setting and value JSON pair to the bridge, and builds WriteBoardActivity from the intent that
 * was started for a result. Tests then feed camera, album and video results back with
 * receiveResult and press save. MediaHost.install runs first, and the object it returns later
 * turns a file path into the Uri a video result carries. showWrite sets the media, page and write
 * fields that the tests read afterwards.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.talk.TalkAlbumActivity;

@RunWith(RobolectricTestRunner.class)
public class WriteBoardTest {
	@Rule public StandIn standIn = new StandIn();

	Application app = RuntimeEnvironment.getApplication();
	MediaHost media;
	WebPageActivity page;
	IntentForResult write;

	/**
	 * Without save_url the screen is still started; saveErrors expects it to finish at once.
	 */
	private WriteBoardActivity showWrite(boolean withSaveUrl) throws Exception {
		media = MediaHost.install();
		StandIn.signIn(app);
		page = Robolectric.buildActivity(WebPageActivity.class,
				new Intent(app, WebPageActivity.class).putExtra("url", "/bbs/board.php?bo_table=free")).setup().get();
		JSONObject setting = new JSONObject().put("title", "자유게시판").put("alert", "광고 글은 지워집니다.");
		if (withSaveUrl)
			setting.put("save_url", Link.getURL(StandIn.USERID, "/bbs/write_update.php"));
		JSONObject value = new JSONObject().put("bo_table", "free").put("mode", "notice").put("wr_content", "")
				.put("ca_name", JSONObject.NULL);
		WebView view = page.findViewById(R.id.web_page_web_view);
		((WebPageActivity.JavascriptInterfaceProc) shadowOf(view).getJavascriptInterface("Android"))
				.showWrite(new JSONObject().put("setting", setting).put("value", value).toString());
		// The IntentForResult is kept so the write screen's result can be delivered back to page
		// at the end.
		write = shadowOf(page).getNextStartedActivityForResult();
		return Robolectric.buildActivity(WriteBoardActivity.class, write.intent).setup().get();
	}

	/**
	 * Clicks the photo button and picks a dialog row: per the tests, row 0 starts the camera and
	 * row 1 the album.
	 */
	private static IntentForResult choosePhoto(WriteBoardActivity w, int item) {
		w.findViewById(R.id.btn_photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		return shadowOf(w).getNextStartedActivityForResult();
	}

	/**
	 * The picture is written under files/album with MediaHost.write, named as given.
	 */
	private File picture(String name) throws Exception {
		File f = new File(app.getFilesDir(), "album/" + name);
		MediaHost.write(f, name);
		return f;
	}

	@Test
	public void writeBoardPost() throws Exception {
		WriteBoardActivity w = showWrite(true);
		assertEquals("자유게시판", ((TextView) w.findViewById(R.id.title)).getText().toString());

		IntentForResult camera = choosePhoto(w, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's output file is the only one in the external Pictures folder; filling it
		// before RESULT_OK with no data counts as one capture.
		MediaHost.write(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0], "red.png");
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult album = choosePhoto(w, 1);
		assertEquals(TalkAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
		// The album answers with RESULT_FIRST_USER and a "files" list of File objects, bringing
		// the count to 1 + 2 = 3.
		shadowOf(w).receiveResult(album.intent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("files", new ArrayList<>(Arrays.asList(picture("green.png"), picture("blue.png")))));
		assertEquals("선택한 파일: 3개", ((TextView) w.findViewById(R.id.select_file)).getText().toString());

		// Registering an activity with a VIDEO_CAPTURE filter in the DEFAULT category lets the
		// video intent resolve in the package manager.
		ComponentName recorder = new ComponentName("com.example.camera", "com.example.camera.Video");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(recorder, filter);
		w.findViewById(R.id.btn_video).performClick();
		w.findViewById(R.id.btn_video_capture).performClick();
		IntentForResult video = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		File clip = new File(app.getFilesDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		// The video result's data is the Uri that media.add returns for the clip's path.
		shadowOf(w).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(media.add(clip.getPath())));

		((EditText) w.findViewById(R.id.content)).setText("토요일 오전에 장터가 열립니다.");
		w.findViewById(R.id.btn_save).performClick();
		StandIn.await(w::isFinishing);
		assertEquals("글이 등록되었습니다.", ShadowToast.getTextOfLatestToast());
		// Four bf_file[] parts are expected: the three photos and the video.
		assertEquals(4, Collections.frequency(w.req.names, "bf_file[]"));
		// Handing the write screen's result back makes the page load the new post, wr_id=1.
		shadowOf(page).receiveResult(write.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		WebView view = page.findViewById(R.id.web_page_web_view);
		assertEquals(Link.getURL(StandIn.USERID, "/bbs/board.php?bo_table=free&wr_id=1"), shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void saveErrors() throws Exception {
		assertTrue(showWrite(false).isFinishing());

		WriteBoardActivity w = showWrite(true);
		EditText content = w.findViewById(R.id.content);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, saving ends in the server_error toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		content.setText("장터 안내");
		w.findViewById(R.id.btn_save).performClick();
		StandIn.await(() -> app.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Whitespace-only content gets an error toast; the wait is on the save button being
		// enabled again.
		content.setText("   ");
		w.findViewById(R.id.btn_save).performClick();
		StandIn.await(() -> w.btnSave.isEnabled());
		assertEquals("알 수 없는 오류입니다. 다시 시도하십시오.", ShadowToast.getTextOfLatestToast());

		content.setText("토요일 오전에 장터가 열립니다.");
		w.findViewById(R.id.btn_save).performClick();
		StandIn.await(w::isFinishing);
		// After two failed saves each field appears once, so retries must not pile fields into the
		// request.
		for (String name : new String[] { "bo_table", "notice", "wr_content" })
			assertEquals(name, 1, Collections.frequency(w.req.names, name));
	}
}
