/*
 * Shows a list screen filled with ten placeholder rows, each using the same drawable and numbered
 * name and contents strings, through an EmoListAdapter bound in onCreate.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import so1.sp.smartportal13.R;

public class EmoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_emo);

	    mListView = (ListView) findViewById(R.id.listView);
	    // mListView must be set first, since dataSetting attaches the adapter to it.
	    dataSetting();

	}

	private ListView mListView;


	private void dataSetting() {
	        EmoListAdapter adapter = new EmoListAdapter();
	        for (int i = 0; i < 10; i++) {
	            adapter.addItem(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mecon_ic), "name_" + i,
	                    "contents_" + i);
	        }
	        mListView.setAdapter(adapter);
	}
}
