package so1.sp.smartportal13.talk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A picture that zooms by pinch and double tap inside a ViewPager and lets the pager swipe while
 * it is not zoomed; PhotoView does the work. A single tap still performs a click.
 */
public class TouchImageView extends PhotoView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called by each PhotoView constructor. */
    @Override
    protected void init() {
        super.init();
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                performClick();
            }
        });
    }
}
