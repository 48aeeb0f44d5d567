/*
 * Sends requests to the app's server over HTTP and passes each parsed result back through a
 * listener. Each request is a Req subclass that gives its URL, fills an HttpReqBuilder with its
 * parameters and creates the Res subclass that will parse the reply. Client runs the request in an
 * AsyncTask, either one at a time through startSubmit or concurrently through startSubmitParallel.
 * The static Context, HTTP client and keep-alive flag are shared by every Client instance and by
 * the nested request and response classes, so a Client must be constructed before any request is
 * built or sent. Most replies are JSON objects whose err field decides whether the subclass fields
 * get filled.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * @brief 네트워크 클라이언트
 */
public class Client
{
	public static final String TAG = "Client";

	/**
	 * The two values HttpReqBuilder.toHttpReq checks to choose between a query-string GET and a
	 * POST that carries a body.
	 */
	public static final int REQ_TYPE_GET = 0;
	public static final int REQ_TYPE_POST = 1;

	/**
	 * Codes stored in Res.err. Values below 100 can arrive from the server's err field, which
	 * JSONRes copies unchanged, and only 0 lets a JSONRes parse its fields. Values from 100 up are
	 * set on the client side: ERR_CANCEL by the stop methods, ERR_NET when building, executing or
	 * parsing throws, and ERR_HTTP for a status outside 2xx and 3xx.
	 */
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_AUTH = 1;
	public static final int ERR_INVAL_ARG = 2;
	public static final int ERR_CANCEL = 100;
	public static final int ERR_NET = 101;
	public static final int ERR_HTTP = 102;

	/**
	 * @brief 비동기 요청에 대한 응답을 받는 콜백(callback) 인터페이스
	 */
	public interface OnSubmitListener {
		/**
		 * Called on the UI thread, either from onPostExecute with the finished Res or
		 * synchronously from stopSubmit or stopSubmitParallel with a fresh Res whose err is
		 * ERR_CANCEL. A cancelled task does not report a second time, because AsyncTask skips
		 * onPostExecute once cancel has been called.
		 */
		public void onSubmit(Req req, Res res);
	}

	/**
	 * Each constructor overwrites this field, so the context of the most recently constructed
	 * Client is the one used for the package name, string resources and the version in the
	 * User-Agent.
	 */
	static Context context;
	/**
	 * Built once, by the first constructor, and then reused by every serial submit and by the
	 * cookie copy in ResAuth. Parallel submits build a client of their own instead.
	 */
	static DefaultHttpClient httpClient;
	/**
	 * Read by the reuse strategy of every client made in createHttpClient, on each response.
	 * setKeepAlive on any instance therefore changes connection reuse for all clients, including
	 * those already created. The flag starts false, so no connection is kept for reuse until
	 * setKeepAlive(true) is called.
	 */
	static boolean doKeepAlive;

	OnSubmitListener onSubmitListener = null;
	/**
	 * The single serial task, or null when idle. It is cleared by onPostExecute when the task
	 * finishes or by stopSubmit when it is cancelled.
	 */
	SubmitTask task;
	/**
	 * Parallel tasks that are still running, kept so stopSubmitParallel can cancel them. Each task
	 * removes itself in onPostExecute.
	 */
	ArrayList<SubmitTask> tasks;

	public Client(Context context)
	{
		// The null check creates the shared client only once. Later instances reuse its connection
		// pool and cookie store.
		if (httpClient == null)
			httpClient = createHttpClient();

		tasks = new ArrayList<SubmitTask>();
		Client.context = context;
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

	public void setKeepAlive(boolean alive) {
		doKeepAlive = alive;
	}

	static DefaultHttpClient createHttpClient() {
		// A time-to-live of -1 puts no age limit on pooled connections. ConnPerRouteBean(16)
		// allows up to 16 concurrent connections to one route.
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
				SchemeRegistryFactory.createDefault(), -1, TimeUnit.MILLISECONDS, new ConnPerRouteBean(16));
		DefaultHttpClient httpClient = new DefaultHttpClient(connManager);
		HttpParams params = httpClient.getParams();
		// Connecting may take up to 60 seconds. Once connected, a read that stalls for 30 seconds
		// throws, and submit reports that as ERR_NET.
		final int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		final int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		// The strategy ignores the response and its headers. It returns doKeepAlive as read at
		// that moment.
		httpClient.setReuseStrategy(new ConnectionReuseStrategy() {
			@Override
			public boolean keepAlive(HttpResponse response, HttpContext context) {
				return doKeepAlive;
			}
		});
		return httpClient;
	}

	/**
	 * Starting a new serial request first cancels the running one, so the listener gets ERR_CANCEL
	 * for the old Req before the new task begins. On API 11 and later, execute() runs on
	 * AsyncTask's shared serial executor, so this task also waits behind other serial AsyncTasks
	 * in the app.
	 */
	public void startSubmit(Req req) {
		stopSubmit();
		task = new SubmitTask(req);
		task.execute();
	}

	public void stopSubmit()
	{
		if (task == null)
			return;
		// The cancel notice is sent from here because the cancelled task will never reach
		// onPostExecute.
		if (onSubmitListener != null) {
			Res res = task.req.newRes();
			res.err = ERR_CANCEL;
			onSubmitListener.onSubmit(task.req, res);
		}
		// cancel(true) interrupts the worker thread, but an HTTP call already under way may still
		// finish. Its result is dropped because onPostExecute is skipped.
		task.cancel(true);
		task = null;
	}

	/**
	 * Each call gets its own task and, inside it, its own HTTP client, so requests overlap instead
	 * of queueing. Before Honeycomb, execute() already ran tasks on a thread pool, so the plain
	 * call is used there.
	 */
	public void startSubmitParallel(Req req) {
		SubmitTask parallelTask = new SubmitTask(req, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			parallelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			parallelTask.execute();
		tasks.add(parallelTask);
	}

	public void stopSubmitParallel() {
		if (tasks.size() == 0)
			return;

		// Every pending parallel request is reported as ERR_CANCEL, in the order it was started,
		// and then cancelled. The list is cleared at the end because cancelled tasks never remove
		// themselves.
		for (SubmitTask t : tasks) {
			if (onSubmitListener != null) {
				Res res = t.req.newRes();
				res.err = ERR_CANCEL;
				onSubmitListener.onSubmit(t.req, res);
			}
			t.cancel(true);
		}
		tasks.clear();
	}

	/**
	 * Runs one Req off the UI thread and reports back on the UI thread. The parallel flag selects
	 * which client is used, shared or private, and which bookkeeping field onPostExecute clears.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Res> {
		boolean parallel = false;
		Req req;

		SubmitTask(Req req) {
			this.req = req;
		}

		SubmitTask(Req req, boolean parallel) {
			this.req = req;
			this.parallel = parallel;
		}

		@Override
		protected Res doInBackground(Void... params) {
			// A cancelled task yields null here. AsyncTask passes that value to onCancelled, not
			// to onPostExecute, so the listener never receives a null Res.
			Res res = parallel ? submitParallel(req) : submit(req);
			return isCancelled() ? null : res;
		}

		@Override
		protected void onPostExecute(Res res) {
			// Runs on the UI thread, which AsyncTask also requires for execute(). The start and
			// stop methods and this method therefore do not race over task and tasks.
			if (parallel)
				tasks.remove(this);
			else
				task = null;

			if (onSubmitListener != null)
				onSubmitListener.onSubmit(req, res);
		}
	}

	/**
	 * Serial path using the shared client. Every outcome returns a Res and never null. An
	 * exception anywhere, while building the request, connecting or parsing in Res.from, becomes
	 * ERR_NET.
	 */
	private Res submit(Req req) {
		Log.d(TAG, "submit() " + req.getClass().getSimpleName());

		HttpResponse httpRes = null;
		Res res = req.newRes();
		try {
			String url = req.getUrl();
			// to() is called when the task runs, so the Req's field values are read at send time,
			// not when startSubmit was called.
			HttpReqBuilder httpReqBuilder = req.to();
			HttpUriRequest hr = httpReqBuilder.toHttpReq(url);
			httpRes = httpClient.execute(hr);
			int statusCode = httpRes.getStatusLine().getStatusCode();
			// Integer division keeps only the status class. For example, 200 and 204 give 2, 302
			// gives 3, and 404 gives 4. Anything other than 2xx or 3xx is reported as ERR_HTTP
			// without parsing the body; the body is still consumed, which frees the connection.
			int resCode = statusCode / 100;
			if ((resCode != 2) && (resCode != 3)) {
				EntityUtils.consume(httpRes.getEntity());
				res.err = ERR_HTTP;
				return res;
			}

			// A 3xx reply counts as success without calling from(). Its response-specific fields
			// keep their defaults and allHeaders stays null.
			if (resCode == 3)
				res.err = ERR_SUCCESS;
			else
				res.from(httpRes);
			// Consuming the rest of the entity returns the connection to the shared pool. If
			// from() has already read the body fully, this does nothing.
			EntityUtils.consume(httpRes.getEntity());

			return res;
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
			return res;
		}
	}

	/**
	 * Like submit(), but on a private client that is closed when the request ends.
	 */
	private Res submitParallel(Req req) {
		HttpResponse httpRes = null;
		DefaultHttpClient httpClient = null;
		Res res = req.newRes();
		try {
			String url = req.getUrl();
			HttpReqBuilder httpReqBuilder = req.to();
			// A new client, with its own connection pool and an empty cookie store, is made for
			// each request. Cookies the server sets during this call are therefore not seen by the
			// shared client or by ResAuth.
			httpClient = createHttpClient();
			httpRes = httpClient.execute(httpReqBuilder.toHttpReq(url));
			int statusCode = httpRes.getStatusLine().getStatusCode();
			int resCode = statusCode / 100;
			if ((resCode != 2) && (resCode != 3)) {
				// Unlike submit, the error body is read in full and logged with the status, as in
				// "status:500, res:..." followed by the body. Reading the body also drains the
				// entity.
				Log.d(TAG, "status:" + statusCode + ", res:" + EntityUtils.toString(httpRes.getEntity()));
				res.err = ERR_HTTP;
				return res;
			}

			if (resCode == 3)
				res.err = ERR_SUCCESS;
			else
				res.from(httpRes);

			// The entity is not consumed here. Closing the private client in finally releases its
			// connections after from() has finished reading.
			return res;
		} catch (Exception e) {
			res.err = ERR_NET;
			e.printStackTrace();
			return res;
		} finally {
			// This is the local client, never the shared static one, so closing it does not affect
			// other requests.
			if (httpClient != null)
				httpClient.close();
		}
	}

	/**
	 * Reads the whole body as text and parses it as one JSON object. A body that is not a JSON
	 * object, such as an HTML error page, throws JSONException, and submit turns that into
	 * ERR_NET.
	 */
	public static JSONObject parseHttpResToJSON(HttpResponse httpRes) throws JSONException, IOException {
		HttpEntity entity = httpRes.getEntity();
		String s = EntityUtils.toString(entity);
		JSONObject jo = new JSONObject(s);
		return jo;
	}

	/**
	 * Result of one request. err defaults to 0, which equals ERR_SUCCESS, so a subclass that never
	 * sets it reports success. allHeaders is filled only by subclasses that copy it in from().
	 */
	public static abstract class Res {
		Header[] allHeaders;
		public int err;

		public abstract void from(HttpResponse httpRes) throws Exception;
	}

	/**
	 * A request type: newRes picks the matching response class, to builds the parameters and
	 * getUrl returns the target. The default URL is whatever Link.getURL(null) returns, and the
	 * abstract groups below append a fixed script path to it.
	 */
	public static abstract class Req {
		public abstract Res newRes();
		public abstract HttpReqBuilder to();
		public String getUrl() {
			return Link.getURL(null);
		}
	}

	//! 모든 입력 데이터는 String 타입으로 전송된다.
	public static class HttpReqBuilder {
		public static final String TAG = "Client.HttpReqBuilder";

		/**
		 * names and values are parallel lists kept in insertion order. The same name may be added
		 * more than once, and it is then sent more than once.
		 */
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		/**
		 * Set once any File is put and never reset. It switches toPost to a multipart body.
		 */
		boolean isMultipart = false;
		int type;

		public HttpReqBuilder(int type) {
			this.type = type;
		}

		public HttpReqBuilder put(String name, Object value) {
			names.add(name);
			// Normalises each value. null becomes an empty string, a File is kept as it is, and
			// any other non-String is replaced by its toString(). For example, put("id", 5L)
			// stores "5", and an int flag of 1 stores "1".
			if (value == null)
				value = "";
			else if (!(value instanceof String))
			{
				if (value instanceof File)
					isMultipart = true;
				else
					value = value.toString();
			}
			values.add(value);
			return this;
		}

		/**
		 * Logs the parameters unencoded as name=value pairs joined by "&". A File is shown through
		 * its toString().
		 */
		public void log(String from) {
			StringBuilder sb = new StringBuilder();
			int count = names.size();
			for (int i = 0; i < count; i++) {
				if (sb.length() > 0)
					sb.append("&");
				sb.append(names.get(i) + "=" + values.get(i));
			}
			Log.d(TAG, from + " " + sb.toString());
		}

		/**
		 * Appends name=value pairs joined by "&", URL-encoding only the values as UTF-8 form data,
		 * so a space becomes "+". Names are appended as they are. For example, cmd "getTalk" and
		 * id "7" give cmd=getTalk&id=7. A File value throws, so a builder holding a File can only
		 * be sent as a multipart POST.
		 */
		void appendQuery(StringBuilder sb) {
			int count = names.size();
			for (int i = 0; i < count; i++) {
				String name = names.get(i);
				Object value = values.get(i);
				if (!(value instanceof String))
					throw new RuntimeException("invalid type of " + name);
				if (i != 0)
					sb.append("&");
				sb.append(name);
				sb.append("=");
				try {
					sb.append(URLEncoder.encode((String) value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 support is required of every Java platform, so this branch is not
					// expected to run.
					throw new RuntimeException(e);
				}
			}
		}

		//! GET 요청
		HttpGet toGet(String url) {
			log("GET");
			StringBuilder sb = new StringBuilder();
			sb.append(url);
			// The "?" is added even with no parameters. A GetBuilder with nothing put, as in
			// ReqGetEventImage, therefore requests the URL with a trailing "?".
			sb.append("?");
			appendQuery(sb);
			HttpGet method = new HttpGet(sb.toString());
			return method;
		}

		//! POST 요청
		HttpPost toPost(String url) {
			log("POST");
			HttpPost method = new HttpPost(url);

			// In multipart mode every String becomes a text part and every File a binary part, in
			// the order they were put. No other types can occur here, because put converted them.
			if (isMultipart) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				int count = names.size();
				for (int i = 0; i < count; i++) {
					String name = names.get(i);
					Object value = values.get(i);
					if (value instanceof String)
						builder.addTextBody(name, (String) value, ContentType.create("Multipart/related", "UTF-8"));
					else if (value instanceof File)
						builder.addBinaryBody(name, (File) value);
				}
				HttpEntity entity = builder.build();
				method.setEntity(entity);
			}
			else {
				// Without files, the same encoded string a GET would carry is sent as a form body.
				StringBuilder sb = new StringBuilder();
				appendQuery(sb);
				StringEntity entity = null;
				try {
					entity = new StringEntity(sb.toString(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the entity could not be created, the request goes out with no body.
				if (entity != null) {
					entity.setContentType("application/x-www-form-urlencoded");
					method.setEntity(entity);
				}
			}

			return method;
		}

		public HttpUriRequest toHttpReq(String url) {
			HttpUriRequest hr = null;
			if (type == REQ_TYPE_GET)
				hr = toGet(url);
			else if (type == REQ_TYPE_POST)
				hr = toPost(url);

			// The version code and package name are read on every request to build the User-Agent.
			// For example, versionCode 42 gives "vc:42 MobileApp Android pkg:" followed by the
			// package name. If the lookup fails, only "MobileApp Android" is sent.
			PackageInfo pi = null;
			try {
				// Needs Client.context to be set, that is, a Client must have been constructed
				// earlier.
				pi = Client.context.getPackageManager().getPackageInfo(Client.context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String userAgent = "MobileApp Android";
			if (pi != null)
				userAgent = "vc:" + pi.versionCode + " " + userAgent + " pkg:" + Client.context.getPackageName();
			hr.setHeader("User-Agent", userAgent);
			return hr;
		}
	}

	/**
	 * These subclasses only fix the request type. Each request class picks one to choose between a
	 * form POST and a query GET.
	 */
	public static class PostBuilder extends HttpReqBuilder {
		public PostBuilder() {
			super(REQ_TYPE_POST);
		}
	}

	public static class GetBuilder extends HttpReqBuilder {
		public GetBuilder() {
			super(REQ_TYPE_GET);
		}
	}

	/**
	 * Groups requests that use the base URL from Link.getURL(null); subclasses add their own
	 * script path to it.
	 */
	public abstract static class InitReq extends Req {
	}

	abstract static class TalkReq extends InitReq {
		public String sender;

		@Override
		public String getUrl() {
			// Every talk command goes to the same script, and the cmd parameter each subclass puts
			// selects the action. Each subclass decides for itself whether sender is sent;
			// ReqGetTalk and ReqSearchAllUser, for example, leave it out.
			return super.getUrl() + "/talk/req_talk.php";
		}
	}

	public static abstract class JSONRes extends Res {
		public static final String TAG = "Client.JSONRes";

		@Override
		public void from(HttpResponse httpRes) throws Exception {
			// Headers are copied before parsing, so they are kept even when the server reports an
			// error code.
			allHeaders = httpRes.getAllHeaders();

			JSONObject jo = parseHttpResToJSON(httpRes);
			Log.d(TAG, jo.toString());
			// getInt throws if "err" is missing or not numeric, and submit then reports ERR_NET.
			// Any nonzero code from the server is stored unchanged and leaves the subclass fields
			// unset.
			err = jo.getInt("err");
			if (err == ERR_SUCCESS)
				from(jo);
		}

		protected abstract void from(JSONObject jo) throws Exception;
	}

	public abstract static class BitmapRes extends Res {
		public Bitmap bm;

		@Override
		public void from(HttpResponse httpRes) throws Exception {
			allHeaders = httpRes.getAllHeaders();

			HttpEntity entity = httpRes.getEntity();
			InputStream is = entity.getContent();
			// decodeStream returns null for data it cannot decode. bm can therefore be null while
			// err is still ERR_SUCCESS.
			bm = BitmapFactory.decodeStream(is);
		}
	}

	abstract static class CommonReq extends Req {
		@Override
		public String getUrl() {
			return super.getUrl() + "/mobile/req.php";
		}
	}

	public static abstract class EntityStringRes extends Res {
		public String resEntity;

		@Override
		public void from(HttpResponse httpRes) throws Exception {
			this.allHeaders = httpRes.getAllHeaders();

			// Any body counts as success here. The text is kept raw for the caller to interpret.
			this.err = ERR_SUCCESS;
			this.resEntity = EntityUtils.toString(httpRes.getEntity());
		}
	}

	// image 필드가 있으면 Base64 디코딩해 Bitmap으로 만든다.
	public static abstract class BitmapJSONRes extends JSONRes {
		public Bitmap bm;

		@Override
		protected void from(JSONObject jo) throws Exception {
			if (jo.has("image")) {
				// If the image field is absent, bm stays null. If the decoded bytes are not an
				// image, decodeByteArray also yields null.
				byte entityBuff[] = Base64.decode(jo.getString("image"), Base64.NO_WRAP);
				bm = BitmapFactory.decodeByteArray(entityBuff, 0, entityBuff.length);
			}
		}
	}

	public static class ReqCheckWifiEvent extends CommonReq {
		public String macAddr;

		@Override
		public Res newRes() {
			return new ResCheckWifiEvent();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "checkWifiEvent");
			// A null macAddr is sent as an empty value, because put replaces null with "".
			builder.put("mac_addr", macAddr);
			return builder;
		}
	}

	public static class ResCheckWifiEvent extends JSONRes {
		public String name;
		public String url;
		public String msg;
		public long delay;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// All four keys are required. A missing key throws, and the whole reply is then
			// reported as ERR_NET.
			name = jo.getString("name");
			url = jo.getString("url");
			msg = jo.getString("msg");
			delay = jo.getLong("delay");
		}
	}

	public static class ReqSetSmartMsg extends CommonReq {
		public String sender;
		public String tag;

		@Override
		public Res newRes() {
			return new ResSetSmartMsg();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "setSmartMsg");
			builder.put("sender", sender);
			builder.put("tag", tag);
			return builder;
		}
	}

	public static class ResSetSmartMsg extends JSONRes {
		public String userid;
		public String siteID;
		/**
		 * Keeps 0 unless a successful reply provides "result".
		 */
		public int result = 0;

		@Override
		protected void from(JSONObject jo) throws Exception {
			result = jo.getInt("result");
			// The server key "mb_id" is stored as userid.
			userid = jo.getString("mb_id");
			siteID = jo.getString("siteID");
		}
	}

	public static class ReqAuth extends Req {
		public String regId;
		public String hp;
		public String obj;

		@Override
		public Res newRes() {
			return new ResAuth();
		}

		@Override
		public HttpReqBuilder to() {
			// Posts to its own script under the base URL, outside CommonReq and TalkReq, and sends
			// the app's package name taken from Client.context.
			PostBuilder builder = new PostBuilder();
			builder.put("hp", hp);
			builder.put("reg_id", regId);
			builder.put("pkg", Client.context.getPackageName());
			return builder;
		}

		@Override
		public String getUrl() {
			return super.getUrl() + "/member/getrecommend.php";
		}
	}

	//! 성공할 경우 모든 쿠키를 삭제하기 때문에 web에 동기화 해준다.
	public static class ResAuth extends EntityStringRes {
		@SuppressWarnings("deprecation")
		@Override
		public void from(HttpResponse httpRes) throws Exception {
			super.from(httpRes);

			// 모든 cookie 삭제하는 것이기 때문에 web cookie도 동기화 해야 됨.
			CookieManager cookieManager;
			// Before Lollipop, the CookieManager held by IntroActivity is used instead of the
			// singleton.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				cookieManager = IntroActivity.cookieManager;
			else
				cookieManager = CookieManager.getInstance();

			cookieManager.removeAllCookie();
			// Cookies come from the shared client's store, so every cookie set through serial
			// requests is copied, not only those from this response. Each cookie is written as
			// name=value only, so the server's path and expiry are not carried over.
			List<Cookie> cookieStore = httpClient.getCookieStore().getCookies();
			if (!cookieStore.isEmpty()) {
				for (Cookie c : cookieStore)
				{
					cookieManager.setCookie(".so.vc", c.getName() + "=" + c.getValue());
				}
			}
		}
	}

	//! 푸시 수신여부 설정
	public static class ReqSetPush extends InitReq {
		public String mbId;
		public int state;

		@Override
		public Res newRes() {
			return new ResSetPush();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("mb_id", mbId);
			builder.put("state", state);
			// type is always sent as "1", and state is sent as its decimal text.
			builder.put("type", 1);
			return builder;
		}

		@Override
		public String getUrl() {
			return super.getUrl() + "/member/set_state.php";
		}
	}

	public static class ResSetPush extends EntityStringRes {}

	public static class ReqSetGiftCount extends InitReq {
		public String sender;
		public long wholeId;
		public int giftCnt;
		public boolean isGift;
		public String phones;

		@Override
		public Res newRes() {
			return new ResSetGiftCount();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("mb_id", sender);
			// wholeId goes out as f_idx. The boolean is sent as "1" or "0".
			builder.put("f_idx", wholeId);
			builder.put("gift", giftCnt);
			builder.put("is_gift", isGift ? 1 : 0);
			builder.put("phones", phones);
			return builder;
		}

		@Override
		public String getUrl() {
			return super.getUrl() + "/package/gift/adm_gift_set.php";
		}
	}

	public static class ResSetGiftCount extends EntityStringRes {}

	public static class ReqGetGiftCount extends InitReq {
		public String sender;
		public long wholeId;
		public String busiMbId;
		public boolean isGift;

		@Override
		public Res newRes() {
			return new ResGetGiftCount();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("mb_id", sender);
			builder.put("f_idx", wholeId);
			builder.put("is_gift", isGift ? 1 : 0);
			builder.put("busi_mb_id", busiMbId);
			return builder;
		}

		@Override
		public String getUrl() {
			// Same script as ReqDownUrlSet. This request is a GET that identifies the item by
			// f_idx.
			return super.getUrl() + "/package/gift/adm_gift_get.php";
		}
	}

	public static class ResGetGiftCount extends JSONRes {
		public int buyGiftCnt;
		public int usedGiftCnt;
		public int availGiftCnt;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// Key mapping: twsale fills buyGiftCnt, tgused fills usedGiftCnt and tguse fills
			// availGiftCnt. All three keys are required.
			buyGiftCnt = jo.getInt("twsale");
			usedGiftCnt = jo.getInt("tgused");
			availGiftCnt = jo.getInt("tguse");
		}
	}

	public static class ReqDownUrlSet extends InitReq {
		public String busiMbId;
		public String sender;
		public String recipient;
		public boolean isGift;
		public Object obj;

		@Override
		public Res newRes() {
			return new ResDownUrlSet();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("mb_id", sender);
			builder.put("phone_num", recipient);
			builder.put("busi_mb_id", busiMbId);
			builder.put("is_gift", isGift ? 1 : 0);
			return builder;
		}

		@Override
		public String getUrl() {
			// Same script as ReqGetGiftCount, but posted with phone_num instead of f_idx and
			// parsed as a reply carrying a URL.
			return super.getUrl() + "/package/gift/adm_gift_get.php";
		}
	}

	public static class ResDownUrlSet extends JSONRes {
		public String url;
		public String msg;

		@Override
		protected void from(JSONObject jo) throws Exception {
			url = jo.getString("url");
			// msg is optional and stays null when absent, while url is required.
			if (jo.has("msg"))
				msg = jo.getString("msg");
		}
	}

	public static class ReqGetFiveImage extends Req {
		public ArrayList<ResGetWidgetPosts.Posts> contents;
		public int idx;
		public String url;

		@Override
		public Res newRes() {
			return new ResGetFiveImage();
		}

		/**
		 * Fetches an image from the absolute url with no parameters. contents and idx are not
		 * sent; they travel on the Req, which the listener gets back together with the Res.
		 */
		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			return builder;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}

	public static class ResGetFiveImage extends BitmapRes {
	}

	public static class ResGetWidgetPosts extends JSONRes {
		public ArrayList<Posts> contents = null;

		/**
		 * One widget entry. writeToParcel and Post(Parcel) must use the same order: id, content,
		 * author, groupName.
		 */
		public static class Post implements Parcelable {
			public int id;
			public String content;
			public String author;
			public String groupName = "";

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(id);
				dest.writeString(content);
				dest.writeString(author);
				dest.writeString(groupName);
			}

			public static final Creator<Post> CREATOR = new Creator<Post>() {
				public Post createFromParcel(Parcel in) {
					return new Post(in);
				}

				public Post[] newArray(int size) {
					return new Post[size];
				}
			};

			public Post() {
			}

			public Post(Parcel in) {
				id = in.readInt();
				content = in.readString();
				author = in.readString();
				groupName = in.readString();
			}
		}

		/**
		 * A titled list of posts. posts is written with writeTypedList and read back into a new
		 * list through Post.CREATOR.
		 */
		public static class Posts implements Parcelable {
			public String talkName;
			public ArrayList<Post> posts = null;

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(talkName);
				dest.writeTypedList(posts);
			}

			public static final Creator<Posts> CREATOR = new Creator<Posts>() {

				@Override
				public Posts createFromParcel(Parcel source) {
					return new Posts(source);
				}

				@Override
				public Posts[] newArray(int size) {
					return new Posts[size];
				}
			};

			public Posts() {
			}

			public Posts(Parcel in) {
				talkName = in.readString();

				posts = new ArrayList<Post>();
				in.readTypedList(posts, Post.CREATOR);
			}
		}

		/**
		 * One row per widget section, in the order contents is built. Column 0 is the JSON array
		 * key, column 1 the title (possibly a format with %s) and column 2 a fallback title. The
		 * static array is filled when the class is first loaded, so Client.context must already be
		 * set by then. from() refers to rows by index (1 for five_service, 2 for roulette), so the
		 * rows must not be reordered.
		 */
		static String[][] postKeyName = {
				{"sos", "SOS"},
				{"five_service", context.getString(R.string.widget_five_service_title),
						context.getString(R.string.widget_five_service_title_default)},
				{"roulette", "%s", context.getString(R.string.widget_roulette_title_default)},
				{"group_talk", context.getString(R.string.widget_talk_title),
						context.getString(R.string.widget_group_title_default)},
				{"area_talk", context.getString(R.string.widget_talk_title),
						context.getString(R.string.widget_area_title_default)},
				{"alltalk", context.getString(R.string.widget_alltalk_title_default)},
		};

		@Override
		public void from(JSONObject jo) throws Exception {
			// Every key in postKeyName must be present as an array. Otherwise getJSONArray throws
			// and the reply fails as ERR_NET.
			contents = new ArrayList<Posts>();
			for (int i = 0; i < postKeyName.length; i++) {
				JSONArray posts = jo.getJSONArray(postKeyName[i][0]);

				Posts contentPosts = new Posts();
				contentPosts.talkName = postKeyName[i][1];

				int postCnt = posts.length();
				// 회전판 게시물이 하나뿐이면 회전판 제목 항목을 앞에 추가한다.
				if (i == 2 && postCnt == 1) {
					// Capacity is postCnt + 1 because the header entry goes in before the single
					// post. The header has id -1, its content from a string resource and no
					// author.
					contentPosts.posts = new ArrayList<Post>(postCnt + 1);
					Post rPost = new Post();
					rPost.id = -1;
					rPost.content = context.getResources().getString(R.string.widget_roulette_title);
					contentPosts.posts.add(rPost);
				} else
					contentPosts.posts = new ArrayList<Post>(postCnt);

				for (int ii = 0; ii < posts.length(); ii++) {
					JSONObject jPost = posts.getJSONObject(ii);
					Post post = new Post();
					post.id = jPost.getInt("id");
					post.content = jPost.getString("content");
					post.author = jPost.getString("author");
					if (jPost.has("groupName")) {
						post.groupName = jPost.getString("groupName");
						// The title takes the second '_'-separated part of the group name, so
						// "3_Hiking" gives "Hiking"; a name without '_' throws. Later posts
						// overwrite the title, so the last post with a group name decides it. A
						// title with no %s ignores the argument.
						contentPosts.talkName = String.format(postKeyName[i][1], post.groupName.split("_")[1]);
					}
					// Area fills the title for every section except five_service (row 1). It is
					// applied after groupName, so a post that has both ends up with the area
					// version.
					if (jPost.has("area") && i != 1)
						contentPosts.talkName = String.format(postKeyName[i][1], jPost.getString("area"));
					contentPosts.posts.add(post);
				}
				// A title still holding its "%s" (no post gave a group name or an area) is
				// replaced by the default in the row's third column.
				if (contentPosts.talkName.contains("%s"))
					contentPosts.talkName = postKeyName[i][2];

				contents.add(contentPosts);
			}
		}
	}

	public static class ReqGetWidgetPosts extends WidgetReq {
		@Override
		public Res newRes() {
			return new ResGetWidgetPosts();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getWidgetPosts");
			return builder;
		}
	}

	/**
	 * Decodes the whole body as a Bitmap, the same way as ResGetFiveImage.
	 */
	public static class ResGetEventImage extends  BitmapRes {
	}

	public static class ReqGetEventImage extends Req {
		public String url;
		public String imgUrl;
		public String tag;
		public String title;
		public String msg;

		@Override
		public Res newRes() {
			return new ResGetEventImage();
		}

		@Override
		public HttpReqBuilder to() {
			// Only imgUrl is used for the fetch. url, tag, title and msg are not sent.
			GetBuilder getBuilder = new GetBuilder();
			return getBuilder;
		}

		@Override
		public String getUrl() {
			return imgUrl;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//// 게시판 글 쓰기 action 이용
	public static class ReqWriteBoard extends Req{
		/**
		 * Parallel lists like HttpReqBuilder's. values needs at least as many entries as names,
		 * and any File among them turns the post into multipart.
		 */
		public ArrayList<String> names = new ArrayList<String>();
		public ArrayList<Object> values = new ArrayList<Object>();
		public String actionUrl;

		@Override
		public Res newRes() {
			return new ResWriteBoard();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			int count = names.size();
			for (int i = 0; i < count; i++)
				builder.put(names.get(i), values.get(i));
			return builder;
		}

		@Override
		public String getUrl() {
			// actionUrl is the full target URL, without the Link base.
			return actionUrl;
		}
	}

	public static class ResWriteBoard extends JSONRes {
		public String msg;
		public String r_url;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// msg is required, while r_url is optional and stays null when absent.
			msg = jo.getString("msg");
			if (jo.has("r_url"))
				r_url = jo.getString("r_url");
		}
	}


	abstract static class WidgetReq extends Req {
		@Override
		public String getUrl() {
			return super.getUrl() + "/widget/req_widget.php";
		}
	}

	public static class ResGetMsgInfo extends Res {
		public int maxReserveSend;
		public int sentSms;
		public int sentLms;
		public int maxSendSms;
		public int maxSendLms;

		ArrayList<String> msgs = new ArrayList<String>();

		@Override
		public void from(HttpResponse httpRes) throws Exception {
			// Parses the JSON directly instead of through JSONRes. The server's err field is not
			// read, success is set before the fields are parsed, and allHeaders stays null. A
			// missing key still throws, and submit then replaces err with ERR_NET.
			JSONObject jo = parseHttpResToJSON(httpRes);

			err = ERR_SUCCESS;

			sentSms = jo.getInt("today_sent_sms");
			sentLms = jo.getInt("today_sent_lms");
			maxSendSms = jo.getInt("today_max_sent_sms");
			maxSendLms = jo.getInt("today_max_sent_lms");
			maxReserveSend = jo.getInt("reserve_max_send");
			// msgs gets exactly three entries, message1 to message3, in that order.
			msgs.add(jo.getString("message1"));
			msgs.add(jo.getString("message2"));
			msgs.add(jo.getString("message3"));
		}
	}

	public static class ReqGetMsgInfo extends CommonReq {
		public String id;
		public String networkOperator;
		public String partnerId;
		public boolean isGift;
		public boolean isCard;

		@Override
		public Res newRes() {
			return new ResGetMsgInfo();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getMsgInfo");
			builder.put("mb_id", id);
			builder.put("network_operator", networkOperator);
			builder.put("partnerID", partnerId);
			// Both flags are sent as "1" or "0".
			builder.put("is_gift", isGift ? 1 : 0);
			builder.put("is_card", isCard ? 1 : 0);
			return builder;
		}
	}

	public static class ReqWritePost extends WidgetReq {
		public int postsIdx;
		public String post;

		@Override
		public Res newRes() {
			return new ResWritePost();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "writePost");
			builder.put("postsIdx", postsIdx);
			builder.put("post", post);
			return builder;
		}
	}

	public static class ResWritePost extends JSONRes {
		/**
		 * There is nothing to read beyond err, which JSONRes has already checked.
		 */
		@Override
		protected void from(JSONObject jo) throws Exception {
		}
	}

	public static class ReqGetSearchVideos extends CommonReq {
		public String sender;

		@Override
		public Res newRes() {
			return new ResGetSearchVideos();
		}

		@Override
		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getSearchVideos");
			builder.put("sender", sender);
			return builder;
		}
	}

	public static class ResGetSearchVideos extends JSONRes {
		public static class Site {
			public String title;
			public String pkg;
			public String url;
			public Bitmap icon;
		}

		public ArrayList<Site> sites;

		public ResGetSearchVideos() {
		}

		@Override
		protected void from(JSONObject jo) throws Exception {
			sites = new ArrayList<Site>();
			JSONArray jsites = jo.getJSONArray("sites");
			for (int i = 0; i < jsites.length(); i++) {
				JSONObject jsite = jsites.getJSONObject(i);
				Site site = new Site();
				site.title = jsite.getString("title");
				site.pkg = jsite.getString("pkg");
				site.url = jsite.getString("url");
				// icon is a required key, but an empty string is accepted and gives a null icon
				// instead of an image.
				String data = jsite.getString("icon");
				if (data != null && !data.isEmpty()) {
					byte entityBuff[] = Base64.decode(data, Base64.NO_WRAP);
					site.icon = BitmapFactory.decodeByteArray(entityBuff, 0, entityBuff.length);
				}
				else
					site.icon = null;
				sites.add(site);
			}
		}
	}

	public static class ReqSetLeader extends TalkReq {
		public String userid;
		public int set;
		public long threadId;

		@Override
		public Res newRes() {
			return new ResSetLeader();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "setLeader");
			builder.put("sender", sender);
			builder.put("userid", userid);
			// set and thread_id are sent as decimal text.
			builder.put("set", set);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ResSetLeader extends JSONRes {
		@Override
		protected void from(JSONObject jo) throws Exception {
		}
	}

	public static class ReqRemoveRecentTalk extends TalkReq {
		public long id;
		public long threadId;

		@Override
		public Res newRes() {
			return new ResRemoveRecentTalk();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "removeRecentTalk");
			builder.put("sender", sender);
			builder.put("thread_id", threadId);
			builder.put("id", id);
			return builder;
		}
	}

	public static class ResRemoveRecentTalk extends JSONRes {
		@Override
		protected void from(JSONObject jo) throws Exception {
		}
	}

	public static class ReqSetNotify extends TalkReq {
		public int set;
		public long threadId;

		@Override
		public Res newRes() {
			return new ResSetNotify();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "setNotify");
			builder.put("sender", sender);
			builder.put("thread_id", threadId);
			builder.put("set", set);
			return builder;
		}
	}

	public static class ResSetNotify extends JSONRes {
		@Override
		protected void from(JSONObject jo) throws Exception {
		}
	}

	public static class ReqJoin extends CommonReq {
		public String sender;
		public String recommender;

		@Override
		public Res newRes() {
			return new ResJoin();
		}

		@Override
		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "join");
			builder.put("sender", sender);
			builder.put("recommender", recommender);
			return builder;
		}
	}

	public static class ResJoin extends JSONRes {
		public String userid;
		public String siteid;

		@Override
		protected void from(JSONObject jo) throws Exception {
			userid = jo.getString("userid");
			siteid = jo.getString("siteid");
		}
	}

	public static class ReqExitGroupTalk extends TalkReq {
		public String userid;
		public long threadId;

		public Res newRes() {
			return new ResExitGroupTalk();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "exitGroupTalk");
			builder.put("sender", sender);
			builder.put("userid", userid);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ResExitGroupTalk extends JSONRes {
		public long lowId;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// low_id is optional, and lowId stays 0 when it is absent.
			if (jo.has("low_id"))
				lowId = jo.getInt("low_id");
		}
	}

	public static class ReqInviteToGroupTalk extends TalkReq {
		public String userids;
		public long threadId;

		public Res newRes() {
			return new ResInviteToGroupTalk();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "inviteToGroupTalk");
			builder.put("sender", sender);
			builder.put("userids", userids);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ResInviteToGroupTalk extends JSONRes {
		public String users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// users is optional and stays null when absent.
			if (jo.has("users"))
				users = jo.getString("users");
		}
	}

	public static class ReqGetThreadJoinUsers extends TalkReq {
		/**
		 * talk, users and inviter are not sent. Only cmd, sender and thread_id go to the server.
		 */
		public TalkDatabaseHelper.Talk talk;
		public ArrayList<TalkDatabaseHelper.User> users;
		public long threadId;
		public String inviter;

		public Res newRes() {
			return new ResGetThreadJoinUsers();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getThreadJoinUsers");
			builder.put("sender", sender);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ResGetThreadJoinUsers extends JSONRes {
		public int isGroup;
		public ArrayList<TalkDatabaseHelper.User> users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			isGroup = jo.getInt("is_group");
			users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray juser = jo.getJSONArray("users");
			for (int i = 0; i < juser.length(); i++) {
				JSONObject jco = juser.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				// id is the position in the reply, 0 for the first user, not a value from the
				// server. installed is set to 1 for every user listed.
				user.id = (long) i;
				user.userid = jco.getString("userid");
				user.siteid = jco.getString("siteid");
				// Names and nicknames are trimmed; phone and photo path are not.
				user.name = jco.getString("name").trim();
				user.nickname = jco.getString("nickname").trim();
				user.phone = jco.getString("phone");
				user.profilePhoto = jco.getString("photo_path");
				user.chatType = jco.getInt("chat_type");
				user.installed = 1;
				users.add(user);
			}
		}
	}

	public static class ReqSearchAllUser extends TalkReq {
		@Override
		public Res newRes() {
			return new ResSearchAllUser();
		}

		public HttpReqBuilder to() {
			// Sends only cmd, with no sender.
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "searchAllUser");
			return builder;
		}
	}

	public static class ResSearchAllUser extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray jUser = jo.getJSONArray("users");
			for (int i = 0; i < jUser.length(); i++) {
				JSONObject jco = jUser.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = jco.getString("userid");
				user.siteid = jco.getString("siteid");
				user.name = jco.getString("name").trim();
				user.nickname = jco.getString("nickname").trim();
				user.phone = jco.getString("phone");
				user.profilePhoto = jco.getString("photo_path");
				// Every result is typed as a member.
				user.type = TalkDatabaseHelper.USER_TYPE_MEMBER;
				user.installed = jco.getInt("installed");
				users.add(user);
			}
		}
	}

	public static class ReqSearchUser extends TalkReq {
		public String lookup;

		@Override
		public Res newRes() {
			return new ResSearchUser();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "searchUser");
			builder.put("sender", sender);
			builder.put("lookup", lookup);
			return builder;
		}
	}

	public static class ResSearchUser extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray jUser = jo.getJSONArray("users");
			for (int i = 0; i < jUser.length(); i++) {
				JSONObject jco = jUser.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = jco.getString("userid");
				user.siteid = jco.getString("siteid");
				user.name = jco.getString("name").trim();
				user.nickname = jco.getString("nickname").trim();
				user.phone = jco.getString("phone");
				user.profilePhoto = jco.getString("photo_path");
				// As in ResSearchAllUser, every result is typed as a member and installed comes
				// from the reply.
				user.type = TalkDatabaseHelper.USER_TYPE_MEMBER;
				user.installed = jco.getInt("installed");
				users.add(user);
			}
		}
	}

	public static class ReqCheckUsersByPhone extends TalkReq {
		public String phones;
		public int more;
		public int idx;
		public long last;

		@Override
		public Res newRes() {
			return new ResCheckUsersByPhone();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "checkUsersByPhone");
			builder.put("sender", sender);
			builder.put("phones", phones);
			builder.put("more", more);
			builder.put("last", last);
			return builder;
		}
	}

	public static class ResCheckUsersByPhone extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> users;
		public long last;

		@Override
		protected void from(JSONObject jo) throws Exception {
			users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray jUser = jo.getJSONArray("users");
			for (int i = 0; i < jUser.length(); i++) {
				JSONObject jco = jUser.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = jco.getString("userid");
				user.siteid = jco.getString("siteid");
				user.name = jco.getString("name").trim();
				user.nickname = jco.getString("nickname").trim();
				user.phone = jco.getString("phone");
				user.profilePhoto = jco.getString("photo_path");
				// type is not set here, unlike in the search replies.
				user.installed = jco.getInt("installed");
				users.add(user);
			}
			// last is optional, and the field keeps 0 without it.
			if (jo.has("last"))
				last = jo.getLong("last");
		}
	}

	public static class ReqCheckUsers extends TalkReq {
		public static final int MAX_ADD_USERS = 100;
		public String userids;
		public int more;
		public int idx;
		public long last;

		@Override
		public Res newRes() {
			return new ResCheckUsers();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "checkUsers");
			builder.put("sender", sender);
			builder.put("userids", userids);
			builder.put("more", more);
			builder.put("last", last);
			return builder;
		}
	}

	public static class ResCheckUsers extends JSONRes {
		public String removeUsers;
		public ArrayList<TalkDatabaseHelper.User> newUsers;
		public long last;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// new_users is optional, but when it is present last must be present too. Without it
			// newUsers stays null rather than empty.
			if (jo.has("new_users")) {
				newUsers = new ArrayList<TalkDatabaseHelper.User>();
				JSONArray jUser = jo.getJSONArray("new_users");
				for (int i = 0; i < jUser.length(); i++) {
					JSONObject jco = jUser.getJSONObject(i);
					TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
					user.userid = jco.getString("userid");
					user.siteid = jco.getString("siteid");
					user.name = jco.getString("name").trim();
					if (jco.has("phone"))
						user.phone = jco.getString("phone");
					user.nickname = jco.getString("nickname").trim();
					user.profilePhoto = jco.getString("photo_path");
					user.installed = jco.getInt("installed");
					newUsers.add(user);
				}
				last = jo.getLong("last");
			}

			// remove_users is read in every case and is required whether or not new_users is
			// present.
			removeUsers = jo.getString("remove_users");
		}
	}

	public static class ReqGetUserInfo extends TalkReq {
		public int idx;
		public String userid;
		public String siteid;
		public Object obj;

		@Override
		public Res newRes() {
			return new ResGetUserInfo();
		}

		public HttpReqBuilder to() {
			// No sender is sent; the user is looked up by userid and siteid.
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getUserInfo");
			builder.put("userid", userid);
			builder.put("siteid", siteid);
			return builder;
		}
	}

	public static class ResGetUserInfo extends JSONRes {
		public TalkDatabaseHelper.User user;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// Only userid and name are required, and the other fields keep the User defaults when
			// absent. type is always USER_TYPE_TALK.
			user = new TalkDatabaseHelper.User();
			user.userid = jo.getString("userid");
			if (jo.has("siteid"))
				user.siteid = jo.getString("siteid");
			user.name = jo.getString("name").trim();
			if (jo.has("nickname"))
				user.nickname = jo.getString("nickname").trim();
			if (jo.has("phone"))
				user.phone = jo.getString("phone");
			if (jo.has("photo_path"))
				user.profilePhoto = jo.getString("photo_path");
			user.type = TalkDatabaseHelper.USER_TYPE_TALK;
			if (jo.has("installed"))
				user.installed = jo.getInt("installed");
		}
	}

	public static class ReqGetUserPhoto extends TalkReq {
		public String userid;
		public String path;
		public Object obj;

		@Override
		public Res newRes() {
			return new ResGetUserPhoto();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getUserPhoto");
			builder.put("userid", userid);
			builder.put("path", path);
			return builder;
		}
	}

	public static class ResGetUserPhoto extends BitmapJSONRes {
		public String profilePhoto;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// The parent decodes the optional image first, then photo_path is taken if present.
			super.from(jo);
			if (jo.has("photo_path"))
				profilePhoto = jo.getString("photo_path");
		}
	}

	//! 광고 이미지와 그 링크
	public static class ResGetAd extends BitmapJSONRes {
		public String url;

		@Override
		protected void from(JSONObject jo) throws Exception {
			super.from(jo);
			// url is required, while the image is optional.
			url = jo.getString("url");
		}
	}

	public static class ReqGetRecommendees extends TalkReq {
		@Override
		public Res newRes() {
			return new ResGetRecommendees();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getRecommendees");
			builder.put("sender", sender);
			return builder;
		}
	}

	public static class ResGetRecommendees extends JSONRes {
		public long last;
		public ArrayList<TalkDatabaseHelper.User> users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			users = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray jUser = jo.getJSONArray("users");
			for (int i = 0; i < jUser.length(); i++) {
				JSONObject jco = jUser.getJSONObject(i);
				TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
				user.userid = jco.getString("userid");
				user.siteid = jco.getString("siteid");
				user.name = jco.getString("name").trim();
				user.nickname = jco.getString("nickname").trim();
				if (jco.has("phone"))
					user.phone = jco.getString("phone");
				user.profilePhoto = jco.getString("photo_path");
				// Every result is typed as a recommendee. phone is optional, and last is required
				// here, unlike in ResCheckUsersByPhone.
				user.type = TalkDatabaseHelper.USER_TYPE_RECOM;
				user.installed = jco.getInt("installed");
				users.add(user);
			}
			last = jo.getLong("last");
		}
	}

	public static class ReqGetVisitors extends TalkReq {
		public String commRoomId;

		@Override
		public Res newRes() {
			return new ResGetVisitors();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getVisitors");
			builder.put("sender", sender);
			builder.put("comm_room_id", commRoomId);
			return builder;
		}
	}

	public static class ResGetVisitors extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> visitors;
		public long threadId;

		@Override
		protected void from(JSONObject jo) throws Exception {
			visitors = new ArrayList<TalkDatabaseHelper.User>();
			JSONArray jVisitors = jo.getJSONArray("visitors");
			for (int i = 0; i < jVisitors.length(); i++) {
				JSONObject jco = jVisitors.getJSONObject(i);
				TalkDatabaseHelper.User visitor = new TalkDatabaseHelper.User();
				visitor.userid = jco.getString("userid");
				visitor.siteid = jco.getString("siteid");
				visitor.name = jco.getString("name").trim();
				visitor.nickname = jco.getString("nickname").trim();
				if (jco.has("phone"))
					visitor.phone = jco.getString("phone");
				visitor.profilePhoto = jco.getString("photo_path");
				// Visitors get USER_TYPE_NONE, and thread_id is required after the list.
				visitor.type = TalkDatabaseHelper.USER_TYPE_NONE;
				visitor.installed = jco.getInt("installed");
				visitors.add(visitor);
			}
			threadId = jo.getLong("thread_id");
		}
	}

	public static class ReqGetReceiverID extends TalkReq {
		public String siteID;

		@Override
		public Res newRes() {
			return new ResGetReceiverID();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getReceiverID");
			builder.put("sender", sender);
			builder.put("siteID", siteID);
			return builder;
		}
	}

	public static class ResGetReceiverID extends JSONRes {
		public ArrayList<TalkDatabaseHelper.User> users;
		public long threadId;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// Builds a one-element list from top-level fields. Names are not trimmed, and siteid,
			// type and installed are not set.
			users = new ArrayList<TalkDatabaseHelper.User>();
			TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
			user.userid = jo.getString("userid");
			user.name = jo.getString("name");
			user.nickname = jo.getString("nickname");
			if (jo.has("phone"))
				user.phone = jo.getString("phone");
			if (jo.has("photo_path"))
				user.profilePhoto = jo.getString("photo_path");
			user.chatType = jo.getInt("chat_type");
			users.add(user);
			threadId = jo.getLong("thread_id");
		}
	}

	public static class ResReadTalk extends JSONRes {
		@Override
		protected void from(JSONObject jo) throws Exception {
		}
	}

	public static class ReqReadTalk extends TalkReq {
		public long lowId;
		public long highId;
		public long threadId;

		@Override
		public Res newRes() {
			return new ResReadTalk();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "readTalk");
			builder.put("sender", sender);
			// The id range is sent as low_id and high_id together with the thread.
			builder.put("low_id", lowId);
			builder.put("high_id", highId);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ResGetTalk extends JSONRes {
		public String strId;
		public String name;
		public String nickname;
		public String body;
		public int type;
		public String path;
		public byte[] image;
		public int nonReadCnt;
		public long threadId;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// image is a required key. An empty value leaves image null rather than an empty
			// array.
			String s = jo.getString("image");
			if (s != null && !s.isEmpty())
				image = Base64.decode(s, Base64.NO_WRAP);

			strId = jo.getString("str_id");
			name = jo.getString("name");
			nickname = jo.getString("nickname");
			body = jo.getString("body");
			type = jo.getInt("type");
			nonReadCnt = jo.getInt("non_read_cnt");
			path = jo.getString("path");
			threadId = jo.getLong("thread_id");
		}
	}

	public static class ReqGetTalk extends TalkReq {
		public long id; // talk id
		public long threadId;

		@Override
		public Res newRes() {
			return new ResGetTalk();
		}

		public HttpReqBuilder to() {
			// Sends id and thread_id only; sender is not included.
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getTalk");
			builder.put("id", id);
			builder.put("thread_id", threadId);
			return builder;
		}
	}

	public static class ReqGetNonReadUsers extends TalkReq {
		public String userid;
		public long threadId;
		public long talkId;

		public Res newRes() {
			return new ResGetNonReadUsers();
		}

		public HttpReqBuilder to() {
			GetBuilder builder = new GetBuilder();
			builder.put("cmd", "getNonReadUsers");
			builder.put("sender", sender);
			builder.put("userid", userid);
			builder.put("thread_id", threadId);
			builder.put("talk_id", talkId);
			return builder;
		}
	}

	public static class ResGetNonReadUsers extends JSONRes {
		public String users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			if (jo.has("users"))
				users = jo.getString("users");
		}
	}

	public static class ResSendTalk extends JSONRes {
		public long id;
		public long clientId;
		public long threadId;
		public String users;

		@Override
		protected void from(JSONObject jo) throws Exception {
			// The ids are read with getInt and widened to long.
			id = jo.getInt("id");
			clientId = jo.getInt("client_id");
			threadId = jo.getInt("thread_id");
			if (jo.has("users")) {
				users = jo.getString("users");
			}
		}
	}

	public static class ReqSendTalk extends TalkReq {
		public long id;
		public long clientId;
		public String receiver;
		public String body;
		public File file = null;
		public int type;
		public int init;
		public long threadId;
		public String commRoomId;

		@Override
		public Res newRes() {
			return new ResSendTalk();
		}

		public HttpReqBuilder to() {
			PostBuilder builder = new PostBuilder();
			builder.put("cmd", "sendTalk");
			builder.put("sender", sender);
			builder.put("receiver", receiver);
			builder.put("type", type);
			builder.put("id", id);
			builder.put("init", init);
			builder.put("client_id", clientId);
			builder.put("thread_id", threadId);
			// A file makes the builder multipart, and body is replaced by a fixed caption chosen
			// by type: one string for images, another for videos. For any other type no body is
			// sent at all.
			if (file != null) {
				builder.put("file", file);
				switch (type) {
					case TalkDatabaseHelper.Talk.TYPE_IMAGE:
						builder.put("body", context.getString(R.string.sel_img_gallery));
						break;
					case TalkDatabaseHelper.Talk.TYPE_VIDEO:
						builder.put("body", context.getString(R.string.sel_img_mov));
						break;
				}
			} else
				builder.put("body", body);

			// comm_room_id is only sent when set, so a null value does not become an empty
			// parameter.
			if (commRoomId != null)
				builder.put("comm_room_id", commRoomId);

			return builder;
		}
	}
}
