/*
 * Profile screen for one talk user, passed as the "user" extra, showing photo, name and URL with
 * actions. Intent extras pick the mode. addUser shows only an add button that inserts the user
 * into the database. availChangeName makes the name editable through ChangeUserNameActivity.
 * hideChat removes the chat button. After a saved name change the user is reloaded by id. The
 * favorite button changes the flag in memory and in the database together.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.ImageLoaderTask;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class DetailUserActivity extends BaseActivity implements View.OnClickListener {

    TalkDatabaseHelper.User user;

    TalkDatabaseHelper dbHelper;

    String userId;

    TextView btnChat;
    ImageView btnFavorite;
    TextView nameView;
    TextView url;
    TextView btnAddUser;
    int userType;

    /**
     * Request code for ChangeUserNameActivity, matched in onActivityResult.
     */
    static final int REQ_CHANGE_NAME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_detail_user);

        Intent it = getIntent();
        user = it.getParcelableExtra("user");
        boolean addUser = it.getBooleanExtra("addUser", false);
        userType = it.getIntExtra("userType", 0);

        btnAddUser = (TextView)findViewById(R.id.btn_add_user);
        nameView = (TextView)findViewById(R.id.name);
        btnFavorite = (ImageView)findViewById(R.id.btn_favorite);
        btnChat = (TextView)findViewById(R.id.btn_chat);
        if (it.getBooleanExtra("availChangeName", false)) {
            nameView.setOnClickListener(this);
            findViewById(R.id.img_write).setVisibility(View.VISIBLE);
            findViewById(R.id.img_write).setOnClickListener(this);
        }
        btnFavorite.setOnClickListener(this);
        btnChat.setOnClickListener(this);

        // In add mode, favorite and chat stay hidden until the insert succeeds.
        if( addUser ) {
            btnAddUser.setVisibility(View.VISIBLE);
            btnFavorite.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnAddUser.setOnClickListener(this);
        } else {
            if( hidesChat() )
                btnChat.setVisibility(View.GONE);
            // Only a favorite value of 1 shows as selected.
            btnFavorite.setSelected(user.favorite==1);
        }
        dbHelper = TalkDatabaseHelper.getInstance(this);
        // The current user's id, used as one side when starting a one-to-one talk.
        userId = AbSetting.getUserId(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        final String photo = Utils.getPathName(this, user.userid);
        ImageView imgPhoto = (ImageView)findViewById(R.id.profile_photo);
        // The photo is loaded and made clickable only when the file exists.
        if( Utils.existFile(photo) ) {
            findViewById(R.id.profile_photo).setOnClickListener(this);

            ImageLoaderTask task = new ImageLoaderTask(photo, imgPhoto);
            task.execute(new String[]{""});
        }
        nameView.setText(user.getName());

        url = (TextView)findViewById(R.id.url);
        url.setText(user.getURL());
    }

    private boolean hidesChat() {
        // Chat is hidden on request, for a user of type USER_TYPE_NONE, or when installed is 0.
        return getIntent().getBooleanExtra("hideChat", false) || user.type==TalkDatabaseHelper.USER_TYPE_NONE || user.installed==0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case REQ_CHANGE_NAME:
            // 1 is the code ChangeUserNameActivity sets after saving. Leaving it any other way
            // keeps the shown name.
            if (resultCode == 1) {
                // Reloads from the database by id, because the edit screen saved its own copy of
                // the user.
                user = dbHelper.getUserById(user.id);
                nameView.setText(user.getName());
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent it;
        switch( v.getId() ) {
        case R.id.btn_close:
            finish();
            break;
        case R.id.url:
            it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse(url.getText().toString()));
            startActivity(it);
            break;
        case R.id.profile_photo:
            it = new Intent( this, PhotoFrameActivity.class );
            it.putExtra("photoPath", Utils.getPathName(this, user.userid));
            startActivity(it);
            break;
        case R.id.name:
        case R.id.img_write:
            it = new Intent(this, ChangeUserNameActivity.class);
            it.putExtra("user", user);
            startActivityForResult(it, REQ_CHANGE_NAME);
            break;
        case R.id.btn_favorite:
            // Toggles between 1 and 0, and any value other than 1 becomes 1.
            user.favorite = user.favorite==1?0:1;
            boolean fav = user.favorite==1;
            btnFavorite.setSelected(fav);
            dbHelper.setFavoriteById(user.id, fav);
            Toast.makeText(this, fav?R.string.reg_favorite_user:R.string.unreg_favorite_user, Toast.LENGTH_SHORT).show();
            break;
        case R.id.btn_chat:
            TalkActivity.startOneTalk(this, dbHelper, userId, user.userid);
            break;
        case R.id.btn_add_user:
            long rowId = dbHelper.insertUser(user);
            // A row id above zero marks a successful insert. The id is kept so later favorite
            // changes and reloads target the new row.
            if( rowId>0 ) {
                user.id = rowId;
                user.favorite = 0;
                btnAddUser.setVisibility(View.GONE);
                btnFavorite.setVisibility(View.VISIBLE);
                // Chat appears only if hidesChat allows it, using the same rule as onCreate.
                btnChat.setVisibility(hidesChat() ? View.GONE : View.VISIBLE);
            }
            break;
        }
    }
}
