/*
 * Shows a progress dialog with no title, laid out from sp_progress_dialog, whose loading label can
 * be updated with a percentage.
 */
package so1.sp.smartportal13;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class SpProgressDialog extends Dialog {
    TextView tvLoading;

    public SpProgressDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.sp_progress_dialog);

        tvLoading = (TextView)findViewById(R.id.tvLoading);
    }

    /**
     * Shows the value followed by "%"; for example, 42 shows "42%", and the value is not limited
     * to 0 to 100.
     */
    public void SetProgressText(int percent)
    {
        tvLoading.setText(""+percent+"%");
    }
}
