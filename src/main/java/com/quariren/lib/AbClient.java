/*
 * Sends HTTP requests built from Req objects on background AsyncTasks and turns each reply into a
 * Res that reaches one OnSubmitListener on the UI thread. A Req supplies its URL, an
 * HttpReqBuilder of ordered name/value parameters, and a fresh Res. The builder becomes a GET with
 * a query string or a url-encoded or multipart POST, and the Res subclasses read headers and then
 * a JSON body, a plain string or a bitmap. Serial submits share one static client and run one task
 * at a time, each start cancelling the last; parallel submits each get a new client that shares
 * the first client's cookie store. The static context, header map and keep-alive flag are shared
 * by every instance.
 */
package com.quariren.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     This class simplifies HTTP communications.
 *     Each activity should use the client by using methods in BaseActionBarActivity.
 * </p>
 *
 * <p>
 *     Clients created after the default client share its cookie storage.
 *     That means that you don't need to implement auth logic. Simply take SubmitListener and judge
 *     login result. The client will automatically send auth cookie in later requests.
 * </p>
 *
 * <p>
 *     Every submission results four possible statuses.
 *     1. success    (err is ERR_SUCCESS)
 *     2. error code (err is depends on server response)
 *     3. network unavailable error (err is ERR_NET)
 *     4. cancelled by user (err is ERR_CANCEL)
 *
 * </p>
 */
public class AbClient {
    /**
     * ERR_SUCCESS is what JSONRes expects in the reply's err field before parsing further; the
     * codes from 100 up are assigned by this class itself.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_AUTH = 1;
    public static final int ERR_INVAL_ARG = 2;

    /**
     * ERR_CANCEL goes into a blank Res from newRes when a stop method cancels a task. ERR_NET
     * covers any exception while sending or parsing, so a malformed JSON body also ends as
     * ERR_NET.
     */
    public static final int ERR_CANCEL = 100;
    public static final int ERR_NET = 101;

    /**
     * Set when the status class is neither 2xx nor 3xx, for example 404 or 500.
     */
    public static final int ERR_HTTP = 102;

    /**
     * Read in HttpReqBuilder.toHttpReq to choose whether parameters go into a query string or a
     * POST body.
     */
    public static final int REQ_TYPE_GET = 0;
    public static final int REQ_TYPE_POST = 1;

    public static String TAG = Constant.TAG;

    /**
     * Created by the first constructor and kept after that; every serial submit uses it, and
     * createHttpClient copies its cookie store into each client made later.
     */
    protected static DefaultHttpClient httpClient;
    /**
     * Read by the reuse strategy of every client on each response, so setKeepAlive also affects
     * clients already built.
     */
    protected static boolean doKeepAlive = false;

    /**
     * Overwritten by each constructor and used by the debug checks in static and nested code,
     * including the Res classes and HttpReqBuilder.log.
     */
    protected static Context context;
    /**
     * Extra headers set on every request; each constructor replaces the map with an empty one, so
     * headers added earlier are dropped when a new AbClient is made.
     */
    protected static HashMap<String, String> addHeader;

    /**
     * Receives results of both serial and parallel tasks, plus the ERR_CANCEL results built by the
     * stop methods.
     */
    OnSubmitListener onSubmitListener = null;
    /**
     * The one serial task in flight, or null when none; cleared in onPostExecute and in
     * stopSubmit.
     */
    SubmitTask task;
    /**
     * Parallel tasks still running; each removes itself in onPostExecute, and stopSubmitParallel
     * empties the list.
     */
    ArrayList<SubmitTask> tasks;

    /**
     * Result object.
     */
    public abstract static class Res {
        public int err;
        /**
         * Every from implementation shown fills this before it reads the body.
         */
        Header[] allHeaders;

        /**
         * Called only for 2xx replies, on the background thread; any exception it throws becomes
         * ERR_NET in submit.
         */
        public abstract void from(HttpResponse res) throws Exception;
    }

    /**
     * Request object.
     */
    public abstract static class Req {
        /**
         * For GET the builder appends "?" and the query to this URL.
         */
        public abstract String getUrl();

        public abstract HttpReqBuilder to();

        /**
         * Must return a fresh Res; the stop methods also call it on the caller's thread to build
         * the ERR_CANCEL result.
         */
        public abstract Res newRes();
    }

    /**
     * JSONRes is used if response is json.
     * action is needed on err == 0.
     */
    public static abstract class JSONRes extends Res {

        @Override
        public void from(HttpResponse res) throws Exception {
            allHeaders = res.getAllHeaders();
            JSONObject json = parseHttpResToJSON(res);
            // getInt throws if "err" is missing or not a number, which submit reports as ERR_NET.
            this.err = json.getInt("err");

            // Non-zero codes return here, so subclass fields stay unset and callers must check err
            // before reading them.
            if (this.err != ERR_SUCCESS)
                return;

            from(json);
        }

        protected abstract void from(JSONObject json) throws Exception;
    }

    /*
     * EntityStringRes keeps the response body as a string.
     */
    public static abstract class EntityStringRes extends Res {
        public String resEntity;

        public void from(HttpResponse res) throws Exception {
            allHeaders = res.getAllHeaders();
            // Any 2xx body counts as success; no err field is looked for.
            this.err = ERR_SUCCESS;
            resEntity = EntityUtils.toString(res.getEntity());

            if (Utils.isDebug(context)) Log.d(TAG, "EntityStringRes, res:" + resEntity);
        }
    }

    /*
     * BitmapRes is used if response contains bitmap
     */
    public static abstract class BitmapRes extends Res {
        public Bitmap bm;

        @Override
        public void from(HttpResponse res) throws Exception {
            allHeaders = res.getAllHeaders();
            // err is left as newRes set it; decodeStream returns null for data it cannot decode,
            // so bm can be null even on success.
            bm = BitmapFactory.decodeStream(res.getEntity().getContent());
        }
    }

    /*
     * BitmapJSONRes is used in case the bitmap is embedded as base64 string in json.
     * example: thumbnail
     */
    public static abstract class BitmapJSONRes extends JSONRes {

        public Bitmap bm;

        @Override
        protected void from(JSONObject json) throws Exception {
            // getString throws if "image" is missing, which ends as ERR_NET; an empty string
            // leaves bm null.
            String imageB64 = json.getString("image");

            if (imageB64 != null && !imageB64.isEmpty()) {
                byte[] bytes = Base64.decode(imageB64, Base64.NO_WRAP);
                // decodeByteArray returns null when the bytes are not an image.
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
    }

    /**
     * Keeps names and values in two parallel lists in insertion order; duplicate names are kept
     * and sent as repeated parameters.
     */
    public static class HttpReqBuilder {
        ArrayList<String> names;
        ArrayList<Object> values;
        int type;
        boolean isMultipart = false;

        public HttpReqBuilder(int type) {
            names = new ArrayList<>();
            values = new ArrayList<>();
            this.type = type;
        }

        //Add a parameter; a File value makes the request multipart
        public HttpReqBuilder put(String name, Object value) {
            names.add(name);

            // null becomes an empty string and any non-String, non-File value its toString, so
            // put("page", 2) stores "2".
            if (value == null)
                value = "";

            if (value instanceof String) {
            } else if (value instanceof File) {
                isMultipart = true;
            } else {
                value = value.toString();
            }

            values.add(value);
            return this;
        }

        /**
         * Prints each pair only in debug builds; File values print as their path.
         */
        public void log() {
            if (!Utils.isDebug(context))
                return;

            int size = names.size();
            for (int i = 0; i < size; i++) {
                String name = names.get(i);
                Object value = values.get(i);
                Log.d("HttpReqBuilder", name + ": " + value);
            }
        }

        /**
         * Writes name=value pairs joined by "&", values URL-encoded as UTF-8 and names as given; a
         * = "x y", b = "1" gives "a=x+y&b=1".
         */
        void appendQuery(StringBuilder builder) {
            int size = names.size();

            for (int i = 0; i < size; i++) {
                String name = names.get(i);
                Object value = values.get(i);

                // A File value throws here, so files can only travel in a multipart POST; in
                // submit the exception becomes ERR_NET.
                if (!(value instanceof String))
                    throw new RuntimeException("invalid type of " + name);

                if (i != 0) {
                    builder.append("&");
                }

                builder.append(name);
                builder.append("=");
                try {
                    builder.append(URLEncoder.encode((String) value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * With no parameters the URL still ends in "?".
         */
        HttpGet toGet(String url) {
            log();
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            sb.append("?");
            appendQuery(sb);

            return new HttpGet(sb.toString());
        }

        HttpPost toPost(String url) {
            log();
            HttpPost post = new HttpPost(url);

            // Any File put sets this, and then every String also goes as a text part.
            if (isMultipart) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                int size = names.size();

                for (int i = 0; i < size; i++) {
                    String name = names.get(i);
                    Object value = values.get(i);

                    if (value instanceof String) {
                        builder.addTextBody(name,
                                (String) value,
                                ContentType.create("Multipart/related", "UTF-8"));
                    } else if (value instanceof File) {
                        builder.addBinaryBody(name, (File) value);
                    }

                }

                post.setEntity(builder.build());
            } else {
                StringBuilder sb = new StringBuilder();
                appendQuery(sb);
                StringEntity en = null;

                try {
                    en = new StringEntity(sb.toString(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the StringEntity could not be built the POST is sent with no body.
                if (en != null) {
                    en.setContentType("application/x-www-form-urlencoded");
                    post.setEntity(en);
                }
            }

            return post;
        }

        /**
         * type picks the method first; headers are added afterwards so they apply to GET and POST
         * alike.
         */
        public HttpUriRequest toHttpReq(String url) {
            HttpUriRequest req = null;
            if (type == REQ_TYPE_GET) {
                req = toGet(url);
            } else if (type == REQ_TYPE_POST) {
                req = toPost(url);
            }

            // if request have addheader, it will send to server too
            if (addHeader != null) {
                Iterator<Map.Entry<String, String>> i = addHeader.entrySet().iterator();

                while (i.hasNext()) {
                    Map.Entry<String, String> entry = i.next();
                    // setHeader replaces any header of the same name already on the request.
                    req.setHeader(entry.getKey(), entry.getValue());
                }
            }

            return req;
        }
    }

    public static class GetBuilder extends HttpReqBuilder {
        public GetBuilder() {
            super(REQ_TYPE_GET);
        }
    }

    public static class PostBuilder extends HttpReqBuilder {
        public PostBuilder() {
            super(REQ_TYPE_POST);
        }
    }

    /**
     * Called on the UI thread for finished tasks and directly from the stop methods for cancelled
     * ones.
     */
    public interface OnSubmitListener {
        void onSubmit(Req req, Res res);
    }

    /**
     * Runs one Req off the UI thread; parallel picks submitParallel and tells onPostExecute which
     * bookkeeping to clear.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Res> {
        Req req;
        boolean parallel = false;

        SubmitTask(Req req) {
            this.req = req;
        }

        SubmitTask(Req req, boolean parallel) {
            this.req = req;
            this.parallel = parallel;
        }

        @Override
        protected Res doInBackground(Void... p) {
            Res res = parallel ? submitParallel(req) : submit(req);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener
            // gets only the ERR_CANCEL sent by the stop method.
            return isCancelled() ? null : res;
        }

        @Override
        protected void onPostExecute(Res result) {
            // Bookkeeping clears before the listener runs, so a listener that starts a new serial
            // submit does not send a cancel for this finished task.
            if (parallel)
                tasks.remove(this);
            else
                task = null;

            if (onSubmitListener != null) {
                onSubmitListener.onSubmit(req, result);
            }
        }
    }

    /***********************
     * Public methods
     ***********************/

    public AbClient(Context context) {
        // Only the first instance creates the shared client; later ones reuse it.
        if (httpClient == null) {
            httpClient = createHttpClient();
        }

        //instantiate task and context
        tasks = new ArrayList<>();
        // Assigns the static field, so the latest instance's context is the one every debug check
        // uses.
        this.context = context;
        addHeader = new HashMap<>();
    }

    /**
     * Reads the whole entity as text; JSONException is thrown if it is not a JSON object.
     */
    public static JSONObject parseHttpResToJSON(HttpResponse httpRes) throws JSONException, IOException {
        String res = EntityUtils.toString(httpRes.getEntity());
        if (Utils.isDebug(context))
            Log.d(TAG, "res:" + res);
        return new JSONObject(res);
    }

    public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }

    public void setKeepAlive(boolean keepAlive) {
        // Writes the static flag, so it changes keep-alive for every instance.
        this.doKeepAlive = keepAlive;
    }

    /**
     * Create http client.
     */
    static DefaultHttpClient createHttpClient() {
        // -1 leaves pooled connections without a time-to-live limit; ConnPerRouteBean allows 16
        // connections per route.
        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(SchemeRegistryFactory
                .createDefault(), -1, TimeUnit.MILLISECONDS, new ConnPerRouteBean(16));

        DefaultHttpClient c = new DefaultHttpClient(mgr);

        HttpParams params = c.getParams();
        // timeout: connect to the server
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        // timeout: transfer data from server
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        // On the first call httpClient is still null and the client gets its own cookie store;
        // later clients share that store, so auth cookies reach parallel requests.
        if (httpClient != null) {
            c.setCookieStore(httpClient.getCookieStore());
        }

        c.setReuseStrategy(new ConnectionReuseStrategy() {
            @Override
            public boolean keepAlive(HttpResponse response, HttpContext context) {
                return doKeepAlive;
            }
        });

        return c;
    }

    public void startSubmit(Req req) {
        // The previous serial task is cancelled first, delivering its ERR_CANCEL before the new
        // one starts.
        stopSubmit();

        task = new SubmitTask(req);
        task.execute();
    }

    public void stopSubmit() {
        if (task == null)
            return;

        // The listener hears the cancel at once, since the cancelled task never reaches
        // onPostExecute.
        if (onSubmitListener != null) {
            Res res = task.req.newRes();
            res.err = AbClient.ERR_CANCEL;
            onSubmitListener.onSubmit(task.req, res);
        }

        // true interrupts the worker thread; whatever submit then returns is discarded by
        // doInBackground.
        task.cancel(true);
        task = null;
    }

    public void startSubmitParallel(Req req) {
        SubmitTask task = new SubmitTask(req, true);
        // From HONEYCOMB on, the thread pool lets parallel tasks run at once instead of queuing on
        // the default serial executor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

        tasks.add(task);
    }

    public void stopSubmitParallel() {
        if (tasks.size() == 0) {
            return;
        }

        // Each listed task gets its ERR_CANCEL result before it is cancelled, then the list is
        // emptied.
        for (SubmitTask task : tasks) {
            if (onSubmitListener != null) {
                Res res = task.req.newRes();
                res.err = AbClient.ERR_CANCEL;
                onSubmitListener.onSubmit(task.req, res);
            }

            task.cancel(true);
        }

        tasks.clear();
    }

    /***********************************
     * Private methods
     ***********************************/

    private Res submit(Req req) {
        // Created before the try so every failure can still return it with an error code.
        Res res = req.newRes();
        HttpResponse httpRes;

        try {
            String url = req.getUrl();
            HttpReqBuilder builder = req.to();
            httpRes = httpClient.execute(builder.toHttpReq(url));
            // Status class, e.g. 200 gives 2, 302 gives 3, 404 gives 4.
            int sc = httpRes.getStatusLine().getStatusCode() / 100;
            // A body that is not parsed is still consumed, so its pooled connection is released.
            if (sc != 2)
                EntityUtils.consumeQuietly(httpRes.getEntity());

            if (sc != 2 && sc != 3) {
                res.err = ERR_HTTP;
                return res;
            }

            // A 3xx reply counts as success without reading the body, so the Res carries
            // ERR_SUCCESS and no parsed fields.
            if (sc == 3) {
                res.err = ERR_SUCCESS;
            } else {
                res.from(httpRes);
            }
        } catch (Exception e) {
            // IOExceptions, JSON errors and runtime exceptions from the builder or from all land
            // here.
            res.err = ERR_NET;
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Same status handling as submit, but each call builds its own client sharing the cookie
     * store, so parallel calls do not share the serial connection pool.
     */
    private Res submitParallel(Req req) {
        Res res = req.newRes();
        HttpResponse httpRes;
        DefaultHttpClient httpClient = null;

        try {
            String url = req.getUrl();
            HttpReqBuilder builder = req.to();

            // Created inside the try, so a failure in getUrl or to leaves httpClient null for the
            // finally check.
            httpClient = createHttpClient();
            httpRes = httpClient.execute(builder.toHttpReq(url));
            int sc = httpRes.getStatusLine().getStatusCode() / 100;

            if (sc != 2 && sc != 3) {
                res.err = ERR_HTTP;
                return res;
            }

            if (sc == 3) {
                res.err = ERR_SUCCESS;
            } else {
                res.from(httpRes);
            }
        } catch (Exception e) {
            res.err = ERR_NET;
            e.printStackTrace();
        } finally {
            // The request's own client is closed on every path, the ERR_HTTP return included.
            if (httpClient != null)
                httpClient.close();
        }

        return res;
    }
}
