/*
 * Runs AbClient against a TinyServer on loopback and checks each request builder, each reply type
 * and each error code. The listener set in setUp records every finished request and its reply in
 * two parallel lists. submit starts a request, waits for its entry there, and returns the reply at
 * the same index. The request's path picks what the server sends back.
 */
package com.quariren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.quariren.lib.TinyServer.Text;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so1.sp.smartportal13.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AbClientTest {

	/**
	 * Concrete reply types, so a test can cast submit's result and read bm or greeting.
	 */
	static class Pic extends AbClient.BitmapRes {
	}

	static class Thumb extends AbClient.BitmapJSONRes {
	}

	static class Ok extends AbClient.JSONRes {
		String greeting;

		@Override
		protected void from(JSONObject json) throws Exception {
			greeting = json.optString("greeting");
		}
	}

	private TinyServer server;
	private AbClient client;
	/**
	 * Index i of reqs and index i of ress come from the same callback, so a request's reply is
	 * found through reqs.indexOf.
	 */
	private final List<AbClient.Req> reqs = new ArrayList<>();
	private final List<AbClient.Res> ress = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new TinyServer();
		client = new AbClient(RuntimeEnvironment.getApplication());
		client.setOnSubmitListener((q, r) -> {
			reqs.add(q);
			ress.add(r);
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AbClient.Req get(String path, Supplier<AbClient.Res> res) {
		return server.req(path, new AbClient.GetBuilder(), res);
	}

	/**
	 * lastIndexOf takes the newest callback for q if q was recorded more than once.
	 */
	private AbClient.Res submit(AbClient.Req q) throws Exception {
		client.startSubmit(q);
		StandIn.await(() -> reqs.contains(q));
		return ress.get(reqs.lastIndexOf(q));
	}

	/**
	 * The echo body has four lines: the first line, Content-Type, Cookie and the body. The limit
	 * of 4 keeps the newlines of a multipart body inside the last part.
	 */
	private static String[] echo(AbClient.Res res) {
		assertEquals(AbClient.ERR_SUCCESS, res.err);
		return ((Text) res).resEntity.split("\n", 4);
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void readmeRequestAndTheOtherRequestsAndReplies() throws Exception {
		// A request written out by hand. The server answers /hello?name=kim with "hello kim", and
		// from() stores it in the enclosing Hello.
		class Hello extends AbClient.Req {
			public String getUrl() { return server.url("/hello"); }
			public AbClient.HttpReqBuilder to() { return new AbClient.GetBuilder().put("name", "kim"); }
			public AbClient.Res newRes() {
				return new AbClient.JSONRes() {
					protected void from(JSONObject json) throws Exception { greeting = json.getString("greeting"); }
				};
			}
			String greeting;
		}
		Hello hello = new Hello();
		assertEquals(AbClient.ERR_SUCCESS, submit(hello).err);
		assertEquals("hello kim", hello.greeting);

		// Parameters go out in put order, UTF-8 percent-encoded, with the space as "+".
		String[] get = echo(submit(server.req("/echo", new AbClient.GetBuilder().put("q", "김 철수").put("n", 3), Text::new)));
		assertEquals("GET q=%EA%B9%80+%EC%B2%A0%EC%88%98&n=3", get[0]);

		// A POST without files is form-encoded in the body, so the query is null. A null value is
		// sent as an empty one.
		String[] form = echo(submit(server.req("/echo", new AbClient.PostBuilder().put("id", "7").put("memo", null), Text::new)));
		assertEquals("POST null", form[0]);
		assertEquals("application/x-www-form-urlencoded", form[1]);
		assertEquals("id=7&memo=", form[3]);

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
		Files.write(file.toPath(), "사진 한 장".getBytes("UTF-8"));
		// Adding a File turns the POST into multipart. Each field becomes its own part, and the
		// file keeps its name and its UTF-8 content.
		String[] multi = echo(submit(server.req("/echo", new AbClient.PostBuilder().put("id", "7").put("file", file), Text::new)));
		assertTrue(multi[1], multi[1].startsWith("multipart/form-data; boundary="));
		assertTrue(multi[3], multi[3].contains("name=\"id\"") && multi[3].contains("\r\n\r\n7\r\n"));
		assertTrue(multi[3], multi[3].contains("name=\"file\"; filename=\"a.txt\"") && multi[3].contains("사진 한 장"));

		// /denied answers err 1 together with a greeting. ERR_AUTH with a null greeting means
		// from() does not run for a failed reply.
		Ok denied = (Ok) submit(get("/denied", Ok::new));
		assertEquals(AbClient.ERR_AUTH, denied.err);
		assertNull(denied.greeting);

		// BitmapJSONRes decodes the base64 "image" field, here a 3x2 PNG, into bm.
		server.image = Base64.getEncoder().encodeToString(png(3, 2));
		Thumb thumb = (Thumb) submit(get("/thumb", Thumb::new));
		assertEquals(3, thumb.bm.getWidth());
		assertEquals(2, thumb.bm.getHeight());

		server.png = png(5, 4);
		Pic pic = (Pic) submit(get("/png", Pic::new));
		assertEquals(AbClient.ERR_SUCCESS, pic.err);
		assertEquals(5, pic.bm.getWidth());
	}

	@Test
	public void failingStatusBrokenReplyAndCancelGiveTheirCodes() throws Exception {
		for (int i = 0; i < 17; i++) // more than a route's 16 connections
			assertEquals(AbClient.ERR_HTTP, submit(get("/fail", Ok::new)).err);
		assertEquals(AbClient.ERR_NET, submit(get("/broken", Ok::new)).err);
		assertEquals(AbClient.ERR_NET, submit(server.req("/echo", new AbClient.GetBuilder().put("f", new File("x")), Text::new)).err);

		AbClient.Req slow = get("/slow", Text::new);
		// Waiting for hits to rise makes sure /slow is held inside the server before the next
		// request starts.
		int hits = server.hits;
		client.startSubmit(slow);
		StandIn.await(() -> server.hits > hits);
		AbClient.Req next = get("/echo", Text::new);
		client.startSubmit(next);
		// Starting a new submit cancels the running one. Its ERR_CANCEL is already recorded by the
		// time startSubmit returns.
		assertEquals(AbClient.ERR_CANCEL, ress.get(reqs.indexOf(slow)).err);
		server.gate.countDown();
		StandIn.await(() -> reqs.contains(next));
		// The late answer to /slow, sent once the gate opens, brings no second callback.
		assertEquals(1, Collections.frequency(reqs, slow));
		assertEquals(AbClient.ERR_SUCCESS, ress.get(reqs.indexOf(next)).err);
	}

	@Test
	public void parallelRequestsRunTogetherAndShareTheCookieStore() throws Exception {
		assertEquals(AbClient.ERR_SUCCESS, submit(get("/login", Ok::new)).err);
		List<AbClient.Req> three = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// The server's together latch opens only while all three requests are inside the
			// handler at once, so "together true" shows they ran in parallel. "sid=s1" shows that
			// each one carried the cookie set by /login.
			three.add(server.req("/together", new AbClient.PostBuilder().put("i", i), Text::new));
			client.startSubmitParallel(three.get(i));
		}
		StandIn.await(() -> reqs.containsAll(three));
		for (AbClient.Req q : three) {
			String[] echo = echo(ress.get(reqs.indexOf(q)));
			assertEquals("together true", echo[0]);
			assertEquals("sid=s1", echo[2]);
		}
	}
}
