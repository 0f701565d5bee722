package rmkj.android.ggebook.reading.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import rmkj.android.ggebook.reading.BookConfig;

/**
 * Reading menu of a PDF book: its pages (count in the extra "pageCount") and bookmarks; returns {0, page}.
 */
public class PDFReadingMenuActivity extends TxtReadingMenuActivity {
	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.PDF;
	}

	@Override
	protected BaseAdapter getDirAdapter() {
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i <= getIntent().getIntExtra("pageCount", 0); i++) {
			rows.add("第" + i + "页");
		}
		return rows(rows);
	}

	@Override
	public void onDirItemClick(AdapterView<?> parent, View view, int position, long id) {
		back(0, position);
	}
}
