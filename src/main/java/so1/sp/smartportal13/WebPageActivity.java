/*
 * Hosts one full-screen WebView portal and connects the page to native features such as photo
 * upload, QR scanning, chat screens and a post editor. onCreate shows a splash dialog, configures
 * the WebView in initWebview, then loads the start URL directly or routes the launching intent
 * through onNewIntent. Page scripts call the objects registered as "callAndroidScript" and
 * "Android". Those calls start activities or server requests whose answers arrive in
 * onActivityResult and onSubmit, which either push data back into the page as JavaScript or open
 * TalkActivity. Fields such as mUploadMessage, the openPhoto ids, mTempCaptureFile and
 * bProgressFirst hold state between the call that starts an action and the callback that completes
 * it.
 */
package so1.sp.smartportal13;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * Calls such as startSubmit, startSubmitParallelWithoutProgress, showProgress and hideProgress are
 * not declared in this class, so they come from BaseActivity or its supertypes. onSubmit overrides
 * the inherited response callback.
 */
public class WebPageActivity extends BaseActivity implements GeolocationPermissions.Callback {

	public static final String TAG = "WebPageActivity";
	/**
	 * MIME filter for the upload chooser, so any file type can be picked.
	 */
	public static final String CHOOSE_TYPE = "*/*";
	/**
	 * Double-press-to-exit helper: a back press with no page history shows a hint toast, and a
	 * second press within 2000 ms finishes the activity.
	 */
	public class BackPressCloseHandler {
	    private long backKeyPressedTime = 0;
	    private Toast toast;
	
	    private Activity activity;
	
	    public BackPressCloseHandler(Activity context) {
	        this.activity = context;
	    }
	
	    public void onBackPressed() {
	        // backKeyPressedTime starts at 0, so the first press always takes this branch and
	        // creates the toast. Example: a press at t=10000 records 10000; a press at t=11500 is
	        // within 12000 and exits; a press at t=12500 opens a new window instead.
	        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
	            backKeyPressedTime = System.currentTimeMillis();
	            showGuide();
	            return;
	        }
	        // The toast is cancelled so the hint does not stay on screen after the activity
	        // closes; it is non-null here because showGuide ran on the earlier press.
	        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
	            activity.finish();
	            toast.cancel();
	        }
	    }
	
	    private void showGuide() {
	        toast = Toast.makeText(activity, R.string.back_exit, Toast.LENGTH_SHORT);
	        toast.show();
	    }
	}

	private WebSettings webSettings;
	private WebView webView;

	/**
	 * Raw text of the last address typed and loaded with the Go button; onKeyDown puts it back
	 * into the address bar after going back.
	 */
	private String backUri = "";

    /**
     * Request code that links the upload chooser's result in onActivityResult to mUploadMessage.
     */
    private static final int REQ_FILECHOOSER = 2888;

	/**
	 * Target files given to the camera and video capture intents; when the result intent is null,
	 * onActivityResult checks these files instead.
	 */
	private Uri mCapturedImageURI = null;
	private Uri mCapturedVideoURI = null;
	/**
	 * Pending WebView upload callback set by openFileChooser; onActivityResult answers it once,
	 * with a URI or null, and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	/**
	 * Non-null only while the page shows a fullscreen custom view; onShowCustomView,
	 * onHideCustomView, inCustomView and onKeyDown all test it.
	 */
	private View mCustomView;
	/**
	 * Saved in onShowCustomView and called from onHideCustomView to tell the WebView the custom
	 * view is gone.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	private webViewChrome_so mWebChromeClient;

	private Button btnGo;
	private ImageButton btnRefresh;
	private EditText mEditUrl;

	private InputMethodManager mInputMethodManager;
	private BackPressCloseHandler backPressCloseHandler;
	private ProgressBar progressBar;

	private ImageView web_close_app;
	private ImageView webview_bg;
	/**
	 * Splash dialog shown in onCreate; the first onPageFinished dismisses it and sets it to null
	 * so it is dismissed only once.
	 */
	private Dialog splash;

	/**
	 * Turns the SSL error code into a readable message and shows it in a dialog. Both buttons call
	 * cancel() on the handler, so the failing load does not continue whichever button is pressed;
	 * the dialog only explains the reason.
	 */
	public static void handleSslError(Context context, final SslErrorHandler handler, int type) {
		String message;

		switch (type) {
		case SslError.SSL_DATE_INVALID:
			message = "The date of the certificate is invalid";
			break;
		case SslError.SSL_EXPIRED:
			message = "The certificate has expired";
			break;
		case SslError.SSL_IDMISMATCH:
			message = "Hostname mismatch";
			break;
		case SslError.SSL_INVALID:
			message = "A generic error occurred";
			break;
		case SslError.SSL_NOTYETVALID:
			message = "The certificate is not yet valid";
			break;
		case SslError.SSL_UNTRUSTED:
			message = "The certificate authority is not trusted";
			break;
		// Any code not listed above, including values added by later platform versions, gets the
		// generic text.
		default:
			message = "Unknown error";
			break;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Compresses the bitmap to JPEG quality 100 in memory, then inserts it into the MediaStore
	 * image collection under the title "Title" and parses the returned content string into a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = android.provider.MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}  

	/**
	 * Queries the resolver and reads the DATA column of the first row as a file path; returns ""
	 * when there is no resolver or the query returns no cursor.
	 */
	public String getRealPathFromURi(Uri contentUri)
    {
        if(getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }
        return "";
    }
		
	/**
	 * Maps an EXIF orientation value to a Matrix and returns an upright copy. Normal and
	 * unrecognised values return the same bitmap untouched. In every other case the input is
	 * recycled after the copy is made, so callers must switch to the returned bitmap. Example:
	 * ORIENTATION_ROTATE_90 applies a 90 degree rotation, and TRANSPOSE applies the same rotation
	 * followed by a horizontal mirror.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

	    Matrix matrix = new Matrix();
	    switch (orientation) {
	        case ExifInterface.ORIENTATION_NORMAL:
	        	Log.e("web", "ORIENTATION_NORMAL    ");
	            return bitmap;
	        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	            matrix.setScale(-1, 1);
	            Log.e("web", "ORIENTATION_FLIP_HORIZONTAL    ");
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            matrix.setRotate(180);
	            Log.e("web", "ORIENTATION_ROTATE_180    ");
	            break;
	        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		        	// A vertical flip is built as a 180 degree rotation followed by a horizontal
		        	// mirror, which gives the same result.
		        	matrix.setRotate(180);
		            matrix.postScale(-1, 1);
		            Log.e("web", "ORIENTATION_FLIP_VERTICAL    ");
		            break;
	        case ExifInterface.ORIENTATION_TRANSPOSE:
	        	matrix.setRotate(90);
	            matrix.postScale(-1, 1);
	            Log.e("web", "ORIENTATION_TRANSPOSE    ");
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            matrix.setRotate(90);
	            Log.e("web", "ORIENTATION_ROTATE_90    ");
	            break;
	        case ExifInterface.ORIENTATION_TRANSVERSE:
	            matrix.setRotate(-90);
	            matrix.postScale(-1, 1);
	            Log.e("web", "ORIENTATION_TRANSVERSE    ");
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            matrix.setRotate(-90);
	            Log.e("web", "ORIENTATION_ROTATE_270    ");
	            break;
	        default:
	            return bitmap;
	    }
	    try {
	        // Passing true enables bilinear filtering, which smooths the rotated pixels.
	        Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        // The original is recycled only after createBitmap succeeds; on OutOfMemoryError it is
	        // left intact and null is returned.
	        bitmap.recycle();
	        return bmRotated;
	    }
	    catch (OutOfMemoryError e) {
	    	Log.e(TAG, "" + e);	
	        return null;
	    }
	}

    /**
     * Dispatches every activity result by request code: the WebView upload, the script photo pick
     * and capture, the upload-helper codes, the QR scan, the board editor, and the SMS screen.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Uri result = null;

    	Bundle bundle = null;
    	if (intent != null)
    		bundle = intent.getExtras();

    	// The upload path must answer mUploadMessage; leaving it unanswered keeps the page's file
    	// input waiting.
    	if( requestCode == REQ_FILECHOOSER ){

    		// No pending callback means there is nothing to deliver, for example after the
    		// activity was recreated.
    		if( mUploadMessage == null ){
    			return;
    		}

    		// On cancel the callback gets null, which releases the page's file input so it can be
    		// opened again.
    		if (resultCode != RESULT_OK) {
    			mUploadMessage.onReceiveValue(null);
    			mUploadMessage = null;
    			return;
    		} 

    		// A gallery or file pick returns its URI in the intent. A camera capture writes to
    		// EXTRA_OUTPUT and may return no intent, so the image file is checked first and then
    		// the video file. Any exception is logged, and result stays null but is still
    		// delivered below.
    		try {
    			if ( intent != null )
    				result = intent.getData();
    			else if ( new File(mCapturedImageURI.getPath()).exists())
    				result = mCapturedImageURI;
    			else if ( new File(mCapturedVideoURI.getPath()).exists())
    				result = mCapturedVideoURI;
    		} catch (Exception e) {
    			Log.e( TAG, "WebPageActivity, activity :" + e);
    		}

    		mUploadMessage.onReceiveValue(result);
    		mUploadMessage = null;
    	} else if (requestCode == REQ_SCRIPT_FILECHOOSER) {
    		// The gallery result for a script photo request; null on cancel or no data, which
    		// updateContent(Uri) ignores.
    		updateContent(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
    	} else if (requestCode == REQ_SCRIPT_CAMERA) {
    		// The camera wrote into mTempCaptureFile, so only success triggers processing of that
    		// file.
    		if (resultCode == RESULT_OK) {
	    		updateContent();
	    	}
    	} else if(requestCode == WebViewImageUploadHelper.M_FILECHOOSER){
    		// For each upload-helper code, the URI is null on cancel, and the shared helper
    		// instance bound to this WebView receives it.
    		result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

    		WebViewImageUploadHelper whelper = WebViewImageUploadHelper.getInstance(this, webView);
    		whelper.updateContentUp(result);

    	}
        else if(requestCode == WebViewImageUploadHelper.KITKAT_FILECHOOSER){
            result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            WebViewImageUploadHelper whelper = WebViewImageUploadHelper.getInstance(this, webView);
            whelper.updateContent(result);

        }
        else if( requestCode == WebViewImageUploadHelper.KITKAT_CAMERA ){
            result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            // From API 23 on, the helper's no-argument updateContent is called and the returned
            // URI is not passed; earlier versions pass the URI from the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WebViewImageUploadHelper whelper = WebViewImageUploadHelper.getInstance(this, webView);
            whelper.updateContent();
            } else {
                WebViewImageUploadHelper whelper = WebViewImageUploadHelper.getInstance(this, webView);
                whelper.updateContent(result);
            }
        }

        else if(requestCode == IntentIntegrator.REQUEST_CODE) {
            // The QR scan result is passed to loadNfc, which ignores null or empty contents, so a
            // cancelled scan loads nothing.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            loadNfc(scanResult.getContents());
        } 
        else if(requestCode == REQ_WRITE_BOARD || requestCode == REQ_MODIFY_BOARD) {
        	// The board editor returns the page to show next in the "r_url" extra; it is loaded
        	// only on RESULT_OK.
        	if (resultCode == RESULT_OK && bundle != null)
        		webView.loadUrl(bundle.getString("r_url"));
        } 
        else if (requestCode == REQ_SEND_SMS) {
        	// Only RESULT_FIRST_USER runs smsFinishScript. From KitKat it is evaluated directly;
        	// older versions load it as a javascript: URL.
        	if (resultCode == RESULT_FIRST_USER) {
    	        if (smsFinishScript != null && !smsFinishScript.isEmpty()) {
    		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		    		webView.evaluateJavascript(smsFinishScript, null);
    		    	else
    		    		webView.loadUrl(smsFinishScript);
    	        }
        	}
        }
	}

	/**
	 * Order matters: the layout and views come first, then the local user record and splash, then
	 * initWebview, and only then a URL load, because loadUrl and onNewIntent both use webView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		
		// userId is used for the user-agent string, chat requests, and deciding whether this
		// device's own profile must be fetched.
		userId = AbSetting.getUserId(this);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		
		// Prepares the "talk" folder and opens the chat database before any server response tries
		// to write users into it.
		Utils.createFolderInFiles(this, "talk");
		dbHelper = TalkDatabaseHelper.getInstance(this);
		dbHelper.getWritableDatabase();
		// If this user is not yet stored locally, request its info. Setting sender equal to userid
		// is what onSubmit uses to recognise the device's own profile request.
		if (userId != null && !userId.isEmpty() && dbHelper.getUserByUserId(userId) == null) {
			Client.ReqGetUserInfo r = new Client.ReqGetUserInfo();
			r.sender = r.userid = userId;
			startSubmitParallelWithoutProgress(r);
		}
        // The address bar is shown only in debug builds; in normal use the page fills the screen.
        if( Utils.isDebug( this ) )
            findViewById( R.id.adress_bar ).setVisibility( View.VISIBLE );
		mEditUrl = (EditText) findViewById(R.id.edit_url);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		btnGo = (Button) findViewById(R.id.btn_go);
		btnGo.setOnClickListener(onClickListener);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(onClickListener);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		backPressCloseHandler = new BackPressCloseHandler(this);
		
		// Full-screen light-themed dialog that covers the app until the first page finishes; its
		// close button ends the process.
		splash = new Dialog(this, android.R.style.Theme_Light);
		splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splash.setContentView(R.layout.dialog_splash);
		web_close_app = (ImageView) splash.findViewById(R.id.web_close_app);
		web_close_app.setOnClickListener(onClickListener);

		// These two views live inside the splash, and onProgressChanged updates them while
		// bProgressFirst is true.
		progressBar_loading = (ProgressBar) splash.findViewById(R.id.progressBar_loading);
		tvLoading = (TextView) splash.findViewById(R.id.tvLoading);
				
		splash.show();

		initWebview();

		// The keyboard's Go action loads through loadUrl, which turns non-http text into a full
		// URL with Link.getURL. The Go button instead uses httpInputCheck.
		mEditUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					loadUrl(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		// Any intent with an action goes through onNewIntent. A launcher start carries
		// ACTION_MAIN, so it reaches onNewIntent's last branch, which reads the same "url" extra.
		String action = intent.getAction();
		if (action != null && !action.isEmpty())
			onNewIntent(intent);
		else
			loadUrl(url);
		}

	/**
	 * Shared click handler for the splash close icon and the address-bar buttons, told apart by
	 * view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// System.exit ends the whole app process, not only this activity.
			case R.id.web_close_app:
				Log.e("SmartPortal", "click Close*****************************************");
				System.exit(0);
				WebPageActivity.this.finish();
				break;
 			// Hides the keyboard, normalises the typed text, loads it, and shows the loaded URL as
 			// the hint.
 			case R.id.btn_go:
				mInputMethodManager.hideSoftInputFromWindow(mEditUrl.getWindowToken(), 0);
				String inputUrl = httpInputCheck(mEditUrl.getText().toString());
				if (inputUrl != null) {
					webView.loadUrl(inputUrl);
					mEditUrl.setHint(inputUrl);
					backUri = mEditUrl.getText().toString();
				}
				break;
			case R.id.btn_refresh:
				webView.reload();
				break;
			}
		}
	};

	/**
	 * Configures the WebView once: JavaScript bridges, caching, storage, zoom, file and
	 * mixed-content access, the chrome and view clients, and the user agent.
	 */
	@SuppressLint({ "SetJavaScriptEnabled" }) 
	private void initWebview() {
		webView = (WebView) findViewById(R.id.web_page_web_view);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// sif is an instance-field initializer, so it already exists when onCreate runs this even
		// though it is declared further down. Page scripts reach it as window.callAndroidScript.
		webView.addJavascriptInterface(sif, "callAndroidScript");

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);     
		// The app cache is off, the cache is cleared, and the cache mode is LOAD_NO_CACHE, so each
		// page is fetched again from the network.
		webSettings.setAppCacheEnabled(false);
		webView.clearCache(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// With multiple windows supported, window.open and target links call onCreateWindow
		// instead of replacing the current page.
		webSettings.setSupportMultipleWindows(true);


		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSaveFormData(true);

		webSettings.setLoadsImagesAutomatically(true);

		webView.dispatchWindowVisibilityChanged(android.view.View.GONE);

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webSettings.setGeolocationEnabled(true);

		webSettings.setDomStorageEnabled(true);
		// Web database files are kept under the app's private files directory.
		webSettings.setDatabasePath(getFilesDir()+"/databases/");
		webSettings.setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// Lets pages loaded from file URLs read other file URLs and other origins. The
		// mixed-content mode below lets https pages load http resources from Lollipop on.
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		// Hardware layer rendering; pinch zoom stays enabled, but the on-screen zoom buttons are
		// hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			webView.getSettings().setDisplayZoomControls(false);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Text zoom is fixed at 100 percent, so the system font-size setting does not resize page
		// text.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			webSettings.setTextZoom(100);

		mWebChromeClient = new webViewChrome_so(this);
		webView.setWebChromeClient(mWebChromeClient);
		webView.setWebViewClient(new webViewClient_so());

		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "" + e);
		}

		// Every "Android" token in the default user agent is replaced with app details, and
		// "Chrome" is removed. Example: a versionCode of 42 and user "abc" turn "Linux; Android 9"
		// into "Linux; vc:42 pkg:<package> userid:abc MobileApp Android 9", and "Chrome/74.0"
		// becomes "/74.0". If package info is unavailable, only "MobileApp Android" is
		// substituted.
		String append = pinfo != null ? "vc:" + pinfo.versionCode + " pkg:" + getPackageName() + " userid:" + userId + " MobileApp" + " Android"
				: "MobileApp Android";
		webSettings.setUserAgentString(webSettings.getUserAgentString().replace("Android", append).replace("Chrome", ""));
		// Page scripts call JavascriptInterfaceProc methods as window.Android.<name>.
		webView.addJavascriptInterface(new JavascriptInterfaceProc(), "Android");
	}

	private ScriptInterface sif = new ScriptInterface();

	private void loadUrl(String url) {
		if (url == null)
			return;
		if(!url.startsWith("http://") && !url.startsWith("https://")) {
			url.charAt(0);
			url = Link.getURL(Constant.phoneNumber, url);
		}
		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		// The static mContext always points to the most recently resumed instance; the JavaScript
		// bridge uses it for dialogs and helpers.
		mContext = this;
		try {
			// resumeTimers is process-wide, resuming JavaScript timers for all WebViews.
			// WebView.onResume is called through reflection so a missing method is only logged.
			webView.resumeTimers();
			Method m = Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null);
			m.invoke(webView, (Object[]) null);
		}
		catch(Exception e) {
			Log.e(TAG, "" + e);
		}

		// When unread badges exist: the launcher badge is cleared below Android O, the stored
		// count is reset, and from Android M the active notification with id 1 has its content
		// intent fired and is then cancelled. The finally block cancels it even if send fails, and
		// the loop stops after that notification.
		if (AbSetting.getBadgeCount(this) > 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				IntroActivity.updateBadgeCount(this, 0);
			AbSetting.putBadgeCount(this, 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				for (StatusBarNotification sbn : nm.getActiveNotifications()) {
					int id = sbn.getId();
					if (id == 1) {
						Notification noti = sbn.getNotification();
						try {
							noti.contentIntent.send();
						} catch(Exception e) {
							Log.e(TAG, "" + e);
						}
						finally {
							nm.cancel(id);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors onResume: pausing timers stops JavaScript timers in every WebView of the process
	 * until onResume resumes them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			webView.pauseTimers();
			Method m = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
			m.invoke(webView, (Object[]) null);
		} catch(Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	/**
	 * Below Lollipop, all cookies in the shared IntroActivity cookie manager are removed when this
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && IntroActivity.cookieManager != null)
			IntroActivity.cookieManager.removeAllCookie();
		super.onDestroy();
	}

	/**
	 * Normalises a URL from an NFC tag or QR scan and loads it; null or empty data is ignored.
	 */
	private void loadNfc(String nfcData) {
		if(nfcData == null || nfcData.isEmpty())
			return;

		// A home-order link that does not start with the path gets the phone number appended.
		// Example: "host/member/mobile_homeorder_x?qr=" becomes that string followed by
		// Constant.phoneNumber.
		if(nfcData.indexOf("/member/mobile_homeorder_")>0){
			nfcData+= Constant.phoneNumber;
		}
		if(nfcData.charAt(0)==3) {
			nfcData = nfcData.substring(1);
		}

		if(nfcData.startsWith("http://") || nfcData.startsWith("https://")) {
			loadUrl(nfcData.trim());
		}else{
			loadUrl("http://"+nfcData.trim());
		}
	}

	/**
	 * Handles three intent kinds: NFC NDEF tags, VIEW intents with a data URI, and anything else
	 * carrying a "url" extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");

		// Scans every record of every message, loads the first URI-type record, and stops there. A
		// tag with no URI record loads nothing.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);		
			for (int i = 0; i < rawMsgs.length; i++) {
				NdefMessage msg = (NdefMessage) rawMsgs[i];
				NdefRecord[] ndefRecords = msg.getRecords();  

				for (int j = 0; j < ndefRecords.length; j++) {
					NdefRecord ndefRecord = ndefRecords[j];

					if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
						String value = ndefRecord.toUri().toString();
						loadNfc(value);
						return;
					}
				}
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// A VIEW intent is expected to carry data; its full URI string goes through loadUrl.
			loadUrl(intent.getData().toString());
		} else {
			String url = intent.getStringExtra("url");
			loadUrl(url);
		}
	}

	/**
	 * Opens an image picker for a script photo request, and the result returns under
	 * REQ_SCRIPT_FILECHOOSER.
	 */
	void scriptOpenGallery()
	{
			Log.i("scriptOpenGallery", "scriptOpenGallery ===========> ");
   			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
 			galleryIntent.setType("vnd.android.cursor.dir/image");
 			final PackageManager packageManager = getPackageManager();
 			// Prefers the first resolving app whose package name contains "gallery"; if none
 			// matches, no package is set and the system picks the handler.
 			List<ResolveInfo> list = packageManager.queryIntentActivities(galleryIntent, 0);
 			for (ResolveInfo res : list) {
                if( res.activityInfo.packageName.toLowerCase().contains( "gallery" ) )
                {
                    galleryIntent.setPackage( res.activityInfo.packageName );
                    break;
                }
 	        }
 			startActivityForResult(galleryIntent, REQ_SCRIPT_FILECHOOSER);
	}

    /**
     * Writes the bitmap as a JPEG into DCIM/Camera, named from the current date and time to the
     * second, and returns the File even if writing failed. Two calls in the same second produce
     * the same name, and the earlier file is deleted first.
     */
    private File getFile( Bitmap bitmap ) {
        //파일 이름 날짜로 설정
        SimpleDateFormat year = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
        Date day = new Date(System.currentTimeMillis());
        ByteArrayOutputStream byteArrayOutputStream = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();

            String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
            File dir = new File(path);
            if(!dir.exists())
                dir.mkdir();

            file = new File(path, year.format(day) + "_" + time.format(day) + ".jpg");
            file.delete();
            if(!file.exists())
                file.createNewFile();

            fos  = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            bos.write(bytes);

            String img_path = file.getPath();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        } finally {
            // The streams are closed separately; closing bos flushes its buffer into fos before
            // fos itself is closed.
            if (byteArrayOutputStream != null) {
                try { byteArrayOutputStream.close(); } catch (Exception e) { Log.e(TAG, "" + e); }
            }
            if (bos != null) {
                try { bos.close(); } catch (Exception e) { Log.e(TAG, "" + e); }
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { Log.e(TAG, "" + e); }
            }
        }

        return file;
    }

    /**
     * Walks the user list stored in prevReq.obj, one server request at a time. Each response comes
     * back through onSubmit and calls this again with the same list and the next idx. Example:
     * with 3 users, a reply for idx 0 sends idx 1, and the reply for idx 2 ends the chain.
     */
    void refreshTalkUsersWithPhoneUserid(Client.ReqGetUserInfo prevReq) {
        ArrayList<TalkDatabaseHelper.User> uniqueQueryUsers = (ArrayList<TalkDatabaseHelper.User>)prevReq.obj;
        // Each follow-up request asks for the user whose stored userid is sent as siteid; onSubmit
        // later rewrites that stored id.
        if (prevReq.idx + 1 < uniqueQueryUsers.size()) {
            Client.ReqGetUserInfo nextReq = new Client.ReqGetUserInfo();
            nextReq.sender = userId;
            nextReq.idx = prevReq.idx + 1;
            nextReq.siteid = uniqueQueryUsers.get(nextReq.idx).userid;
            nextReq.obj = uniqueQueryUsers;
            startSubmitWithoutProgress(nextReq);
        } else {
            // After the last user, remaining ids are normalised, the progress indicator is hidden,
            // and the chat list opens.
            dbHelper.updateUseridToLowerForKOR();
            hideProgress();
            Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
            startActivity(intent);
        }
    }

	/**
	 * Handles server responses by type. The inherited handler runs first, then chat-related
	 * responses update the local database or open TalkActivity.
	 */
	@Override
	public void onSubmit(Client.Req req, Client.Res res) {
		super.onSubmit(req, res);
		Log.d(TAG, "onSubmit() " + res.getClass().getSimpleName());
		// On error, only user-info replies are handled. The device's own profile request shows an
		// alert and closes the activity, while a chained lookup moves on to the next user so one
		// failure does not stop the chain. Errors for other request types are dropped here.
		if (res.err != Client.ERR_SUCCESS) {
            if (res instanceof Client.ResGetUserInfo) {
                Client.ReqGetUserInfo userInfoReq = (Client.ReqGetUserInfo) req;
                if (userInfoReq.sender.equals(userInfoReq.userid))
                    Utils.alertWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                else
                    refreshTalkUsersWithPhoneUserid(userInfoReq);
            }
            return;
        }

		if (res instanceof Client.ResGetUserInfo) {
            Client.ReqGetUserInfo userInfoReq = (Client.ReqGetUserInfo) req;
            Client.ResGetUserInfo userInfoRes = (Client.ResGetUserInfo) res;
            // sender equal to userid marks the device's own profile request, sent from onCreate.
            if (userInfoReq.sender.equals(userInfoReq.userid)) {
                if (userInfoRes.user == null)
                    Utils.alertWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                else {
                    // The own profile is stored as the self user, and its photo is then fetched in
                    // parallel using the stored photo path or "" when there is none.
                    userInfoRes.user.type = TalkDatabaseHelper.USER_TYPE_SELF;
                    dbHelper.insertUser(userInfoRes.user);

                    Client.ReqGetUserPhoto photoReq = new Client.ReqGetUserPhoto();
                    photoReq.userid = userInfoRes.user.userid;
                    photoReq.path = userInfoRes.user.profilePhoto == null ? "" : userInfoRes.user.profilePhoto;
                    startSubmitParallelWithoutProgress(photoReq);
                }
            } else {
                // Ids that start with "KOR" and are exactly 13 characters long are lowercased with
                // the Korean locale. Example: "KOR1234567890" becomes "kor1234567890". Other ids
                // are kept as they are.
                if (userInfoRes.user != null) {
                    if (userInfoRes.user.userid.startsWith("KOR") && userInfoRes.user.userid.length() == 13)
                        userInfoRes.user.userid = userInfoRes.user.userid.toLowerCase(Locale.KOREAN);
                    if (userInfoRes.user.siteid.startsWith("KOR") && userInfoRes.user.siteid.length() == 13)
                        userInfoRes.user.siteid = userInfoRes.user.siteid.toLowerCase(Locale.KOREAN);
                    // The returned user replaces the row keyed by the old id in siteid, and chat
                    // membership and message rows are moved to the new userid so the tables stay
                    // consistent.
                    dbHelper.updateUserByUserid(userInfoRes.user, userInfoReq.siteid);
                    dbHelper.updateTalkJoinUserUseridByUserid(userInfoRes.user.userid, userInfoReq.siteid);
                    dbHelper.updateTalkUseridByUserid(userInfoRes.user.userid, userInfoReq.siteid);
                }
                refreshTalkUsersWithPhoneUserid(userInfoReq);
            }
        } else if (res instanceof Client.ResGetUserPhoto) {
            Client.ReqGetUserPhoto photoReq = (Client.ReqGetUserPhoto) req;
            Client.ResGetUserPhoto photoRes = (Client.ResGetUserPhoto) res;
            // The photo path is saved only when both the bitmap and the path are present and the
            // bitmap was written to storage.
            if (photoRes.bm != null && photoRes.profilePhoto != null && Utils.save(photoRes.bm, this, photoReq.userid))
                dbHelper.updateUserProfilePhotoByUserid(photoRes.profilePhoto, photoReq.userid);
        } else if (res instanceof Client.ResGetReceiverID) {
            Client.ReqGetReceiverID receiverReq = (Client.ReqGetReceiverID) req;
            Client.ResGetReceiverID receiverRes = (Client.ResGetReceiverID) res;
            // A threadId of -1 means no chat thread exists yet. An existing thread first fetches
            // its members; a new one opens TalkActivity directly with the returned users, the
            // first carrying the requested site id.
            if (receiverRes.threadId != -1) {
                Client.ReqGetThreadJoinUsers joinUsersReq = new Client.ReqGetThreadJoinUsers();
                joinUsersReq.sender = receiverReq.sender;
                joinUsersReq.threadId = receiverRes.threadId;
                startSubmit(joinUsersReq);
            } else {
                Intent intent = new Intent(this, TalkActivity.class);
                receiverRes.users.get(0).siteid = receiverReq.siteID;
                intent.putExtra("isGroup", 0);
                intent.putExtra("users", receiverRes.users);
                intent.putExtra("threadId", receiverRes.threadId);
                startActivity(intent);
            }
        } else if (res instanceof Client.ResGetThreadJoinUsers) {
            Client.ReqGetThreadJoinUsers joinUsersReq = (Client.ReqGetThreadJoinUsers) req;
            Client.ResGetThreadJoinUsers joinUsersRes = (Client.ResGetThreadJoinUsers) res;
            // Members are stored for the thread before the chat opens; an empty or missing list
            // shows an error alert instead.
            if (joinUsersRes.users != null && joinUsersRes.users.size() > 0) {
                TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(this);
                db.modifyUsers(joinUsersRes.users, userId, joinUsersReq.threadId, -1);
                Intent intent = new Intent(this, TalkActivity.class);
                intent.putExtra("isGroup", joinUsersRes.isGroup);
                intent.putExtra("users", joinUsersRes.users);
                intent.putExtra("threadId", joinUsersReq.threadId);
                startActivity(intent);
            } else
                Utils.alert(this, R.string.user_info_title, R.string.user_info_err_msg);
        } else if (res instanceof Client.ResGetVisitors) {
            Client.ResGetVisitors visitorsRes = (Client.ResGetVisitors) res;
            Client.ReqGetVisitors visitorsReq = (Client.ReqGetVisitors) req;
            // More than one visitor is required to start a group chat; otherwise a warning is
            // shown.
            if (visitorsRes.visitors.size() > 1) {
                // No thread yet: the group chat opens with the visitors and the room id, so the
                // thread can be created from there.
                if (visitorsRes.threadId == -1) {
                    Intent intent = new Intent(this, TalkActivity.class);
                    intent.putExtra("isGroup", 1);
                    intent.putExtra("users", visitorsRes.visitors);
                    intent.putExtra("threadId", visitorsRes.threadId);
                    intent.putExtra("commRoomId", visitorsReq.commRoomId);
                    startActivity(intent);
                } else {
                    // Unknown visitors are inserted in a single transaction, with the current user
                    // marked as self, and then the existing thread's member list is requested.
                    TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(this);
                    db.beginTransaction();
                    for (TalkDatabaseHelper.User user : visitorsRes.visitors)
                        if (db.getUserByUserId(user.userid) == null) {
                            if (user.userid.equals(userId))
                                user.type = TalkDatabaseHelper.USER_TYPE_SELF;
                            else
                                user.type = TalkDatabaseHelper.USER_TYPE_TALK;
                            db.insertUser(user);
                        }
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    Client.ReqGetThreadJoinUsers joinUsersReq = new Client.ReqGetThreadJoinUsers();
                    joinUsersReq.sender = visitorsReq.sender;
                    joinUsersReq.threadId = visitorsRes.threadId;
                    startSubmit(joinUsersReq);
                }
            } else
                Utils.alert(this, R.string.chatting, R.string.warn_no_visitor);
        }
	}

	/**
	 * Identify the page element that asked for a photo; updateImage sends them back to
	 * open_photo_result, and clearId resets the two ids afterwards.
	 */
	int					openPhotoIdx;
	String 				openPhotoImgId;
	String 				openPhotoTextId;
	/**
	 * File the camera was told to write into, set by Utils.callCamera and used once by
	 * updateContent().
	 */
	File				mTempCaptureFile;

	/**
	 * Derives the MIME type from the file path and sends the file to the page.
	 */
	void modifyPicture(File file) {
		String mimeType = Utils.getMimeType(file.getPath());
		updateImage(file, mimeType);
	}

	/**
	 * Converts a picked image URI to a file; a null URI, such as after a cancelled pick, does
	 * nothing.
	 */
	void updateContent(Uri imgUri) {
		if (imgUri == null)
			return;
		File file = uriToFile(imgUri);
		modifyPicture(file);
	}

	/**
	 * Sends the camera capture to the page, then clears the reference so the same file is not
	 * reused.
	 */
	void updateContent() {
		modifyPicture(mTempCaptureFile);
		mTempCaptureFile = null;
	}

	/**
	 * Returns the content resolver's MIME type for the URI, which may be null for URIs the
	 * resolver cannot describe.
	 */
	String getMimeType(Uri uri) {
		return getContentResolver().getType(uri);
	}

	/**
	 * Resolves an image URI to a File path through MediaStore's DATA column. If no row is found,
	 * the path stays "" and an empty File is returned.
	 */
	File uriToFile(Uri uri) {
		File file;
		String filePath = "";
		String pathURI = uri.getPath();
		// A path containing ':' is treated as a document URI. Its document id is split and the
		// part after the colon is used as the MediaStore image _ID. Example: id "image:42" gives
		// "42".
		if(pathURI.contains(":")) {
			String wholeID = DocumentsContract.getDocumentId(uri);
	        String id = wholeID.split(":")[1];

	        String[] column = {MediaStore.Images.Media.DATA};     
	        String sel = MediaStore.Images.Media._ID + "=?";

	        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

	        if (cursor.moveToFirst()) {
	        	filePath = cursor.getString(columnIndex);
	        }
	        cursor.close();
		} else {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			// Content URIs are queried directly for DATA; other schemes such as file use the URI
			// path as is.
			if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
			     Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			     if (cursor.moveToFirst()) {
			         int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			         filePath = cursor.getString(columnIndex);
			     }
			     cursor.close();
			} else {
			     filePath = uri.getPath();
			}
		}
		file = new File(filePath);
		return file;
	}

	/**
	 * Base64-encodes the file on a background thread, then calls the page's open_photo_result with
	 * the stored idx and ids, the file name, the data and the MIME type. The progress indicator is
	 * shown before and hidden after.
	 */
	void updateImage(File file, String type) {
    	new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected String doInBackground(Void... voids) {
        		String base64 = fileToBase64EncodedString(file);
        		// All string arguments are placed inside single quotes in the script, and base64
        		// with NO_WRAP contains no quotes or line breaks.
        		String script = "javascript:open_photo_result(" + openPhotoIdx + ", '" + openPhotoTextId + "', '" + file.getName() + "', '" + openPhotoImgId + "', '" + base64 + "', '" + type + "');";
        		return script;
            }

            protected void onPostExecute(String script) {
                super.onPostExecute(script);

                // evaluateJavascript exists from API 19, so on API 17 and 18 the call throws
                // NoSuchMethodError and the script is loaded as a javascript: URL instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                	try {
                		webView.evaluateJavascript(script, null);
                	} catch (NoSuchMethodError e) {
                		webView.loadUrl(script);
                	}
                } else
            		webView.loadUrl(script);
                hideProgress();
                clearId();
            }
    	}.execute();
	}

	void clearId() {
		openPhotoTextId = null;
		openPhotoImgId = null;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks and returns it as one Base64 line.
	 * Example: a 3000-byte file is read as 1024, 1024 and 952 bytes. A read error after opening
	 * returns ""; if the file cannot be opened, closing the null stream throws inside finally and
	 * the method returns null.
	 */
	String fileToBase64EncodedString(File file) {
		String convertedFile = new String();
		FileInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            inputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int length = 0;
            while ( ( length = inputStream.read( buffer ) ) != -1 ) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // NO_WRAP keeps the output on one line so it can sit inside a JavaScript string
            // literal.
            convertedFile = new String(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
        	Log.e(TAG, "" + e);
        } finally {
            try {
                inputStream.close();
                byteArrayOutputStream.close();
            } catch (Exception e) {
            	Log.e(TAG, "" + e);
            	return null;
            }
        }
        return convertedFile;
	}
	
	/**
	 * The activity's own geolocation callback does nothing; prompts are answered inside
	 * webViewChrome_so.
	 */
	@Override
	public void invoke(String origin, boolean allow, boolean remember) {
	}

	/** webview (chrome) */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Delegates to the chrome client, which does nothing unless a custom view is showing.
	 */
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	/**
	 * Leaving the screen exits fullscreen video, so the normal page is visible on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (inCustomView()) {
			hideCustomView();
		}
	}

	private String httpInputCheck(String s) {
		String ret = null;

		if (s.isEmpty())
			return ret;
		if (s.indexOf("http://") == 0) {
			ret = s;
		} else {
			ret = "http://" + s;
		}
		return ret;
	}

	/**
	 * Hands a URI to whichever app handles it, marked as browsable.
	 */
	public void loadkakao (String sUri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);

			// EXTRA_APPLICATION_ID lets a browser reuse one tab for links coming from this app. A
			// missing handler only logs the exception.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

			startActivity(intent);
		} catch(Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is split three ways: ignored here during fullscreen video, page history when the
		// WebView can go back, and otherwise the double-press exit handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCustomView != null) {
				return false;
			} else if (webView.canGoBack()) {
				// After going back, the address bar shows the last text typed for the Go button,
				// not the URL of the earlier page.
				webView.goBack();
				mEditUrl.setText(backUri);
				return false;
			} else {
				// Returning true consumes the key, so only the double-press handler decides
				// whether the activity finishes.
				backPressCloseHandler.onBackPressed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the absolute file path of the given content URI.
	 * 
	 * @param contentUri
	 */
	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
		// getColumnIndexOrThrow throws if the provider has no DATA column.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_exit:
			finish();
			return true;
		case R.id.action_refresh:
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the default handling runs; no layout is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Chrome client for fullscreen custom views, new windows, geolocation, upload choosers,
	 * console logging and load progress.
	 */
	class webViewChrome_so extends WebChromeClient {
		Activity mActivity;

		public webViewChrome_so(Activity mActivity) {
			this.mActivity = mActivity;
		}

		/**
		 * Black full-screen container that consumes every touch so input does not reach the hidden
		 * views underneath.
		 */
		private class FullscreenHolder extends FrameLayout{
			public FullscreenHolder(Context ctx) {
				super(ctx);
				setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent evt) {
				return true;
			}
		}


		private FullscreenHolder mfullscreenContainer;
	    /**
	     * Makes the custom view and its container fill the whole window.
	     */
	    private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.e("SmartPortal","onShowCustomView");
			// Only one custom view is allowed; a second request is refused at once by telling its
			// callback that the view is already hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				Log.e("SmartPortal","WebPageActivity, onCustomViewHidden");
				return;
			}
			// The WebView is hidden, the holder is placed on the window's decor view, and the
			// screen is forced to landscape. The callback is kept for onHideCustomView.
			mCustomView = view;
			webView.setVisibility(View.GONE);
			FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
			mfullscreenContainer = new FullscreenHolder(mActivity);
			mfullscreenContainer.addView(view, COVER_SCREEN_PARAMS );
			decor.addView(mfullscreenContainer, COVER_SCREEN_PARAMS);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			decor.setVisibility(View.VISIBLE);
			customViewCallback = callback;
		}

		/**
		 * Undoes onShowCustomView: it removes the holder, shows the WebView again, clears both
		 * references and notifies the saved callback. Afterwards the screen is forced to portrait,
		 * not returned to its earlier orientation.
		 */
		@Override
		public void onHideCustomView() {
			Log.e("SmartPortal","WebPageActivity, onHideCustomView");
			if (mCustomView == null)
				return;

			FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
			decor.removeView(mfullscreenContainer);
			webView.setVisibility(View.VISIBLE);
			mfullscreenContainer = null;
			mCustomView = null;
			customViewCallback.onCustomViewHidden();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/**
		 * The orientation requested by the page is ignored; the two-argument version forces
		 * landscape.
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			Log.e("SmartPortal","WebPageActivity, onShowCustomView");
			onShowCustomView(view, callback);
		}

		/**
		 * Every origin is granted location access, and retain=false means the grant is not
		 * remembered.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			callback.invoke(origin, true, false);
		}


		/**
		 * The alert result is confirmed before the default handling runs, so the page script
		 * continues without waiting for the user.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * Each window.open or target link gets a fresh WebView with JavaScript enabled and the
		 * same chrome client. It is handed back to the opener through WebViewTransport, and
		 * sending resultMsg completes the handoff.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Log.e("SmartPortal","WebPageActivity, webChromeClient, onCreateWindow");
			WebView newWebView = new WebView(WebPageActivity.this);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@SuppressLint("NewApi")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			Log.e("SmartPortal","WebPageActivity, openfileChooser otherversion");
			openFileChooser(uploadMsg, acceptType);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			Log.e("SmartPortal","WebPageActivity, openfileChooser<3.0");
			openFileChooser(uploadMsg, "");
		}

		/**
		 * Keeps the upload callback, prepares capture target files in a public Pictures subfolder,
		 * and opens a chooser that offers any openable file plus camera photo and video capture.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			Log.e("SmartPortal","WebPageActivity, openFileChooser");

			// Stored before any step can fail, so onActivityResult can answer it later.
			mUploadMessage = uploadMsg;

			try {
				// The folder is created on first use, and files are named from the current
				// millisecond time so each request gets new names.
				File imageStorageDir = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AndroidExampleFolder");

				if (!imageStorageDir.exists()) {
					imageStorageDir.mkdirs();
				}

				File file = new File(imageStorageDir + File.separator
						+ "IMG_" + String.valueOf(System.currentTimeMillis())
						+ ".jpg");

				// Create camera captured image file path and name
				mCapturedImageURI = Uri.fromFile(file);

				File videoFile = new File(imageStorageDir + File.separator+ "MOV_" + String.valueOf(System.currentTimeMillis()) + ".mp4");

				// Create camera captured video file path and name
				mCapturedVideoURI = Uri.fromFile(videoFile);

				// The capture intents write straight to the prepared files, which is why
				// onActivityResult checks them when the result intent is empty.
				final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,mCapturedImageURI);

				final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,mCapturedVideoURI);

				// Create file chooser intent
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);

				// CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(CHOOSE_TYPE);              

				// Create file chooser intent
				Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

				// Set camera intent to file chooser
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent,videoCaptureIntent });

				// On select image call onActivityResult method of activity
				startActivityForResult(chooserIntent, REQ_FILECHOOSER);
			} catch (Exception e) {
				// A failure to build the chooser is shown as a long toast with the exception text.
				Toast.makeText(getBaseContext(), "Exception:" + e,
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Forwards to the older overload for logging and returns true so the WebView does not log
		 * the message itself.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
			return true;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.d(TAG, "onConsoleMessage() " + message);
		}

		/**
		 * Until the first page finishes, progress goes to the splash bar and its percent label (45
		 * shows "45%"); after that it goes to the top bar.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(bProgressFirst) {
				tvLoading.setText(newProgress + "%");
				progressBar_loading.setProgress(newProgress);
			} else
				progressBar.setProgress(newProgress);
		}
	}

	    /**
	     * View client that sends non-web schemes to other apps, shows the top progress bar,
	     * reports SSL errors, and dismisses the splash after the first load.
	     */
	    @SuppressWarnings("deprecation")
		class webViewClient_so extends WebViewClient {

	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {

	    		// After the first page, the top bar is shown with a height of 15 pixels whenever a
	    		// page starts loading.
	    		if(!bProgressFirst) {
	    			progressBar.setVisibility(View.VISIBLE);
	    			progressBar.setLayoutParams(new LinearLayout.LayoutParams(
	    					LinearLayout.LayoutParams.MATCH_PARENT,
	    					15));
	    		}

	    		super.onPageStarted(view, url, favicon);
	    	}

	    	/**
	    	 * Returning true stops the WebView from loading the URL itself. App-link, store, mail,
	    	 * phone and SMS schemes go to other apps, and the home-order link is reloaded with the
	    	 * phone number appended.
	    	 */
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// These app-link and store schemes go through loadkakao, which opens them as
	    		// browsable VIEW intents.
	    		if (url.startsWith("kakaolink:") || url.startsWith("market:")) {
	    			loadkakao(url);
	    			return true;
	    		} else if (url.startsWith("intent:")) {
	    			// An intent: URI is parsed and only its data string is opened; a parse error
	    			// is logged and the URL is still consumed.
	    			try {
	    				loadkakao(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getDataString());
	    			} catch (URISyntaxException e) {
	    				Log.e(TAG, "" + e);
	    			}
	    			return true;
	    		} else if (url.startsWith("bandapp:") || url.startsWith("market:")) { //네이버 밴드
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			startActivity(intent);
	    			return true;
	    		} else if (url.startsWith("mailto:")) { 
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			startActivity(intent);
	    			return true;
	    		} else if (url.startsWith("tel:")) { 
					// tel: opens the dialer with the number filled in, not a direct call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
	    		} else if (url.startsWith("sms:")) { 
					// sms: opens the messaging app addressed to the number in the URI.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(intent);
					return true;
				}
                else if (url.indexOf("/member/mobile_homeorder_") > 0 && url.lastIndexOf("qr=") == (url.length() - 3) ) {
                    // Taken only when "qr=" is the last three characters. Example:
                    // ".../member/mobile_homeorder_x?qr=" is reloaded with Constant.phoneNumber
                    // appended after "qr=".
                    String newUrl = url + Constant.phoneNumber;
                    loadUrl(newUrl);
                    return true;
                }

	    		// The default returns false, so the WebView loads all other URLs itself.
	    		return super.shouldOverrideUrlLoading(view, url);
	    	}

	    	/**
	    	 * The dialog is shown for every certificate error, using only the primary error code.
	    	 */
	    	@Override
	    	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	    	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				handleSslError(WebPageActivity.this, handler, error.getPrimaryError());
	    	}

	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    		Log.d(TAG, "onReceivedError msg:" + description + ", url:" + failingUrl);
	    	}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			/**
			 * The first finished page dismisses the splash and switches progress reporting to the
			 * top bar. Later pages hide that bar. Every finish puts the URL into the address bar.
			 */
			@Override
	    	public void onPageFinished(WebView view, String url) {

	    		// bProgressFirst changes from true to false once, and it never becomes true again.
	    		if(bProgressFirst) {
	    			bProgressFirst = false;
		    		if( splash != null ){
	    		    	splash.dismiss();
	    		    	splash = null;
		    		}
	    		} else
	    			progressBar.setVisibility(View.GONE);

	    		// If the finished URL contains the app-link scheme, the WebView steps back to the
	    		// previous page.
	    		if( url.contains("kakaolink:") )
	    			view.goBack();

                mEditUrl.setText(url);

	    		super.onPageFinished(view, url);
	    	}
	    }

	    /**
	     * Splash progress views, assigned in onCreate and updated only while bProgressFirst is
	     * true.
	     */
	    private ProgressBar progressBar_loading;
	    private TextView tvLoading;
	    /**
	     * Request codes must stay distinct from one another and from REQ_FILECHOOSER, because
	     * onActivityResult chooses its branch by value alone.
	     */
	    final int REQ_WRITE_BOARD = 2887;
	    final int REQ_MODIFY_BOARD = 2893;
	    static final int REQ_SCRIPT_FILECHOOSER = 2889;
	static final int REQ_SCRIPT_CAMERA = 2890;
	/**
	 * Static reference to the most recently resumed instance, set in onResume and used by the
	 * JavaScript bridge.
	 */
	static Context mContext;
	static final int REQ_SEND_SMS = 2892;
	/**
	 * True until the first onPageFinished, and read by the progress and page callbacks to choose
	 * between the splash and the top bar.
	 */
	boolean bProgressFirst = true;

	String userId;
	TalkDatabaseHelper dbHelper;
	/**
	 * Script run when the SMS screen returns RESULT_FIRST_USER; null or empty means nothing runs.
	 */
	String smsFinishScript;
	public static final int REQUEST_AUTH = 100001;

	public class JavascriptInterfaceProc {
        final int OPEN_PHOTO_CAMERA = 1;
        final int OPEN_PHOTO_GALLERY = 2;

        /**
         * Saves the phone number, restarts the app from IntroActivity, and closes this screen.
         */
        @JavascriptInterface
        public void login(String phoneNumber) {
            Log.d(TAG, "login(" + phoneNumber + ")");
            Context appContext = getApplicationContext();
            AbSetting.putPhoneNumber(appContext, phoneNumber);
            Intent intent = new Intent(appContext, IntroActivity.class);
            startActivity(intent);
            finish();
        }

        /**
         * Clears all stored settings, then restarts from IntroActivity and closes this screen.
         */
        @JavascriptInterface
        public void logout() {
            Context appContext = getApplicationContext();
            AbSetting.removeAll(appContext);
            Intent intent = new Intent(appContext, IntroActivity.class);
            startActivity(intent);
            finish();
        }

		/**
		 * Remembers which page element asked for a photo, then lets the user choose a source. The
		 * runnables follow the order of the select_picture2 items: the first starts the camera,
		 * the second the gallery.
		 */
		@JavascriptInterface
		public void openPhoto(int idx, String txtId, String imgId)
		{
			openPhotoTextId = txtId;
			openPhotoImgId = imgId;
			openPhotoIdx = idx;

			String[] items = getResources().getStringArray(R.array.select_picture2);
			Utils.select(WebPageActivity.this, R.string.write_board_photo, items, new Runnable[] {
				new Runnable() { @Override public void run() {
					mTempCaptureFile = Utils.callCamera(WebPageActivity.this, REQ_SCRIPT_CAMERA);
				}},
				new Runnable() { @Override public void run() {
					scriptOpenGallery();
				}},
			});
   		}

		/**
		 * Mode 1 starts the camera and mode 2 the gallery. Any other mode only stores the ids and
		 * opens nothing.
		 */
		@JavascriptInterface
		public void openPhoto(int idx, String txtId, String imgId, int mode)
		{
			Log.e(TAG, "Javascript Interface openPhoto param 4");
			Log.i("openPhoto2", "openPhoto22222 ====>");

			openPhotoTextId = txtId;
			openPhotoImgId = imgId;
			openPhotoIdx = idx;

			// Both paths return through onActivityResult and end in updateImage, which uses the
			// ids stored above.
			switch(mode) {
			case OPEN_PHOTO_CAMERA:
				mTempCaptureFile = Utils.callCamera(WebPageActivity.this, REQ_SCRIPT_CAMERA);
				break;
			case OPEN_PHOTO_GALLERY:
				scriptOpenGallery();
				break;
			}
   		}

		/**
		 * Shows a non-cancelable dialog with the app icon, using mContext; only the OK button
		 * closes it.
		 */
		@JavascriptInterface
		public void openDlg(String title, String message)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
			ab.setTitle(title)
					.setIcon(R.mipmap.ic_launcher).setMessage(message).setCancelable(false)
					.setPositiveButton(WebPageActivity.this.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.cancel();
								}
							});

			final AlertDialog alert = ab.create();
			alert.show();
		}

		/**
		 * Delegates to the shared upload helper and returns null to the page.
		 */
		@JavascriptInterface
		public Uri open(String url, String text)
		{
			Log.i("open", "open key============> " + url);
			Log.i("open", "open thumbnailId============> " + text);
			WebViewImageUploadHelper whelper = WebViewImageUploadHelper.getInstance(mContext, webView);
			whelper.open(url, text);
			return null;
		}

		@JavascriptInterface
		public Uri copyToClipboardText(String label )
		{
			Utils.copyToClipboardText(mContext, label);

			return null;
		}

		/**
		 * Starts another app's launcher activity with one string extra built from key and value.
		 * The class name is the package plus "." plus className. Example: ("com.app", "Main")
		 * targets "com.app.Main".
		 */
		@JavascriptInterface
		public Uri executeApp(String packageName, String className, String key, String value)
		{
			ComponentName cmp = new ComponentName(packageName, packageName + "." + className);
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.putExtra(key, value);
			launchIntent.setComponent(cmp);
			// Only an activity that the app lists in the launcher is started.
			for (ResolveInfo launcher : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), 0))
				if (launcher.activityInfo.name.equals(cmp.getClassName()))
					startActivity(launchIntent);
			return null;
		}

        /**
         * Starts a QR-only scan with no prompt text and no beep. The result comes back under
         * IntentIntegrator.REQUEST_CODE and is loaded through loadNfc.
         */
        @JavascriptInterface
        public void scanQrCode() {
            IntentIntegrator integrator = new IntentIntegrator(WebPageActivity.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt("");
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        }

        /**
         * Asks the server for the chat partner of a site id; onSubmit then opens an existing
         * thread or a new chat. A null or empty id sends nothing.
         */
        @JavascriptInterface
        public void chat(String siteID) {
            Log.d(TAG, "chat() " + siteID);
            if (siteID != null && !siteID.isEmpty()) {
                Client.ReqGetReceiverID r = new Client.ReqGetReceiverID();
                r.sender = userId;
                r.siteID = siteID;
                startSubmit(r);
            }
        }

		@JavascriptInterface
		public void runGooglePlayStoreSettings(){
			Utils.runGooglePlayStoreSettings(WebPageActivity.mContext );
		}

        /**
         * Requests the visitors of a room; onSubmit opens a group chat only when more than one
         * visitor is returned.
         */
        @JavascriptInterface
        public void groupChat(String commRoomId) {
            Client.ReqGetVisitors r = new Client.ReqGetVisitors();
            r.sender = userId;
            r.commRoomId = commRoomId;
            startSubmit(r);
        }

        /**
         * Opens the post editor with the page's text. A successful result returns the next page's
         * URL in "r_url", which onActivityResult loads.
         */
        @JavascriptInterface
        public void showWrite(String infoText) {
			Log.d(TAG, "showWrite() " + infoText);
			Intent intent = new Intent(WebPageActivity.this, WriteBoardActivity.class);
			intent.putExtra("info", infoText);
			WebPageActivity.this.startActivityForResult(intent, REQ_WRITE_BOARD);
        }
	} 

}
