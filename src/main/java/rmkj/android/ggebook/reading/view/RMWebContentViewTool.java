/*
 * Builds a row of three tappable text labels in the constructor and passes each tap to the one
 * listener given to setListener. The click handlers call that listener directly, so it has to be
 * set before the row can be tapped. The third label is kept in a field so hideDeleteView and
 * showDeleteView can toggle it, and setup places the labels by gravity.
 */
package rmkj.android.ggebook.reading.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toolbar over selected text: copy, note, and delete (only when the selection is a note).
 */
public class RMWebContentViewTool extends LinearLayout {
	public interface RMEpubContentToolListener {
		void onContentToolCopy();

		void onContentToolNote();

		void onContentToolDelete();
	}

	private RMEpubContentToolListener listener;
	private final TextView deleteView;

	public RMWebContentViewTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		add("复制").setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onContentToolCopy();
			}
		});
		add("笔记").setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onContentToolNote();
			}
		});
		// Only this label is kept, because it alone changes visibility; GONE also frees its space,
		// so the other two labels close up.
		deleteView = add("删除");
		deleteView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onContentToolDelete();
			}
		});
	}

	private TextView add(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setPadding(30, 20, 30, 20);
		addView(tv);
		return tv;
	}

	public void setListener(RMEpubContentToolListener listener) {
		this.listener = listener;
	}

	public void hideDeleteView() {
		deleteView.setVisibility(GONE);
	}

	public void showDeleteView() {
		deleteView.setVisibility(VISIBLE);
	}

	/** 1: the tool sits above the selection, 0: below it. */
	public void setup(int position) {
		// Any value other than 1 takes TOP, so 0 and unexpected values both align the labels to
		// the upper edge.
		setGravity(position == 1 ? Gravity.BOTTOM : Gravity.TOP);
	}
}
