/*
 * Drives WebPageActivity under Robolectric, calling its JavaScript bridge objects directly and
 * feeding back the camera, gallery, scanner and NFC results Android would deliver. open must run
 * first in each page test: it installs MediaHost, signs in, builds the activity and keeps the
 * WebView shadow and the bridge named Android in fields that the helpers read. Much of the work
 * finishes off the main thread, so checks wait with StandIn.await and then inspect the last
 * evaluated script or loaded URL. Other tests cover the upload queue, chat launches, link
 * handling, back and menu keys, badge reset and TalkWebActivity.
 */
package so1.sp.smartportal13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;
import so1.sp.smartportal13.upload.UploadQueue;

@RunWith(RobolectricTestRunner.class)
public class PortalPageTest {
	/**
	 * A JUnit rule, so each test gets a fresh one; its server field is read below for pushes and
	 * tokens.
	 */
	@Rule public StandIn standIn = new StandIn();

	Application app = RuntimeEnvironment.getApplication();
	MediaHost media;
	ActivityController<WebPageActivity> controller;
	WebPageActivity page;
	ShadowWebView web;
	WebPageActivity.JavascriptInterfaceProc js;

	private void open(Intent intent) throws Exception {
		// MediaHost is installed before the activity is built, so the media lookups and
		// FileProvider roots the page uses belong to this test.
		media = MediaHost.install();
		StandIn.signIn(app);
		controller = Robolectric.buildActivity(WebPageActivity.class, intent).setup();
		page = controller.get();
		web = shadowOf((WebView) page.findViewById(R.id.web_page_web_view));
		// The bridge registered under the name Android; other bridges, such as callAndroidScript,
		// are fetched by name where a test needs them.
		js = (WebPageActivity.JavascriptInterfaceProc) web.getJavascriptInterface("Android");
	}

	private Intent page(String url) {
		return new Intent(app, WebPageActivity.class).putExtra("url", url);
	}

	private IntentForResult next() {
		// Removes the intent it returns, so the next call sees the activity started after it.
		return shadowOf(page).getNextStartedActivityForResult();
	}

	private static String base64(String image) throws Exception {
		try (InputStream in = MediaHost.class.getResourceAsStream("/img/" + image)) {
			// NO_WRAP keeps the Base64 on one line, as it appears inside the script call the page
			// receives.
			return Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
		}
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void photoForPageForm() throws Exception {
		open(page("/page/form.php"));
		// The three-argument form shows a choice dialog whose item 0 leads to the camera, as the
		// intent checked next shows.
		js.openPhoto(1, "txt1", "img1");
		AlertDialog choice = latestDialog();
		// Android refuses to show a dialog window that no activity owns.
		assertNotNull(choice.getWindow().getAttributes().token);
		choice.getListView().performItemClick(null, 0, 0);
		IntentForResult camera = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture target is a MediaHost content URI, so its file path is looked up and the
		// image written there before the result is delivered, as a camera would.
		MediaHost.write(new File(media.path(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), "red.png");
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The photo is read and encoded off the main thread, so the test waits for the script
		// call.
		StandIn.await(() -> web.getLastEvaluatedJavascript() != null);
		// A camera shot is reported under a name of IMG_, digits and .jpg with type image/jpeg,
		// while its data is the Base64 of the PNG bytes written above.
		assertTrue(web.getLastEvaluatedJavascript().matches("javascript:open_photo_result\\(1, 'txt1', 'IMG_\\d+\\.jpg', 'img1', '"
				+ Pattern.quote(base64("red.png")) + "', 'image/jpeg'\\);"));

		js.openPhoto(2, "txt2", "img2", 2);
		IntentForResult gallery = next();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// A gallery pick keeps the picked file's own name and is reported as image/png.
		Uri picked = media.picture(app.getFilesDir(), "blue.png");
		shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		String prefix = "javascript:open_photo_result(2, 'txt2', 'blue.png', 'img2', '" + base64("blue.png") + "', 'image/png');";
		// Only the prefix is compared, and the wait ends once the gallery result has replaced the
		// camera one.
		StandIn.await(() -> web.getLastEvaluatedJavascript().startsWith(prefix));

		js.openPhoto(3, "txt3", "img3", 1);
		// The cancelled result must leave the last script unchanged, checked after the main looper
		// has drained.
		shadowOf(page).receiveResult(next().intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertTrue(web.getLastEvaluatedJavascript().startsWith(prefix));
	}

	@Test
	public void imageUpload() throws Exception {
		open(page("/page/profile.php"));
		// The form values are set through the callAndroidScript bridge before any image is chosen.
		ScriptInterface form = (ScriptInterface) web.getJavascriptInterface("callAndroidScript");
		form.setSaveDiv("member");
		form.setPageFlag("profile");

		js.open("photo", "thumbnail_1");
		// Item 1 of the choice dialog is the gallery and item 0 the camera, as the intents checked
		// after each show.
		choose(1);
		IntentForResult gallery = next();
		// The gallery intent is wrapped in a chooser; the pick intent itself sits in EXTRA_INTENT.
		Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		assertEquals("image/*", pick.getType());
		Uri picked = media.picture(app.getFilesDir(), "green.png");
		shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		upload("1", "thumbnail_1");

		js.open("career", "career_thumbnail_2");
		choose(0);
		IntentForResult camera = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture target is the only file in the app's external Pictures folder, so the image
		// is written into listFiles()[0].
		MediaHost.write(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0], "blue.png");
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		upload("2", "career_thumbnail_2");

		js.open("photo", "thumbnail_1");
		choose(1);
		shadowOf(page).receiveResult(next().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).getNextStartedActivity().getAction());
	}

	private void choose(int item) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The dialog's list is found by R.id.list; the item index serves as both position and id.
		list.performItemClick(null, item, item);
	}

	private void upload(String flag, String thumbnailId) throws Exception {
		// Each chosen image starts UploadQueue; Robolectric only records the start, so the
		// activity is built here by hand.
		Intent queue = shadowOf(page).getNextStartedActivity();
		assertEquals(UploadQueue.class.getName(), queue.getComponent().getClassName());
		assertEquals(flag, queue.getStringExtra("Flag"));
		Robolectric.buildActivity(UploadQueue.class, queue).setup();
		Pattern add = Pattern.compile("javascript:add\\( '" + thumbnailId + "','(.+)'\\);");
		// The upload counts as done only when both hold: the page was told the new image URL
		// through add, and the dialog reports one image uploaded.
		StandIn.await(() -> add.matcher(web.getLastLoadedUrl()).matches()
				&& "1개의 이미지를 올렸습니다.".equals(shadowOf(latestDialog()).getMessage()));
		Matcher m = add.matcher(web.getLastLoadedUrl());
		m.matches();
		// The URL must lie under the signed-in phone's upload folder and answer 200, showing that
		// the file reached the server.
		assertTrue(m.group(1).startsWith(Link.getURL(StandIn.PHONE, "/data/upload/")));
		assertEquals(200, ((HttpURLConnection) new URL(m.group(1)).openConnection()).getResponseCode());
	}

	@Test
	public void refusedUploadShowsTheError() throws Exception {
		// A phone number other than StandIn.PHONE, with which the upload ends in the error dialog.
		AbSetting.putPhoneNumber(app, "01099999999");
		new ScriptInterface().setSaveDiv("member");
		new ScriptInterface().setPageFlag("profile");
		File f = new File(app.getFilesDir(), "red.png");
		MediaHost.write(f, "red.png");
		Robolectric.buildActivity(UploadQueue.class, new Intent(app, UploadQueue.class)
				.putExtra("Ids", new String[] { f.getPath() }).putExtra("Flag", "0")).setup();
		// ProgressDialog is also an AlertDialog, so the wait passes over it until the result
		// dialog replaces it.
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(app.getString(R.string.image_upload_error), shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void qrScan() throws Exception {
		open(page("/page/main.php"));
		String coupon = Link.getURL("kimcafe", "/event/coupon.php");
		scan(Activity.RESULT_OK, coupon);
		assertEquals(coupon, web.getLastLoadedUrl());
		String shop = Link.getURL("leeflower", "/shop.php");
		scan(Activity.RESULT_OK, shop.substring("http://".length()));
		assertEquals(shop, web.getLastLoadedUrl());
		String secure = "https://portal.example/event/coupon.php";
		// An https address is loaded unchanged.
		scan(Activity.RESULT_OK, secure);
		assertEquals(secure, web.getLastLoadedUrl());
		// A cancelled scan loads nothing, so the last URL stays.
		scan(Activity.RESULT_CANCELED, null);
		assertEquals(secure, web.getLastLoadedUrl());
	}

	private void scan(int result, String contents) {
		js.scanQrCode();
		IntentForResult scanner = next();
		assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
		// The scanner is started through IntentIntegrator under its request code.
		assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
		shadowOf(page).receiveResult(scanner.intent, result,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}

	@Test
	public void chatFromPage() throws Exception {
		open(page("/page/shop.php"));
		// An empty id starts no chat.
		js.chat("");
		assertNull(shadowOf(app).getNextStartedActivity());

		js.chat("kimcafe");
		// A chat starts only after a server lookup, so the TalkActivity launch is awaited on the
		// application.
		Intent talk = awaitTalk();
		// A new one-to-one chat is not a group, has threadId -1 and one user, found from the site
		// id.
		assertEquals(0, talk.getIntExtra("isGroup", -1));
		assertEquals(-1, talk.getLongExtra("threadId", 0));
		assertEquals("[kimys]", userids(talk));
		assertEquals("kimcafe", users(talk).get(0).siteid);
		Intent room = shadowOf(Robolectric.buildActivity(TalkActivity.class, talk).setup().get()).getNextStartedActivity();
		assertEquals(ThreadsTalkActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("[kimys]", userids(room));
		assertEquals(-1, room.getLongExtra("threadId", 0));
		TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(app);
		// The user table is filled off the main thread, so the test waits until it holds the user
		// checked next.
		StandIn.await(() -> db.getUserByUserId("hong") != null);
		assertEquals(4, (int) db.getUserByUserId("hong").type);
		ThreadsTalkActivity chat = Robolectric.buildActivity(ThreadsTalkActivity.class, room).setup().get();
		((EditText) chat.findViewById(R.id.input_talk)).setText("안녕하세요");
		chat.findViewById(R.id.btn_send).performClick();
		StandIn.await(() -> {
			try (Cursor c = db.getReadableDatabase().rawQuery("select status, body from talk", null)) {
				// The sent talk counts only once the first row is STATUS_COMPLETE and holds the
				// typed text.
				return c.moveToFirst() && c.getInt(0) == TalkDatabaseHelper.Talk.STATUS_COMPLETE && c.getString(1).equals("안녕하세요");
			}
		});
		// The server recorded a push to the receiving user with tag 00003.
		assertEquals("00003", standIn.server.takePushes("kimys").get(0).get("tag"));

		// Sending a message through the server's talk endpoint creates a thread; a chat opened
		// next by phone number must reuse its id.
		long thread = new JSONObject(get(Link.root + "/talk/req_talk.php?cmd=sendTalk&sender=leesj&receiver=hong"
				+ "&type=1&client_id=1&thread_id=-1&body=hi")).getLong("thread_id");
		js.chat("01034567890");
		talk = awaitTalk();
		assertEquals(thread, talk.getLongExtra("threadId", 0));
		assertEquals("[leesj, hong]", userids(talk));

		// A group chat carries isGroup 1, the room id and every member of the room.
		js.groupChat("1001");
		talk = awaitTalk();
		assertEquals(1, talk.getIntExtra("isGroup", -1));
		assertEquals("1001", talk.getStringExtra("commRoomId"));
		assertEquals("[kimys, leesj, parkmj, hong]", userids(talk));

		js.groupChat("1002");
		// A room with no visitors ends in a warning dialog instead of a chat.
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(app.getString(R.string.warn_no_visitor), shadowOf(latestDialog()).getMessage());
	}

	private Intent awaitTalk() throws Exception {
		StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent talk = shadowOf(app).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		return talk;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<TalkDatabaseHelper.User> users(Intent intent) {
		return (ArrayList<TalkDatabaseHelper.User>) intent.getSerializableExtra("users");
	}

	private static String userids(Intent intent) {
		ArrayList<String> ids = new ArrayList<>();
		for (TalkDatabaseHelper.User u : users(intent))
			ids.add(u.userid);
		// List.toString gives the bracketed, comma-separated form the asserts compare.
		return ids.toString();
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void pageTools() throws Exception {
		open(page("/page/main.php"));
		js.openDlg("알림", "내일은 휴무입니다.");
		AlertDialog dlg = latestDialog();
		assertEquals("내일은 휴무입니다.", shadowOf(dlg).getMessage());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is drained so the dismissal caused by the click has run.
		ShadowLooper.idleMainLooper();
		assertTrue(!dlg.isShowing());

		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		js.copyToClipboardText("COUPON-2024");
		// An empty text leaves the clipboard as it was.
		js.copyToClipboardText("");
		assertEquals("COUPON-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		js.executeApp("com.example.shop", "MainActivity", "code", "42");
		// While the package is not installed, executeApp starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		ComponentName shopApp = new ComponentName("com.example.shop", "com.example.shop.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(shopApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The app is registered with a main launcher filter so its launch intent can be resolved.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(shopApp, launcher);
		js.executeApp("com.example.shop", "MainActivity", "code", "42");
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.shop/com.example.shop.MainActivity", launch.getComponent().flattenToString());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The two trailing arguments become one string extra, key then value.
		assertEquals("42", launch.getStringExtra("code"));
		js.runGooglePlayStoreSettings();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, store.getAction());
		// runGooglePlayStoreSettings opens the system details screen for the store package.
		assertEquals("package:com.android.vending", store.getDataString());

		// Each scheme gets its own action: tel dials, sms sends, mailto and market view.
		link("tel:0212345678", Intent.ACTION_DIAL, "tel:0212345678");
		link("sms:01023456789", Intent.ACTION_SENDTO, "sms:01023456789");
		link("mailto:help@portal-service.example", Intent.ACTION_VIEW, "mailto:help@portal-service.example");
		Intent market = link("market://details?id=com.example.shop", Intent.ACTION_VIEW, "market://details?id=com.example.shop");
		assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(app.getPackageName(), market.getStringExtra(Browser.EXTRA_APPLICATION_ID));
		// An intent: URL is parsed and viewed as its own scheme and path.
		link("intent://scan/#Intent;scheme=zxing;end", Intent.ACTION_VIEW, "zxing://scan/");
		WebView view = page.findViewById(R.id.web_page_web_view);
		boolean[] proceeded = { false };
		web.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		}, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://portal.example/"));
		// Tapping the positive button of the SSL dialog does not call proceed.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(!proceeded[0]);
		String order = Link.getURL("kimcafe", "/member/mobile_homeorder_step.php?qr=");
		// An order page ending in qr= is intercepted and reloaded with the phone number appended;
		// another page of the site is left to the WebView.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, order));
		assertEquals(order + StandIn.PHONE, web.getLastLoadedUrl());
		assertTrue(!web.getWebViewClient().shouldOverrideUrlLoading(view, Link.getURL("kimcafe", "/menu.php")));
	}

	private Intent link(String url, String action, String data) {
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.web_page_web_view), url));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		return intent;
	}

	@Test
	public void menuBackAndIntents() throws Exception {
		String shop = Link.getURL("kimcafe", "/shop.php");
		// The data URL of a VIEW intent is loaded on start.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse(shop)).setClass(app, WebPageActivity.class));
		assertEquals(shop, web.getLastLoadedUrl());
		String event = Link.getURL("leeflower", "/event.php");
		NdefMessage tag = new NdefMessage(NdefRecord.createUri(event));
		// newIntent hands an NFC tag to the running activity, which loads the tag's URI record.
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag }));
		assertEquals(event, web.getLastLoadedUrl());
		String secure = "https://portal.example/event.php";
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createUri(secure)) }));
		assertEquals(secure, web.getLastLoadedUrl());

		assertTrue(shadowOf(page).clickMenuItem(R.id.action_refresh));
		// The refresh menu item reloads the WebView once.
		assertEquals(1, web.getReloadInvocations());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.setCanGoBack(true);
		// Back steps through history while it can; otherwise the first press only shows a toast
		// and a second one finishes.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
		assertTrue(!page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());

		// open builds a fresh activity, which the exit menu item finishes.
		open(page("/page/main.php"));
		assertTrue(shadowOf(page).clickMenuItem(R.id.action_exit));
		assertTrue(page.isFinishing());
	}

	@Test
	public void badgeResetOnResume() throws Exception {
		open(page("/page/main.php"));
		// Two point notices for the signed-in user; after delivery the badge counts both.
		standIn.server.pushNotice(StandIn.USERID, "포인트", "포인트가 적립되었습니다.", "/page/point.php", true);
		standIn.server.pushNotice(StandIn.USERID, "포인트", "포인트가 또 적립되었습니다.", "/page/point.php", true);
		standIn.deliverPushes(StandIn.USERID);
		assertEquals(2, AbSetting.getBadgeCount(app));
		// Resuming clears the badge and every notification and starts IntroActivity with the
		// notices' page url.
		controller.pause().resume();
		assertEquals(0, AbSetting.getBadgeCount(app));
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals("/page/point.php", intro.getStringExtra("url"));
	}

	@Test
	public void talkWebShowsItsUrl() {
		StandIn.signIn(app);
		// A relative url is resolved against the signed-in phone's site, a full one is loaded as
		// given, and no url loads nothing.
		assertEquals(Link.getURL(StandIn.PHONE, "/talk/notice.php"), talkWeb("/talk/notice.php"));
		String board = Link.getURL("kimcafe", "/bbs/board.php");
		assertEquals(board, talkWeb(board));
		assertNull(talkWeb(null));
	}

	private String talkWeb(String url) {
		TalkWebActivity a = Robolectric.buildActivity(TalkWebActivity.class,
				new Intent(app, TalkWebActivity.class).putExtra("url", url)).setup().get();
		return shadowOf((WebView) a.findViewById(R.id.web_page_web_view)).getLastLoadedUrl();
	}
}
