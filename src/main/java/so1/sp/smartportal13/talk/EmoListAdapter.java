/*
 * Backs a ListView with an in-memory list of rows, each holding an icon, a name and a contents
 * string. Callers add rows with addItem, which wraps the three values in an EmoListItem and
 * appends it. getView then inflates or reuses a row layout and copies the item at the requested
 * position into its image view and two text views.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import so1.sp.smartportal13.R;

public class EmoListAdapter extends BaseAdapter {

	private ArrayList<EmoListItem> mItems = new ArrayList<EmoListItem>();

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public EmoListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();

		View v = convertView;
		// A recycled row view is reused as it is, and only a null convertView causes inflation;
		// the three views below are rebound either way.
		if (v == null) {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.listview_emo, parent, false);
	    }
		ImageView iv_img = (ImageView) v.findViewById(R.id.iv_img);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
		TextView tv_contents = (TextView) v.findViewById(R.id.tv_contents);

		EmoListItem item = getItem(position);

		iv_img.setImageDrawable(item.getIcon());
		tv_name.setText(item.getName());
		tv_contents.setText(item.getContents());

		return v;
	}

    public void addItem(Drawable icon, String name, String contents) {
    	EmoListItem addInfo = new EmoListItem();
        addInfo.setIcon(icon);
        addInfo.setName(name);
        addInfo.setContents(contents);

        // Rows keep insertion order, and addItem does not call notifyDataSetChanged.
        mItems.add(addInfo);
    }

    public class EmoListItem {
    	private Drawable icon;
    	public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

		public String getContents() {
			return contents;
		}
		public void setContents(String contents) {
			this.contents = contents;
		}

		private String name;
    	private String contents;
    }

}
