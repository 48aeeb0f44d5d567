package so1.sp.smartportal13.talk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView that zooms and pans with a matrix; the imagezoom library does the work. It consumes
 * no touches: its owner turns gestures into zoomTo, zoomToPoint and postTranslate calls.
 */
public class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouchBase {

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zooms to the given scale around the view's centre; 1 fits the picture to the view.
     */
    @Override
    public void zoomTo(float scale) {
        super.zoomTo(scale);
    }

    /**
     * Zooms to the given scale around the view point (x, y).
     */
    public void zoomToPoint(float scale, float x, float y) {
        super.zoomTo(scale, x, y);
    }
}
