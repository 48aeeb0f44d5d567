/*
 * Shows an event popup over the lock screen, built from icon, title, message and title-colour
 * extras, and calls Utils.vibration when it opens. Joining, by the button or the image, asks for
 * the keyguard to be dismissed and opens WebPageActivity with the intent's "url" extra. The two
 * search buttons open Wi-Fi settings, and cancel sets result 0. The settings button opens a
 * single-choice dialog that stores a display preference. Every action except the settings one
 * finishes the activity.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupOnLockedActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the selected index while the choice dialog is open; it is written to preferences only
     * when OK is pressed.
     */
    int setChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An int extra of -1, or a null or empty string, counts as absent.
        int iconId = getIntent().getIntExtra("iconId", -1);
        String title = getIntent().getStringExtra("title");
        String msg = getIntent().getStringExtra("msg");
        int titleColorId = getIntent().getIntExtra("titleColorId",-1);

        // With nothing to show the activity finishes at once.
        if (iconId == -1 && TextUtils.isEmpty(title) && TextUtils.isEmpty(msg) && titleColorId == -1) {
            finish();
            return;
        }

        Utils.vibration(this,0,400);
        setContentView(R.layout.activity_popup_on_locked);
        // Lets the window appear above the keyguard and turns the screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        ImageView iconView = (ImageView) findViewById(R.id.icon);

        if (iconId != -1) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconId);
        }

        // A present title is shown, tinted when titleColorId is given; with no title, the
        // img_title view is shown instead.
        if (TextUtils.isEmpty(title) == false) {
            findViewById(R.id.layout_title).setVisibility(View.VISIBLE);
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            // titleColorId is a colour resource id, resolved through getResources().
            if (titleColorId != -1)
                titleView.setTextColor(getResources().getColor(titleColorId));
        }

        else
            findViewById(R.id.img_title).setVisibility(View.VISIBLE);

        TextView msgView = (TextView) findViewById(R.id.msg);
        msgView.setText(msg);

        TextView okBtn = (TextView) findViewById(R.id.btn_ok);
        TextView cancelBtn = (TextView) findViewById(R.id.btn_cancel);
        TextView spBtn = (TextView) findViewById(R.id.btn_2);
        okBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        spBtn.setOnClickListener(this);

        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.img).setOnClickListener(this);
        findViewById(R.id.btn_set).setOnClickListener(this);

        okBtn.setText(R.string.join_event);
        cancelBtn.setText(R.string.cancel);
        spBtn.setText(R.string.find_event);



    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
            case R.id.img:
                // Result 1 here and 0 on cancel let a caller that launched this popup for a result
                // tell the outcomes apart.
                setResult(1);
                // Asks the system to dismiss the keyguard so the web page started next can be
                // seen.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                Intent intent = new Intent(PopupOnLockedActivity.this, WebPageActivity.class);
                intent.putExtra("url", getIntent().getStringExtra("url"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;

            case R.id.btn_2:
            case R.id.btn_search:
                // NEW_TASK and CLEAR_TOP are added when starting the system Wi-Fi settings screen
                // from this popup.
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_cancel:
                setResult(0);
                finish();
                break;

            case R.id.btn_set:
                // Loads the stored choice and preselects it. Tapping an item only updates
                // setChoice, and OK saves it, so Cancel leaves the stored value unchanged.
                setChoice = AbSetting.getInt(this, "event_wifi_show_set");
                String[] list = getResources().getStringArray(R.array.event_wifi_menu);
                //checkedItem는 선택된 아이템의 위치, 선택된 아이템이 없으면 -1
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.event_wifi_menu_title);
                ad.setSingleChoiceItems(list, setChoice
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setChoice = which;
                            }
                        })
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AbSetting.putInt(PopupOnLockedActivity.this, "event_wifi_show_set", setChoice);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null);
                ad.show();
                break;
        }
    }
}
