/*
 * Extends ImageViewTouchBase and passes its constructors through, adding a helper that shifts the
 * image and then recenters it.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewTouch extends ImageViewTouchBase {

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableTrackballScroll(boolean enableTrackballScroll) {
    }
    public void postTranslateCenter(float dx, float dy) {
        super.postTranslate(dx, dy);
        // Recentering follows the shift, with both flags set to true.
        center(true, true);
    }
}
