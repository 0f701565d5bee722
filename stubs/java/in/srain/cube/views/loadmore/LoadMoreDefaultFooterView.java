// Stand-in for the cube-views default "load more" footer (not the library): one line of text that tells the state.
package in.srain.cube.views.loadmore;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class LoadMoreDefaultFooterView extends TextView {

	public LoadMoreDefaultFooterView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setText("点击加载更多");
	}

	void onLoading() {
		setVisibility(VISIBLE);
		setText("加载中...");
	}

	void onLoadFinish(boolean empty, boolean hasMore) {
		setVisibility(VISIBLE);
		setText(hasMore ? "点击加载更多" : empty ? "暂无数据" : "全部数据加载完毕");
	}

	void onLoadError(String errorMessage) {
		setVisibility(VISIBLE);
		setText(errorMessage);
	}
}
