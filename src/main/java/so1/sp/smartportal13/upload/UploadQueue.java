/*
 * Uploads a batch of image files named in the launching intent's "Ids" extra to a server, one
 * after another, then reports to the caller whether any upload succeeded. Showing the progress
 * dialog in onCreate makes onPrepareDialog start UploadTask, whose background loop turns each file
 * upright using its EXIF orientation, re-encodes it as a temporary JPEG and POSTs it as multipart
 * form data together with the "Flag" extra and two values from ScriptInterface. Progress codes
 * sent with publishProgress drive the dialog and set uploadFlag on the UI thread. onPostExecute
 * compares uploadCounter with arrIdsLength to choose between a completion dialog and an error
 * dialog. For HTTPS, the process-wide default socket factory and the connection's hostname
 * verifier are swapped before each request and put back afterwards.
 */
package so1.sp.smartportal13.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Link;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.ScriptInterface;
import so1.sp.smartportal13.WebViewImageUploadHelper;

public class UploadQueue extends Activity {
	
	/**
	 * Id used with showDialog and removeDialog; every time this dialog is prepared, a new upload
	 * task is started.
	 */
	private static final int PROGRESSDIALOG_ID = 0;
	/**
	 * Negative codes are sent through publishProgress next to the SERVER_STATUS values, so all of
	 * them must stay distinct for the switch in onProgressUpdate.
	 */
	private static final int CANCELED = -4;
	private static final int OTHER_INTERNAL_ERROR = -3;
	private static final int SECURITY_ERROR = -2;
	
	/**
	 * Pieces of the multipart body: each part opens with LINE_START + BOUNDRY + LINE_END, and the
	 * body ends with LINE_START + BOUNDRY + LINE_START; BOUNDRY must match the value in the
	 * Content-Type header.
	 */
	private static final String LINE_END = "\r\n";
	private static final String LINE_START = "--";
	private static final String BOUNDRY = "*****";
	
	/**
	 * SERVER_STATUS_UPLOADED also sets uploadFlag, while SERVER_STATUS_DEFAULT and
	 * SERVER_STATUS_FAILED fall to the default branch, which only refreshes progress.
	 */
	private static final int SERVER_STATUS_DEFAULT = 0;
	private static final int SERVER_STATUS_FAILED = -1;
	private static final int SERVER_STATUS_UPLOADED = 1;
	
	/**
	 * Counts images that the server accepted; onPostExecute treats equality with arrIdsLength as
	 * full success.
	 */
	private int uploadCounter;
	private UploadTask uploadTask;
	private ProgressDialog progressDialog;
	private String[] arrIds;
	private int arrIdsLength;
	private int do_script;	
	
	private String imgurl;
	

	/**
	 * Filled before an HTTPS request (socket factory in installSystemTrustSocketFactory, verifier from the new
	 * connection) and put back once that image's response has been handled.
	 */
	private SSLSocketFactory defaultSSLSocketFactory = null;
	private HostnameVerifier defaultHostnameVerifier = null;
	private JSONArray jImageDatas = new JSONArray();
	private ArrayList<String> arrImageList = new ArrayList<String>();
	
	private String fileUploadUrl = "";
	private String flag = "";
	/**
	 * Becomes true on the first SERVER_STATUS_UPLOADED update and selects RESULT_OK instead of
	 * RESULT_CANCELED when the activity closes.
	 */
	private boolean uploadFlag;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// "Ids" must be present and non-empty: reading its length and arrIds[0] below throws
		// otherwise.
		arrIds = intent.getStringArrayExtra("Ids");			
		arrIdsLength = arrIds.length;
		
		flag = getIntent().getStringExtra("Flag");
		
		Log.i("image", arrIds[0]);
		Log.i("saveDir =======> ", flag);
		// Showing the dialog leads to onCreateDialog and then onPrepareDialog, and the latter
		// starts the upload, so this call is what begins the work.
		showDialog(PROGRESSDIALOG_ID);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;	
		
		switch(id) {	
			
		case PROGRESSDIALOG_ID:
			removeDialog(PROGRESSDIALOG_ID);
			progressDialog = new ProgressDialog(this);			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setMax(arrIdsLength);
			
			progressDialog.setTitle("Uploading");
			// Not cancelable, so the back key cannot dismiss it and the listener below runs only
			// if cancel() is called on the dialog in code.
			progressDialog.setCancelable(false);			
			progressDialog.setMessage("Please wait...");					
			progressDialog.setOnCancelListener(new OnCancelListener() { // 캔슬 이벤트가 발생하면

				@Override
				public void onCancel(DialogInterface dialog) {					
					// 캔슬이 눌러지면 호출하도록 리스너를 설정
					if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
					{ // 스레드가 실행중이면 
						uploadTask.cancel(true); // 스레드를 종료시킨다.
					}							
				}
			});
			dialog = progressDialog;
			break;
			
		default:
			dialog = progressDialog = null;			
		}
		
		return dialog;						
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case PROGRESSDIALOG_ID:
			// onPrepareDialog runs each time the dialog is shown, so any running task is cancelled
			// before a fresh one starts, and only one upload loop runs at a time.
			if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
			{ // 스레드가 실행중이면 
				uploadTask.cancel(true); // 스레드를 종료시킨다.
			}
			uploadTask = new UploadTask();
			uploadTask.execute(new Void[0]);
		}
	}
	
	private Bitmap rotateBitmap(Bitmap original, int degrees) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(degrees);
	    return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	}
	
	/**
	 * Chooses a power-of-two sample size by halving both sides until each is below 1024, e.g.
	 * 3000x2000 becomes 1500x1000 with sample 2, then 750x500 with sample 4, and decodes at that
	 * size.
	 */
	public Bitmap decodeFile(String path){
		int sampleSize=1;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight; 

		while(width >= 1024 || height >= 1024) {	
			   width=width/2; 
			   height=height/2; 
			   sampleSize = sampleSize * 2;
		} 
		
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		sampleOptions.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path , sampleOptions); 	
	}

	
	class UploadTask extends AsyncTask<Void, Integer, String> {		

		@Override
		protected String doInBackground(Void... params) {
			String phoneNumber = null;			
			// Fetched once and used both to build the upload URL and to resolve the image URL the
			// server returns.
			phoneNumber = AbSetting.getPhoneNumber(getApplicationContext());
			
			// Reset so that a restarted task counts from zero.
			uploadCounter = 0;	

			for(int i=0; i < arrIdsLength; i++)
			{
				// Checked once per image; cancel(true) during a request relies on the interrupt
				// instead.
				if(isCancelled()) return null;

				String srcPath = arrIds[i].trim();
				
				URL uploadUrl = null;
				HttpURLConnection httpConn = null;
				
				try {
	                fileUploadUrl = Link.getURL(phoneNumber,Link.fileUpload);
	                
	                uploadUrl = new URL(fileUploadUrl);
	                
	            	File f = new File(srcPath);
	            	int degree = 0;	
	            	// One of 0, 90, 180 or 270, from readPictureDegree.
	            	degree = readPictureDegree(f.getAbsolutePath());

	            	BitmapFactory.Options options = new BitmapFactory.Options();
	            	// Always decodes at half width and height, e.g. 4000x3000 to 2000x1500,
	            	// whatever the size of the file.
	            	options.inSampleSize = 2;
	                
	            	Bitmap sampledBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options );
	            	Bitmap rotatedBitmap = rotatingImageView(degree, sampledBitmap);
	            	 Bitmap uploadBitmap = Bitmap.createBitmap(rotatedBitmap);

	        		
	            	// A timestamp name for the temporary copy in the external storage root; the
	            	// copy, not the original file, is what gets sent.
	            	String fileNm = System.currentTimeMillis() + ".jpg";

				    // SD 카드 경로 얻기
				    File tempFile = new File(Environment.getExternalStorageDirectory()+"/", fileNm);
				    Log.e("web", "file\t\t\t\t::\t\t\t" + tempFile);
				    
				    FileOutputStream out = new FileOutputStream(tempFile);
				    // Re-encoded as JPEG at quality 60 before upload.
				    uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
				   
				    out.close();
				    
				    
	        		InputStream fis = new FileInputStream(tempFile);
              
	                // For HTTPS, installSystemTrustSocketFactory installs a new default socket factory before the
	                // connection is opened, and the connection's previous verifier is kept so it
	                // can be put back after the response.
	                if(uploadUrl.getProtocol().toLowerCase().equals("https"))
	                {
	                	installSystemTrustSocketFactory();
	                	HttpsURLConnection https = (HttpsURLConnection) uploadUrl.openConnection();
	                	defaultHostnameVerifier = https.getHostnameVerifier();
	                	https.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
	                	httpConn = https;
	                }
	                else
	                {
	                	httpConn = (HttpURLConnection) uploadUrl.openConnection();
	                } 
	               
	                httpConn.setDoInput(true);
	                httpConn.setDoOutput(true);
	                httpConn.setUseCaches(false);
	                httpConn.setRequestMethod("POST");
	                httpConn.setRequestProperty("Connection", "Keep-Alive");
	                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);
	                
	                DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
	                // The part's filename is taken from the original path, although its bytes come
	                // from the re-encoded temporary file.
	                String fname = srcPath.substring(srcPath.lastIndexOf("/") + 1);
	                
	                // Flag, Savedir and SavePage are each sent as their own part: boundary line,
	                // disposition header, blank line, value, CRLF.
	                dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
	                dos.writeBytes("Content-Disposition: form-data; name=\"Flag\"" + LINE_END);
	                dos.writeBytes(LINE_END);
	                dos.writeBytes(flag);
	                dos.writeBytes(LINE_END);
	                
	                dos.writeBytes(LINE_START + BOUNDRY + LINE_END);	                
	                dos.writeBytes("Content-Disposition: form-data; name=\"Savedir\"" + LINE_END);
	                dos.writeBytes(LINE_END);
	                dos.writeBytes(ScriptInterface.getSaveDiv());
	                dos.writeBytes(LINE_END);
	                
	                
	                dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
	                dos.writeBytes("Content-Disposition: form-data; name=\"SavePage\"" + LINE_END);
	                dos.writeBytes(LINE_END);
	                dos.writeBytes(ScriptInterface.getPageFlag());
	                dos.writeBytes(LINE_END);
	                
	                dos.writeBytes(LINE_START + BOUNDRY + LINE_END);
	                dos.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + fname + "\"" + LINE_END);	                                
	                dos.writeBytes("Content-Type: image/JPEG" + LINE_END); 
	                dos.writeBytes(LINE_END);
	                // Copies in chunks of at most 8096 bytes sized from available(); a 20000-byte
	                // file goes as 8096, 8096 and 3808, then available() is 0, the read asks for 0
	                // bytes, returns 0 and the loop ends.
	                int bytesAvailable = fis.available();
	                int bufferSize = Math.min(bytesAvailable, 8096);
	                byte[] buffer = new byte[bufferSize];
	         
	                int bytesRead = fis.read(buffer, 0, bufferSize);	                
	                while (bytesRead > 0 ) 
	                {
	                    dos.write(buffer, 0, bufferSize);	         
	                    bytesAvailable = fis.available();
	                    bufferSize = Math.min(bytesAvailable, 8096);
	                    bytesRead = fis.read(buffer, 0, bufferSize);
	                    Log.e("web", "wile\t\t");
	                }
	                
	                
	                dos.writeBytes(LINE_END);
	         
	                // The closing delimiter carries the trailing "--" that ends the multipart
	                // body.
	                dos.writeBytes(LINE_START + BOUNDRY + LINE_START + LINE_END);	         
	                fis.close();	         
	                dos.flush();
	                dos.close();
	                // Reached only when every write succeeded, so the temporary file is deleted
	                // only after a fully sent body.
	                tempFile.delete();
				}
				catch(Exception e)
				{	
					// Any failure while preparing or sending ends the whole task: the remaining
					// images are skipped, uploadCounter stays below arrIdsLength, and
					// onPostExecute shows the error dialog.
					Log.e("web", "Exception\t\t::\t\t" + e);
					e.printStackTrace();
					publishProgress(SERVER_STATUS_DEFAULT);
					return null;
				}
				

				try {					
				
					// A non-200 code skips parsing, so the image is not counted.
					if(httpConn.getResponseCode() == 200) {
					try{
						// read response
						DataInputStream is = new DataInputStream(httpConn.getInputStream());
						StringBuffer scriptResult = new StringBuffer("");
						String strLine = "";
						// Lines are joined without separators, which is enough to parse the JSON
						// reply.
						while (((strLine = is.readLine()) != null)) {
							scriptResult.append(strLine);				
						}
						
						JSONObject jObject = new JSONObject(scriptResult.toString());			
						// SUCCESS 1 hands the IMGURL, resolved through Link.getURL, to
						// WebViewImageUploadHelper; 0 publishes CANCELED, which shows the error
						// dialog, and ends the task like the failures above.
						int isSuccess = jObject.getInt("SUCCESS");				
						// set img path
						if(isSuccess == 1) {
							
							imgurl = jObject.getString("IMGURL");
							String imgurlRet = Link.getURL(phoneNumber, imgurl);
							
							WebViewImageUploadHelper.webloadImage(imgurlRet);
							
							uploadCounter++;
							publishProgress(SERVER_STATUS_UPLOADED);
							is.close();						
						} 
						else if(isSuccess == 0) 
						{						
							publishProgress(CANCELED);
							return null;
						}
						
				
						else{
							is.close();	
						}
											
					}
					catch(Exception ex){ex.printStackTrace(); publishProgress(CANCELED); return null;}
				}			
										

					// Puts back the verifier and the default socket factory saved for this image,
					// so later HTTPS connections get the previous defaults.
					if(uploadUrl.getProtocol().toLowerCase().equals("https"))
					{
						((HttpsURLConnection) httpConn).setHostnameVerifier(defaultHostnameVerifier);
						HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
					}

				}catch(Exception e){e.printStackTrace(); publishProgress(SERVER_STATUS_FAILED);}
			}			
			return null;
		}	
		
		protected void onCancelled() {
			publishProgress(CANCELED);
		}

		protected void onProgressUpdate(Integer... updateCode) {
			// Runs on the UI thread, so dialogs and toasts can be touched here.
			switch(updateCode[0]) {			
			case SECURITY_ERROR:
				removeDialog(PROGRESSDIALOG_ID);	
				Toast.makeText(getApplicationContext(), getString(R.string.security_exception_message),
						Toast.LENGTH_LONG).show();			
				break;
			case OTHER_INTERNAL_ERROR:
				removeDialog(PROGRESSDIALOG_ID);	
				Toast.makeText(getApplicationContext(), getString(R.string.internal_exception_message),
						Toast.LENGTH_LONG).show();
				break;
			case CANCELED:			
				removeDialog(PROGRESSDIALOG_ID);
				getErrorMessage();
				break;			
			// No break: after setting uploadFlag it falls through to the default branch and
			// updates progress.
			case SERVER_STATUS_UPLOADED:		
				if(!uploadFlag)
					uploadFlag = true;
			default:				
				progressDialog.setProgress(uploadCounter);
			}
		}
		
		protected void onPostExecute(String result) {
			try
			{
				removeDialog(PROGRESSDIALOG_ID);
				AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);
				
				// Only a full count gives the completion dialog; any shortfall shows the error
				// dialog.
				if(arrIdsLength == uploadCounter) {
					String message = "";
					
					if(uploadCounter > 1)
						message = uploadCounter + getResources().getString(R.string.image_uploaded_count);
					else if(uploadCounter==1)
						message = uploadCounter + getResources().getString(R.string.image_uploaded_count);			
					
					builder.setMessage(message)
						   .setCancelable(false)
						   .setPositiveButton(getResources().getString(R.string.image_upload_finish), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id) {								
								Intent i = new Intent();
								// The caller gets RESULT_OK if at least one SERVER_STATUS_UPLOADED
								// update arrived, and RESULT_CANCELED otherwise.
								if(uploadFlag)
								{
									if(do_script == 1)
									{
										UploadQueue.this.setResult(RESULT_OK, i);
									}
									else
									{
										UploadQueue.this.setResult(RESULT_OK, i);
									}
								}
								else
								{
									UploadQueue.this.setResult(RESULT_CANCELED, i);
								}
								UploadQueue.this.finish();
							}
						   });
					
					AlertDialog alert = builder.create();
					WindowManager.LayoutParams layoutParams = alert.getWindow().getAttributes();
					// These flags show the dialog over the lock screen and turn the screen on, so
					// the result can be seen if the device locked during the upload.
					layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
					alert.getWindow().setAttributes(layoutParams);
					alert.show();
				} else {
					getErrorMessage();
				}
			}catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.exception_message), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			
		}
	}	
	
	/**
	 * Error dialog whose confirm button closes the activity without calling setResult, so the
	 * caller gets the default RESULT_CANCELED; it also vibrates for one second.
	 */
	public void getErrorMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);		
		builder.setMessage(getResources().getString(R.string.image_upload_error))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					UploadQueue.this.finish();
				}
			   });
		AlertDialog alert = builder.create();
		WindowManager.LayoutParams layoutParams = alert.getWindow().getAttributes();
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		alert.getWindow().setAttributes(layoutParams);
		alert.show();
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
	}
	
	/*
	 * SSL 인증서 처리가 가능하도록 만든다.
	 * */
   final static HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = new HostnameVerifier() {
 	// Hands every check to the platform's default hostname verifier, so hostname checking stays
 	// the platform default.
 	public boolean verify(String hostname, SSLSession session) {
 		// 플랫폼 기본 호스트명 검증을 따른다
 		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
 	}
	}; 
   
   
   /**
    * Keeps the current default socket factory, then installs a TLS context built from the system
    * trust store (a null KeyStore) as the process-wide default for later HttpsURLConnections; a
    * failure is only printed and leaves the default as it was.
    */
   private void installSystemTrustSocketFactory() {
		 
		try {
			defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();			
			// Validate server certificates against the platform trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
   
   
   
/**
 * Maps EXIF orientation to clockwise degrees; undefined, normal or flipped values, and unreadable
 * files, all give 0.
 */
public static int readPictureDegree(String path) {
   Log.e("web", "readPictureDegree\tcall\t"+path);

    int degree  = 0;
    try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
           
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                    Log.e("web", "rotate90");
                    degree = 90;
                    break;
            } 
            case ExifInterface.ORIENTATION_ROTATE_180: {
                    Log.e("web", "rotate180\t");
                    degree = 180;
                    break;
            } 
            case ExifInterface.ORIENTATION_ROTATE_270: {
                    Log.e("web", "rotate270");
                    degree = 270;
                    break;
            }
            }
        
    } catch (IOException ex) {
        Log.e("web", "IOException\t\t"+ex);
        ex.printStackTrace();
    }
    Log.e("web", "degree\t\t"+degree);
    return degree;
}

/**
 * Rotates about the centre, and createBitmap sizes the result to the rotated bounds, so 90 degrees
 * turns 2000x1500 into 1500x2000; angle 0 still returns a new copy.
 */
public static Bitmap rotatingImageView(int angle , Bitmap bitmap) {
   Log.e("web", "rotatingImageView\tangle\t::\t"+angle);
    Matrix matrix = new Matrix();
    matrix.postRotate(angle, (float)(bitmap.getWidth()/2), (float)(bitmap.getHeight()/2));
    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    return rotatedBitmap;
}

/**
* 이 액티비티가 종료될 때 호출되는 메소드이다.
* 자원을 해제하도록 스레드 중지, 프로그레스바 해제 등을 처리한다.
* */
 @Override
	protected void onDestroy() {
		removeDialog(PROGRESSDIALOG_ID);
		// The task is cancelled before the activity is torn down so its callbacks do not run on a
		// destroyed activity.
		if(uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
		{ // 스레드가 실행중이면 
			uploadTask.cancel(true); // 스레드를 중지시키고
		}		

		super.onDestroy(); // 생성된 액티비티를 해제시킨다.
	}
 
 
/** 뒤로가기 키를 누르면 업로드 결과를 돌려주고 종료한다. **/
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	// Back returns a result based on uploadFlag, with the launching intent as data, even during an
	// upload; finish() then leads to onDestroy, which cancels the task.
	if(keyCode==KeyEvent.KEYCODE_BACK)	
	{
		if(uploadFlag)
			setResult(RESULT_OK, getIntent());
		else
			setResult(RESULT_CANCELED, getIntent());
		finish();
		return true;
	}
	return super.onKeyDown(keyCode, event);
}
}
