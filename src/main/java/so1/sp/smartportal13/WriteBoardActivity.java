/*
 * Lets the user write a board post and send it, with optional photos and a recorded video, to a
 * save URL given by the caller. onCreate reads the "info" JSON extra into a reusable request. The
 * camera, album and video-capture screens report back through onActivityResult, which fills
 * tmpCaptureFile, files and videoFile. Save rebuilds the request's tail on a worker thread, copies
 * the images into a private folder and submits on the UI thread. onSubmit then either returns
 * r_url to the caller and closes, or re-enables Save for a retry.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkAlbumActivity;

public class WriteBoardActivity extends BaseActivity implements View.OnClickListener {
static final String TAG = "WriteBoardActivity";
Context context;
EditText content;
Button btnCancel, btnSave;
TextView write_alert;
LinearLayout write_board_pop_lay;
ImageButton btn_photo,write_board_close_btn,btn_video,
btn_twitter,btn_wechat,btn_ytube,btn_band,btn_facebook,btn_katalk,videoCaptureButton;
/**
 * Built once in onCreate; its first infoFieldCnt names and values come from "info" and are kept
 * across saves.
 */
Client.ReqWriteBoard req;
/**
 * Boundary between the fixed "info" fields and the per-save fields; each save truncates both lists
 * back to this size.
 */
int infoFieldCnt;
final int REQ_CAMERA = 103;

/**
 * Target file of the camera shot, set when the camera is launched and cleared if the capture is
 * cancelled; it is uploaded alongside any album files.
 */
File tmpCaptureFile;
final int REQ_SEL_IMGS = 104;
File videoFile;
/**
 * Images picked in the album screen; replaced, not merged, on each new pick.
 */
ArrayList<File> files;
TextView selectFile;
/**
 * Folder under getFilesDir() that holds upload copies of the images; deleted in onDestroy.
 */
final String TMP_IMG_PATH="tmp_images";

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_write_board);
	context = this;
	
	btnCancel = (Button)findViewById(R.id.btn_cancel);
	btnCancel.setOnClickListener(this);
	btnSave = (Button)findViewById(R.id.btn_save);
	btnSave.setOnClickListener(this);
	write_alert = (TextView)findViewById(R.id.write_alert);
	write_alert.setSelected(true);

	btn_photo = (ImageButton)findViewById(R.id.btn_photo);
	btn_photo.setOnClickListener(this);
	
	write_board_pop_lay = (LinearLayout)findViewById(R.id.write_board_pop_lay);
	write_board_close_btn = (ImageButton)findViewById(R.id.write_board_close_btn);
	write_board_close_btn.setOnClickListener(this);
	btn_video = (ImageButton)findViewById(R.id.btn_video);
	btn_video.setOnClickListener(this);
	videoCaptureButton = (ImageButton)findViewById(R.id.btn_video_capture);
	videoCaptureButton.setOnClickListener(this);	
	btn_katalk = (ImageButton)findViewById(R.id.btn_katalk);
	btn_katalk.setOnClickListener(this);
	btn_band = (ImageButton)findViewById(R.id.btn_band);
	btn_band.setOnClickListener(this);
	btn_facebook = (ImageButton)findViewById(R.id.btn_facebook);
	btn_facebook.setOnClickListener(this);
	btn_twitter = (ImageButton)findViewById(R.id.btn_twitter);
	btn_twitter.setOnClickListener(this);
	btn_wechat = (ImageButton)findViewById(R.id.btn_wechat);
	btn_wechat.setOnClickListener(this);
	btn_ytube = (ImageButton)findViewById(R.id.btn_ytube);
	btn_ytube.setOnClickListener(this);	
	
	selectFile=(TextView)findViewById(R.id.select_file);
	
	content = (EditText)findViewById(R.id.content);
	content.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Save is enabled only while the content is non-empty; prefilling the text at
			// setSelection time also fires this.
			btnSave.setEnabled(s.length()>0);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	});

	try {
		// Any JSONException, such as a missing "setting", "value" or "save_url", makes the catch
		// below close the screen.
		String data = getIntent().getStringExtra("info");
		JSONObject info = new JSONObject(data);
		JSONObject setting = info.getJSONObject("setting");
		if( setting.has("title") ){
			((TextView)findViewById(R.id.title)).setText(setting.getString("title"));
		}
		if( setting.has("alert") ){
			((TextView)findViewById(R.id.write_alert3)).setText(setting.getString("alert"));
		}
		JSONObject value = info.getJSONObject("value");
		if( value.has("wr_content") ){
			String wrContent = value.getString("wr_content");
			if( !wrContent.isEmpty() ) {
				content.setText(wrContent);
				content.setSelection(wrContent.length());
			}
		}
		req = new Client.ReqWriteBoard();
		req.actionUrl = setting.getString("save_url");
		
		// Copies every value field except wr_content, which is sent from the edit box at save
		// time, and skips values whose text is "null", such as JSONObject.NULL.
		for (Iterator it = value.keys(); it.hasNext();){
			String key = (String)it.next();
			if( key.equals("wr_content") ) continue;
			Object val = value.get(key);
			if( val.toString().equals("null") ) continue;
			req.names.add(key);
			req.values.add(val);
		}
		// map the board mode to the server's notice flag
		if( value.has("mode") ) {
			String mode = value.getString("mode");
				String val = null;
				if( "notice".equals(mode) ) val = "1";
				else if( "memo".equals(mode) ) val = "2";
				else if( "inform".equals(mode) ) val = "3";
				// Modes other than the three above add no "notice" field; the "mode" key itself
				// was already copied by the loop.
				if( val!=null ) {
					req.names.add("notice");
					req.values.add(val);
				}
		}
		infoFieldCnt = req.names.size();
		
	} catch (JSONException e) {
		e.printStackTrace();
		finish();
	}
	
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	Log.d(TAG, "onActivityResult() "+requestCode+" "+resultCode);
	
    Uri imageUri = null;
		View photoInfo = findViewById(R.id.photo_info);
	    switch(requestCode) {
	    // The video path is shown in the video_url field; a null path leaves videoFile null, so
	    // save sends no video.
	    case REQUEST_VIDEO_CAPTURE: // Video Capture
	    	if( resultCode==RESULT_OK ) {
		    	imageUri = data.getData();
		    	if( imageUri != null ) {
		    		String path = Utils.getPathFromUri(this, imageUri);
		    		((EditText)findViewById(R.id.video_url)).setText(path);
		    		videoFile = path == null ? null : new File(path);
		    	}
	    	}
	        break;
	    case REQ_CAMERA: // Camera
	    	if( resultCode == RESULT_OK ){
		    	// With album files already chosen, the count includes the shot: 2 album files plus
		    	// a capture shows a count of 3.
		    	if( files!=null ) {
		    		final int fileCnt=files.size()+1;
		    		selectFile.setText(String.format(getString(R.string.select_files), 
		    				String.format(getString(R.string.select_files_cnt), fileCnt)));
		            photoInfo.setVisibility(View.VISIBLE);
		    	} else if( tmpCaptureFile!=null ) {
		    		selectFile.setText(String.format(getString(R.string.select_files), 
		    				tmpCaptureFile.getName()));
		            photoInfo.setVisibility(View.VISIBLE);
		    	}
	    	} else {
	    		// Clearing the file keeps a cancelled shot out of the upload.
	    		tmpCaptureFile=null;
	    	}
	        break;
	    case REQ_SEL_IMGS: // Album
	    	// TalkAlbumActivity reports a selection with RESULT_FIRST_USER, not RESULT_OK.
	    	if( resultCode == RESULT_FIRST_USER ){
		    	if( files !=null && files.size()>0 ) {
		    		files.clear();
		    	}
	    		files = (ArrayList<File>)data.getSerializableExtra("files");
	    		int fileCnt=files.size();
	    		// One album file and no shot shows that file's name; one file plus a shot gives
	    		// fileCnt 2, so the count is shown.
	    		if( tmpCaptureFile!=null ) fileCnt++;
	    		selectFile.setText(String.format(getString(R.string.select_files), 
	    				fileCnt>1?String.format(getString(R.string.select_files_cnt), fileCnt):
	    					files.get(0).getName()));
	            photoInfo.setVisibility(View.VISIBLE);
	    	}
	        break;
	    }
}

@Override
protected void onDestroy() {
	// Removes the upload copies made by save.
	Utils.deleteRecursive(new File(getFilesDir().getAbsolutePath()+File.separator+TMP_IMG_PATH));
	super.onDestroy();
}

@Override
public void onSubmit(Client.Req req, Client.Res res) {
	super.onSubmit(req, res);
	// On success the caller receives r_url with RESULT_OK and the screen closes.
	if (res.err == Client.ERR_SUCCESS) {
		if (res instanceof Client.ResWriteBoard) {
			Client.ResWriteBoard r=(Client.ResWriteBoard)res;			
			Toast.makeText(this, r.msg, Toast.LENGTH_LONG).show();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("r_url", r.r_url);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	} else {
		// Re-enables the button disabled when saving, so the user can retry.
		btnSave.setEnabled(true);
		if (res instanceof Client.ResWriteBoard) {
			Client.ResWriteBoard r=(Client.ResWriteBoard)res;
			// A fixed fallback message is shown when the server sends none.
			if( r.msg==null || r.msg.isEmpty() ) r.msg = "알 수 없는 오류입니다. 다시 시도하십시오.";
			Toast.makeText(this, r.msg, Toast.LENGTH_LONG).show();
			// The screen stays open, but a later finish still hands r_url to the caller.
			if( r.r_url!=null ) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("r_url", r.r_url);
				setResult(RESULT_OK, resultIntent);
			}
		}
	}
}

/**
 * Resolves a picked image URI to a file path through MediaStore's DATA column; an unmatched query
 * leaves the path empty.
 */
private File uriToFile(Uri uri) {
    String path = "";        
    // A document URI carries an id of the form "type:id"; the part after the colon is looked up as
    // the image's _ID.
    if (uri.getPath().contains(":")) {
        String wholeID = DocumentsContract.getDocumentId(uri);
        String id = wholeID.split(":")[1];
        String[] column = { MediaStore.Images.Media.DATA };     
        String sel = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = this.context.getContentResolver().
                                  query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                  column, sel, new String[]{ id }, null);         
        int columnIndex = cursor.getColumnIndex(column[0]);    
        if (cursor.moveToFirst()) {
            path = cursor.getString(columnIndex);              
        }
        cursor.close();             
    } else {
        String[] projection = { MediaStore.Images.Media.DATA };
        if (uri.getScheme().equalsIgnoreCase("content")) {
              Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
              if (cursor.moveToFirst()) {
                  int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                  path = cursor.getString(index);
              }
        } else {
            // Non-content URIs, such as file URIs, use their path directly.
            path = uri.getPath();
        }
    }
    return new File(path);
}

@Override
public void onClick(View v) {

	// Read on each click because the save thread checks its visibility to decide whether to send
	// the video.
	final View videoInfo = findViewById(R.id.video_info);
	
	switch(v.getId()) {
	case R.id.btn_cancel:
		this.finish();
		break;
	
	case R.id.btn_photo:
        // Passed to Utils.select in camera, album order next to the select_picture strings.
        final Runnable funcCamera = ()-> {
			tmpCaptureFile = Utils.takePicture(WriteBoardActivity.this, REQ_CAMERA);
		};
		final Runnable funcAlbum = ()-> {
			startActivityForResult(new Intent(WriteBoardActivity.this,TalkAlbumActivity.class), REQ_SEL_IMGS);
		};
		Utils.select(this, R.string.write_board_photo, getResources().getStringArray(R.array.select_picture), 
				new Runnable[]{funcCamera,funcAlbum});
		break;
	
	case R.id.btn_save:
		// Disabled to block repeated submits until onSubmit reports a failure.
		btnSave.setEnabled(false);
		
		showProgress();
		new Thread(new Runnable(){public void run(){
			
			// Each save starts again from the fields of "info", so a retry sends the content, the
			// video and the images once.
			req.names.subList(infoFieldCnt, req.names.size()).clear();
			req.values.subList(infoFieldCnt, req.values.size()).clear();
			req.names.add("wr_content");
			req.values.add(content.getText().toString());
			
			// The video is sent only while its info row is visible and a captured file is known,
			// as a bf_file[] part plus its name under "video".
			if (videoInfo.getVisibility()==View.VISIBLE && videoFile!=null) {
				req.names.add("bf_file[]");
				req.values.add(videoFile);
				req.names.add("video");
				req.values.add(videoFile.getName());
			}

			if( tmpCaptureFile!=null || (files!=null && files.size()>0) ) {
				// The folder must exist before the copies below are written into it.
				Utils.createFolderInFiles(WriteBoardActivity.this, TMP_IMG_PATH);
			}
				
			if( tmpCaptureFile!=null ) {
				// Each image is copied into TMP_IMG_PATH under its own name, and the copy, not the
				// source, is added as a bf_file[] part once copying completes.
				final File f = new File(getFilesDir().getAbsolutePath()
						+File.separator+TMP_IMG_PATH+File.separator+tmpCaptureFile.getName());
				Utils.copyBitmapFileWithCompleteAction(tmpCaptureFile, f, new Runnable(){public void run() {
					req.names.add("bf_file[]");
					req.values.add(f);
				}});
			}

			if( files!=null ) {
				for( File file : files ) {
					final File f = new File(getFilesDir().getAbsolutePath()
							+File.separator+TMP_IMG_PATH+File.separator+file.getName());
					Utils.copyBitmapFileWithCompleteAction(file, f, new Runnable(){public void run() {
						req.names.add("bf_file[]");
						req.values.add(f);
					}});
				}
			}

			// The images are copied on the worker thread; the request is started on the UI thread.
			runOnUiThread(new Runnable(){public void run(){
				startSubmit(req);
			}});
		}}).start();
		hideProgress();
		break;
		
	case R.id.btn_video:
		// Shows the share and video popup; write_board_close_btn hides it again.
		write_board_pop_lay.setVisibility(View.VISIBLE);
		break;
		
	case R.id.btn_video_capture:
		// The info row is shown before launching, so it stays visible even when no capture app
		// resolves.
		videoInfo.setVisibility(View.VISIBLE);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
        	// Caps the recorded size at the post limit from Constant.
        	takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, Constant.POST_MAX_SIZE_IN_BYTES);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
		break;
		
	case R.id.write_board_close_btn:
		write_board_pop_lay.setVisibility(View.GONE);
		break;
		
	case R.id.btn_katalk:
		try{
			// startActivity throws when no app handles this scheme; the catch shows an alert
			// instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaotalk://launch"));
			startActivity(intent);
		}
		catch(Exception e){
			Utils.alert(this, R.string.write_board_pop_top_text, R.string.no_kakaotalk);			
		}
		break;
		
	case R.id.btn_band:
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://band.us")));
		break;
		
	case R.id.btn_facebook:
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com")));
		break;
		
	case R.id.btn_twitter:
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com")));
		break;
		
	case R.id.btn_wechat:
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wechat.com")));
		break;
		
	case R.id.btn_ytube:
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com")));
		break;
	}
}
/**
 * Differs from REQ_CAMERA and REQ_SEL_IMGS so onActivityResult can tell the three results apart.
 */
static final int REQUEST_VIDEO_CAPTURE = 1;


}
