/*
 * Edits a user's custom nickname. The field starts with the user's current display name, a counter
 * shows its length against MAX_NAME_LENGTH, and OK stores the text as customNick through the
 * database helper. The User arrives as the parcelable "user" extra. After saving, the activity
 * finishes with result code 1, which DetailUserActivity checks before reloading the name.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import so1.sp.smartportal13.R;

public class ChangeUserNameActivity extends Activity implements View.OnClickListener {

    /**
     * Used only in the counter text; nothing in this class cuts input at this length.
     */
    final int MAX_NAME_LENGTH = 20;

    EditText changeName;

    TalkDatabaseHelper dbHelper;

    String prevName;

    TalkDatabaseHelper.User user;

    TextView nameCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_uesr_name);
        // Required: user is read just below with no null check.
        user = getIntent().getParcelableExtra("user");
        dbHelper = TalkDatabaseHelper.getInstance(this);
        changeName = (EditText)findViewById(R.id.change_name);
        nameCnt = (TextView)findViewById(R.id.name_cnt);
        findViewById(R.id.str_id).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.clear_btn).setOnClickListener(this);
        String name = user.getName();
        changeName.setHint(user.name);
		changeName.setText(name);
		// The counter starts from the initial name, e.g. a 5-character name shows 5 against 20.
		nameCnt.setText(String.format(getString(R.string.limit_formatted_cnt), name.length()
				, MAX_NAME_LENGTH));
		// The clear button starts visible. OK keeps its layout state until the first text change.
		findViewById(R.id.clear_btn).setVisibility(View.VISIBLE);
        changeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameCnt.setText(String.format(getString(R.string.limit_formatted_cnt), s.length()
                        , MAX_NAME_LENGTH));
                // OK is enabled only for a non-empty name that differs from the stored customNick.
                if( s.length()>0 && !s.toString().equals(user.customNick) ) {
                    findViewById(R.id.btn_ok).setEnabled(true);
                    findViewById(R.id.clear_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.btn_ok).setEnabled(false);
                    findViewById(R.id.clear_btn).setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
        case R.id.str_id:
            finish();
            break;
        case R.id.clear_btn:
        	// Setting empty text fires onTextChanged, which disables OK and hides this button.
        	changeName.setText("");
        	break;
        case R.id.btn_ok:
            user.customNick = changeName.getText().toString();
            // The whole user record is written back under its own id.
            dbHelper.updateUser(user, user.id);
            // Result 1 tells the caller that the database now holds a new name.
            setResult(1);
            finish();
            break;
        }
    }
}
