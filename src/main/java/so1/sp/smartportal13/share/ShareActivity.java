package so1.sp.smartportal13.share;

import android.os.Bundle;

import so1.sp.smartportal13.BaseActionBarActivity;
import so1.sp.smartportal13.R;

/**
 * 공유할 대화방을 선택하도록 함. 사용자 또는 그룹방을 보여주고, 하나를 선택하면 선택한 대화방 화면으로 이동한다.
 */
public class ShareActivity extends BaseActionBarActivity {

    /**
     * Tab order follows the addTab calls in onCreate: the user tab is added first, the thread tab
     * second.
     */
    static final int USER_TAB_IDX = 0;
    static final int CHAT_TAB_IDX = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        addTab(ShareSelectUserFragment.class, R.string.ab_tab_user_title, R.drawable.tab_btn_user, true);
        addTab(ShareSelectThreadFragment.class, R.string.ab_tab_thread_title, R.drawable.tab_btn_threads, false);
    }
}
