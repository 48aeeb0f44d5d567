/*
 * Plays an animated GIF inside an ImageView. setInputStream decodes the whole stream with
 * GifDecoder and starts a new thread that walks the frames. For each frame, the thread sleeps for
 * that frame's delay and posts updateDisplayedImage to the handler created with the view; that
 * runnable shows the shared frame field. playCnt limits the number of passes, and stop clears the
 * flag the thread checks and empties the decoded frames.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

class GifView extends ImageView {


	private GifDecoder gifDecoder;
	//현재 재생중인지 확인 여부
	private boolean isPlayingGif = false;
	private Bitmap frame = null;
    final Handler handler = new Handler();

    	/**
    	 * -1 plays forever. A positive count is decremented once per pass, and the thread exits
    	 * when it reaches zero; for example, 2 gives two passes.
    	 */
    	int playCnt = -1;

    public GifView(Context context) {
		super(context);
			init();
	}
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    private void init() {
		setScaleType(ScaleType.FIT_CENTER);
		}

	//재생여부 확인
	public boolean isPlaying() {

		// Reports whether decoded frames exist, not whether the playback thread is running.
		if(gifDecoder != null && gifDecoder.frames != null && gifDecoder.frames.size() > 0)
			return true;
		else
			return false;
	}


	public void setInputStream(InputStream stream) {
	    gifDecoder = new GifDecoder();
    gifDecoder.read(stream);
    playGif();
}

public void setPlayCount(int playCnt) {
	if (playCnt == 0) {
		// Zero is refused because the thread would stop before showing any frame.
		throw new RuntimeException("no zero");
	}
	this.playCnt = playCnt;
}

public void stop() {
    isPlayingGif = false;
    if (gifDecoder != null && gifDecoder.frames != null && gifDecoder.frames.size() > 0) {
    	gifDecoder.frames.clear();
    }

}

    private void playGif() {
        isPlayingGif = true;
        Thread t = new Thread(new Runnable() {
        	@Override
    final public void run() {
    int frameCount = gifDecoder.getFrameCount();
    while (isPlayingGif) {
    	if (playCnt != -1) {
    		if (playCnt == 0) {
    			isPlayingGif = false;
    			return;
    		} else {
    			//1회 재생한다.
    			playCnt--;
    		}
    	}


    for (int i = 0; i < frameCount; i++) {
    	if (!isPlayingGif) {
    		break;
    	}
                				frame = gifDecoder.getFrame(i);
                				handler.post(updateDisplayedImage);
                				int delay = gifDecoder.getDelay(i);
                				if (delay >= 1) {
    										try {
    											Thread.sleep(delay);
    										} catch (InterruptedException e) {}
    	}

}

    }

}
});
        t.start();
    }


final Runnable updateDisplayedImage = new Runnable() {

	@Override
    final public void run() {
		if (frame != null && !frame.isRecycled())
			setImageBitmap(frame);
    }

};

}
