// Stand-in for the reading engine's RMSearcher (not the library): searches the open book's chapters on a worker
// thread and reports one batch per chapter on the main thread (at least one report, also with no hit).
package rmkj.lib.read.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;

public class RMSearcher {
	public interface OnRMSearchListener {
		void onSearchItemComplete(int indexInArray, String spineHref, List<RMSearchSesultItem> items);
	}

	private volatile boolean cancelled;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void searchFile(final String keyword, final OnRMSearchListener l) {
		cancelled = false;
		final RMEPUBZipObject doc = RMReadController.GLOBAL_DATA.object;
		new Thread() {
			public void run() {
				int count = doc == null ? 0 : doc.spine.size();
				for (int i = 0; i < count && !cancelled; i++) {
					List<RMSearchSesultItem> items = new ArrayList<RMSearchSesultItem>();
					try {
						String text = doc.getSpineText(i);
						for (int at : find(text, keyword)) {
							RMSearchSesultItem item = new RMSearchSesultItem();
							item.keyword = keyword;
							item.spineIndex = i;
							item.indexInSpine = items.size();
							item.text = text.substring(Math.max(0, at - 20), Math.min(text.length(), at + keyword.length() + 20))
									.replaceAll("\\s+", " ").trim();
							items.add(item);
						}
					} catch (java.io.IOException e) {
						e.printStackTrace();
					}
					report(l, i, doc.spine.get(i), items);
				}
				if (count == 0) {
					report(l, 0, null, new ArrayList<RMSearchSesultItem>());
				}
			}
		}.start();
	}

	/** Offsets of the keyword's matches in text, none for an empty keyword. */
	public static List<Integer> find(String text, String keyword) {
		List<Integer> hits = new ArrayList<Integer>();
		for (int at = keyword.length() == 0 ? -1 : text.indexOf(keyword); at >= 0; at = text.indexOf(keyword, at + keyword.length())) {
			hits.add(at);
		}
		return hits;
	}

	private void report(final OnRMSearchListener l, final int index, final String href, final List<RMSearchSesultItem> items) {
		handler.post(new Runnable() {
			public void run() {
				if (!cancelled) {
					l.onSearchItemComplete(index, href, items);
				}
			}
		});
	}

	public void cancelSearch() {
		cancelled = true;
	}
}
