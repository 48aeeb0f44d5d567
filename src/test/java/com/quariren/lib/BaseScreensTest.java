/*
 * Checks the screens built on AbClient: the progress dialog of a BaseActivity during a submit, the
 * tabs of a BaseActionBarActivity holding their fragments, which screen a reply reaches, and what
 * a submit does with no network. Screen, Tabs and Users record every reply they get. Requests go
 * to a TinyServer whose /slow path holds its answer until gate is counted down, so a test can look
 * at a screen while its request is still running.
 */
package com.quariren.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quariren.lib.TinyServer.Text;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

	public static class Screen extends BaseActivity {
		final List<AbClient.Res> replies = new ArrayList<>();

		@Override
		public void onSubmit(AbClient.Req req, AbClient.Res res) {
			super.onSubmit(req, res);
			replies.add(res);
		}
	}

	/**
	 * The AppCompat theme must be set before super.onCreate for the activity to have an action bar
	 * for its tabs. Users is added at once, and Threads only when its tab is clicked.
	 */
	public static class Tabs extends BaseActionBarActivity {
		final List<AbClient.Res> replies = new ArrayList<>();

		@Override
		public void onSubmit(AbClient.Req req, AbClient.Res res) {
			super.onSubmit(req, res);
			replies.add(res);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
			super.onCreate(savedInstanceState);
			addTab(Users.class, R.string.ab_tab_user_title, R.drawable.tab_btn_user, true);
			addTab(Threads.class, R.string.ab_tab_thread_title, R.drawable.tab_btn_threads, false);
		}
	}

	/**
	 * Records replies without calling super, so the list holds only what reaches this fragment.
	 */
	public static class Users extends BaseFragment {
		final List<AbClient.Res> replies = new ArrayList<>();

		@Override
		public void onSubmit(AbClient.Req req, AbClient.Res res) {
			replies.add(res);
		}
	}

	/**
	 * A class of its own gives the second tab its own fragment tag.
	 */
	public static class Threads extends Users {
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private TinyServer server;

	@Before
	public void setUp() throws Exception {
		server = new TinyServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AbClient.Req get(String path) {
		return server.req(path, new AbClient.GetBuilder(), Text::new);
	}

	/** The submit's progress dialog, after ms; Robolectric's removeDialog only forgets it. */
	private static Dialog progress(Activity activity, long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		Dialog dlg = shadowOf(activity).getDialogById(-100);
		// After removeDialog the shadow returns null, so null means hidden and any other result
		// must be showing.
		assertTrue(dlg == null || dlg.isShowing());
		return dlg;
	}

	/**
	 * The tab's custom view sits inside the tab's own view, which takes the click. idle then runs
	 * the fragment switch.
	 */
	private static void click(ActionBar.Tab tab) {
		((View) tab.getCustomView().getParent()).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void submitShowsProgressAfterItsDelayAndHidesItOnTheReply() throws Exception {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.startSubmit(get("/slow"));
		// The dialog waits 500 ms: none at 499 ms, and one more millisecond shows it, holding a
		// ProgressBar.
		assertNull(progress(screen, 499));
		Dialog dlg = progress(screen, 1);
		View content = ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof ProgressBar);
		server.gate.countDown();
		StandIn.await(() -> screen.replies.size() == 1);
		// The reply removes the dialog.
		assertNull(progress(screen, 0));
		assertEquals("slow true", ((Text) screen.replies.get(0)).resEntity.split("\n")[0]);

		screen.startSubmit(get("/echo"));
		StandIn.await(() -> screen.replies.size() == 2);
		// A reply that comes within the delay never shows the dialog, even after the clock passes
		// 1000 ms.
		assertNull(progress(screen, 1000));
	}

	@Test
	public void tabsHoldTheirFragmentsAndAFragmentsReplyReachesIt() throws Exception {
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		tabs.stopSubmit();
		ActionBar bar = tabs.getSupportActionBar();
		FragmentManager fm = tabs.getSupportFragmentManager();
		assertEquals(2, bar.getTabCount());
		TextView label = bar.getTabAt(1).getCustomView().findViewById(R.id.ab_text);
		assertEquals(ctx.getString(R.string.ab_tab_thread_title), label.getText().toString());
		// Fragments are tagged with their class name. Threads is not made until its tab is chosen.
		Users users = (Users) fm.findFragmentByTag(Users.class.getName());
		assertTrue(users.isAdded());
		assertNull(fm.findFragmentByTag(Threads.class.getName()));

		click(bar.getTabAt(1));
		Threads threads = (Threads) fm.findFragmentByTag(Threads.class.getName());
		// Leaving a tab detaches its fragment rather than removing it, so the same instance comes
		// back later.
		assertTrue(users.isDetached());
		assertTrue(threads.isAdded());

		threads.startSubmit(get("/slow"));
		// A fragment's submit shows the dialog on its activity, and the reply goes to that
		// fragment only.
		assertNull(progress(tabs, 499));
		assertTrue(progress(tabs, 1) != null);
		server.gate.countDown();
		StandIn.await(() -> threads.replies.size() == 1);
		assertNull(progress(tabs, 0));
		assertEquals(AbClient.ERR_SUCCESS, threads.replies.get(0).err);
		assertTrue(users.replies.isEmpty());
		tabs.startSubmit(get("/echo"));
		// The activity's list reaches two because it also saw the reply to the fragment's request.
		// The fragment's list stays at one.
		StandIn.await(() -> tabs.replies.size() == 2);
		assertEquals(1, threads.replies.size());

		click(bar.getTabAt(0));
		assertSame(users, fm.findFragmentByTag(Users.class.getName()));
		assertFalse(users.isDetached());
		assertTrue(threads.isDetached());
	}

	@Test
	public void withNoNetworkASubmitToastsServerError() throws Exception {
		// Leaves the device with no active network.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.startSubmit(get("/echo"));
		// The toast is already up by the time startSubmit returns.
		assertEquals(ctx.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		((Users) tabs.getSupportFragmentManager().findFragmentByTag(Users.class.getName())).startSubmit(get("/echo"));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(ctx.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertNull(progress(screen, 1000));
		assertNull(progress(tabs, 0));
		// Neither screen showed a dialog, and the server never got a request.
		assertEquals(0, server.hits);
	}
}
