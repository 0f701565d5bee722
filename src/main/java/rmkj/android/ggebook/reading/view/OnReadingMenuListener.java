package rmkj.android.ggebook.reading.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row taps in the reading menu's directory, bookmark and note tabs.
 */
public interface OnReadingMenuListener {
	void onDirItemClick(AdapterView<?> parent, View view, int position, long id);

	void onBookMarkItemClick(AdapterView<?> parent, View view, int position, long id);

	void onNoteItemClick(AdapterView<?> parent, View view, int position, long id);
}
