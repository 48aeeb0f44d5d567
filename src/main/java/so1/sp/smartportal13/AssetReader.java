/*
 * Loads a text file from the app's assets and decodes it as EUC-KR. getStringFromAsset opens the
 * asset and hands the stream to convertStreamToString, which reads it one byte at a time into
 * memory. Failures are logged, and the caller gets an empty or partial result.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class AssetReader {
	
	private static final String TAG = "AssetReader";
	
	public static String getStringFromAsset(Activity activity, String assetFileName){
		AssetManager mgr = activity.getAssets(); 
		InputStream is = null;
		// Stays "" if opening or reading fails, so a missing asset looks the same as an empty one.
		String str = "";
		
        try {
            is = mgr.open(assetFileName);
            str = convertStreamToString(is);
        } catch (Exception e) {
        	Log.d(TAG, e.getMessage());
        }
        finally{
        	try {
        		if (is != null) {
        			is.close();
        		}
        	} catch (IOException e) {
        		Log.d(TAG, e.getMessage());
			}
        }
		
		return str;
	}
		
	public static String convertStreamToString(InputStream is)throws UnsupportedEncodingException 
	{ 
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    int i = 0;
	    
	    try{
		    i = is.read(); 
		    while (i != -1) { 
		    	baos.write(i); 
		    	i = is.read(); 
		    }
	    } 
	    catch(IOException e){
	    	Log.d(TAG, e.getMessage());
	    }
	    finally{
	    	try{
	    		is.close();
	    	}
	    	catch(IOException e){
	    		Log.d(TAG, e.getMessage());
	    	}
	    }
	    
	    // Decoding happens only after the whole stream is buffered, so multi-byte EUC-KR
	    // characters are never split.
	    return baos.toString("EUC-KR"); 
	}
}
