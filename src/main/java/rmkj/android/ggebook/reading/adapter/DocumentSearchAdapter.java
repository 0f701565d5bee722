/*
 * Holds search hits in one growing list: clear empties it before a new search and append adds each
 * batch, both refreshing the list view. Rows are plain TextViews, reused through convertView.
 */
package rmkj.android.ggebook.reading.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.search.RMSearchSesultItem;

/**
 * Search hits, one row each with the text around the hit; batches are appended as they arrive.
 */
public class DocumentSearchAdapter extends BaseAdapter {
	private final Context context;
	private final List<RMSearchSesultItem> items = new ArrayList<RMSearchSesultItem>();

	public DocumentSearchAdapter(Context context) {
		this.context = context;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void append(List<RMSearchSesultItem> list) {
		items.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RMSearchSesultItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, as rows are only appended or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is a TextView, since this method makes every row.
		TextView tv = convertView == null ? new TextView(context) : (TextView) convertView;
		tv.setPadding(20, 20, 20, 20);
		tv.setText(items.get(position).text);
		return tv;
	}
}
