/*
 * A screen for writing a post to the board the widget was showing, opened by the widget's write
 * button with the board index and title. Save submits the text as a write request. On success it
 * broadcasts ACTION_REFRESH so the widget refetches, and the screen closes either way.
 */
package so1.sp.smartportal13;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SpWidgetWriteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Board index from the widget; 0 is the SOS board, shown with the red icon and title.
     */
    int postsIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_write);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        Intent i = getIntent();
        postsIdx = i.getIntExtra("curIdx", -1);
        String talkName = i.getStringExtra("talkName");
        // A missing index or empty title shows a toast and closes the screen; finish does not
        // return, so the rest of onCreate still runs.
        if (postsIdx == -1 || talkName.isEmpty()) {
            Toast.makeText(this, getString(R.string.wrong_write_info), Toast.LENGTH_LONG).show();
            finish();
        }

        ImageView iv = findViewById(R.id.widget_icon);
        if (postsIdx == 0)  iv.setImageResource(R.drawable.widget_icon_sos);
        else iv.setImageResource(R.drawable.widget_icon_talk);
        TextView tv = findViewById(R.id.title);
        tv.setText(talkName);
        if (postsIdx == 0)  tv.setTextColor(Color.rgb(0xCC, 0, 0));
        else tv.setTextColor(Color.rgb(0, 0x66, 0x99));
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);
        if (res.err != Client.ERR_SUCCESS) {
            Log.e("SmartPortal", "widget write error:" + res.err);
        } else {
            Intent intent = new Intent("so1.sp.smartportal13.ACTION_REFRESH");
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            finish();
        } else if (id == R.id.btn_save) {
            // The request names the board by the same index the widget uses.
            Client.ReqWritePost req = new Client.ReqWritePost();
            EditText et = findViewById(R.id.text);
            req.postsIdx = postsIdx;
            req.post = et.getText().toString();
            startSubmit(req);
        }
    }
}
