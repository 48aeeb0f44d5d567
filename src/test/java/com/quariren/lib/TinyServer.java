/*
 * An HTTP server on loopback that picks its reply by request path. The tests build requests with
 * req and steer the replies through its fields: png and image supply picture data, gate holds
 * /slow, together holds /together until three have arrived, and hits counts handled requests. Any
 * other path echoes the request back.
 */
package com.quariren.lib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** A loopback server for the library's tests: each path gives one kind of reply. */
class TinyServer {
	final HttpServer http;
	final CountDownLatch gate = new CountDownLatch(1);
	final CountDownLatch together = new CountDownLatch(3);
	byte[] png;
	String image = "";
	/**
	 * Handler threads increase it and the test thread reads it, hence volatile.
	 */
	volatile int hits;

	TinyServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per request lets a held /slow, or three waiting /together requests, run at the
		// same time.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	static class Text extends AbClient.EntityStringRes {
	}

	AbClient.Req req(String path, AbClient.HttpReqBuilder to, Supplier<AbClient.Res> res) {
		return new AbClient.Req() {
			public String getUrl() {
				return url(path);
			}

			public AbClient.HttpReqBuilder to() {
				return to;
			}

			public AbClient.Res newRes() {
				return res.get();
			}
		};
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	void stop() {
		// Opening the gate first lets a held /slow handler return instead of waiting out its 10 s.
		gate.countDown();
		http.stop(0);
	}

	/**
	 * Returns false on timeout. An interruption is rethrown as IOException, the only exception
	 * handle may throw.
	 */
	private static boolean await(CountDownLatch latch, int seconds) throws IOException {
		try {
			return latch.await(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		hits++;
		String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		String type = "application/json; charset=utf-8";
		int status = 200;
		String out;
		String path = ex.getRequestURI().getPath();
		if (path.equals("/hello")) {
			// The query is "name=kim", so substring(5) leaves "kim".
			out = "{\"err\":0,\"greeting\":\"hello " + query.substring(5) + "\"}";
		} else if (path.equals("/login")) {
			ex.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
			out = "{\"err\":0}";
		} else if (path.equals("/denied")) {
			out = "{\"err\":1,\"greeting\":\"no\"}";
		} else if (path.equals("/thumb")) {
			out = "{\"err\":0,\"image\":\"" + image + "\"}";
		} else if (path.equals("/fail")) {
			// The body is valid JSON with err 0, so only the 500 status marks the failure.
			status = 500;
			out = "{\"err\":0}";
		} else if (path.equals("/broken")) {
			out = "<html>busy</html>";
		} else if (path.equals("/png")) {
			type = "image/png";
			out = null;
		} else {
			// The echo has four lines: the method and raw query (or the /slow or /together
			// result), Content-Type, Cookie and the body. A missing header prints as "null".
			String first = ex.getRequestMethod() + " " + query;
			if (path.equals("/slow"))
				first = "slow " + await(gate, 10);
			if (path.equals("/together")) {
				together.countDown();
				first = "together " + await(together, 5);
			}
			type = "text/plain; charset=utf-8";
			out = first + "\n" + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ ex.getRequestHeaders().getFirst("Cookie") + "\n" + in;
		}
		byte[] body = out == null ? png : out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
