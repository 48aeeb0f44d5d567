/*
 * Shows the settings preferences under a custom title bar and lets the user turn push
 * notifications on or off. A tap on the notify preference sends a Client.ReqSetPush carrying the
 * opposite of pushState. The new state is adopted only when onSubmit later sees that request with
 * err 0. setNotifySummary then updates the summary, stores the state under "push" and mirrors it
 * in Constant.doPushNotify.
 */
package so1.sp.smartportal13.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.BasePreferenceActivity;

public class SettingActivity extends BasePreferenceActivity implements View.OnClickListener, Preference.OnPreferenceClickListener {
    final String SET_NOTIFY = "settingNotify";
    Preference prefNotify;
    int pushState = 0; //0 : off, 1 : on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature has to be requested before any content is set, so this comes
        // before super.onCreate and setContentView; setFeatureInt then supplies the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.top_title);

        addPreferencesFromResource(R.xml.sotong_setting);
        setContentView(R.layout.activity_preference);

        final TextView sotong = (TextView) findViewById(R.id.str_id);
        sotong.setText(R.string.setting_title);
        sotong.setOnClickListener(this);

        pushState = AbSetting.getInt(this, "push");

        prefNotify = findPreference(SET_NOTIFY);
        prefNotify.setOnPreferenceClickListener(this);

        setNotifySummary();
    }

    /**
     * Keeps the summary, the stored "push" setting and the global flag in step with pushState; any
     * value other than 1 counts as off.
     */
    void setNotifySummary () {
        prefNotify.setSummary(pushState == 1 ? "ON" : "OFF");
        AbSetting.putInt(this, "push", pushState);
        Constant.doPushNotify = pushState == 1;
    }

    @Override
    public void onSubmit (Client.Req req, Client.Res res) {
        super.onSubmit(req, res);
        // A failed request leaves pushState unchanged, so the summary keeps showing the old state.
        if (res.err != 0)
            return;

        if ( req instanceof Client.ReqSetPush) {
            Client.ReqSetPush r = (Client.ReqSetPush) req;

            pushState = r.state;
            setNotifySummary();
        }
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.str_id :
                finish();
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(SET_NOTIFY)) {
            Client.ReqSetPush r = new Client.ReqSetPush();
            r.mbId = AbSetting.getUserId(this);
            r.state = pushState == 1 ? 0 : 1;
            startSubmit(r);
        }
        else
            return false;

        return true;
    }
}
