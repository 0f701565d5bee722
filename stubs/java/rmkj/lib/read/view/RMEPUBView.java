// Stand-in for the reading engine's RMEPUBView (not the library): a WebView that loads one chapter's HTML with the
// reading settings as CSS. Pages are counted in Java (characters per page from font size and line space), a page
// turn scrolls by one view height, and a search hit is marked in the HTML.
package rmkj.lib.read.view;

import android.content.Context;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.search.RMSearcher;

public class RMEPUBView extends WebView {
	private RMEPUBZipObject doc;
	private String baseUrl;
	private int fontSize = 100;
	private int lineSpace = 150;
	private String fontColor = "#000000";
	private String keyword;
	private int hitSpine = -1;
	private int hitIndex = -1;
	private int spineIndex = -1;
	private int pageIndex;
	private int pageCount = 1;
	private String text = "";
	private Runnable onShown;

	public RMEPUBView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	public void init(RMEPUBZipObject doc, String bookPath, String basePath) throws IOException {
		if (doc == null || !new File(doc.path).canRead()) {
			throw new IOException("cannot read " + bookPath);
		}
		this.doc = doc;
		File base = new File(basePath);
		baseUrl = "file://" + (base.isDirectory() ? base : base.getParentFile()).getPath() + "/";
	}

	/** Called after every chapter load or page turn. */
	public void setOnShown(Runnable r) {
		onShown = r;
	}

	public RMEPUBZipObject getDocument() {
		return doc;
	}

	public String getBookAuthor() {
		return doc == null ? null : doc.author;
	}

	public int getCharsPerPage() {
		return 90000 / fontSize * 100 / lineSpace;
	}

	public int getSpineIndex() {
		return spineIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getPageStart() {
		return pageIndex * getCharsPerPage();
	}

	public String getChapterText() {
		return text;
	}

	/** Loads the chapter and shows the page that holds the character offset (past the end: the last page). */
	public void show(int spine, int offset) {
		String html;
		try {
			text = doc.getSpineText(spine);
			html = RMEPUBZipObject.bodyOf(doc.getSpineHtml(spine));
		} catch (IOException e) {
			text = "";
			html = "";
		}
		spineIndex = spine;
		pageCount = Math.max(1, (text.length() + getCharsPerPage() - 1) / getCharsPerPage());
		pageIndex = Math.min(Math.max(offset, 0) / getCharsPerPage(), pageCount - 1);
		if (spine == hitSpine) {
			html = markHit(html);
		}
		loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"/><style>body{font-size:" + fontSize
				+ "%;line-height:" + lineSpace + "%;color:" + fontColor + ";background:transparent}"
				+ ".rm-hit{background:#ffd54f}</style></head><body onload=\"window.scrollTo(0," + pageIndex
				+ "*window.innerHeight)\">" + html + "</body></html>", "text/html", "utf-8", null);
		shown();
	}

	public void showPage(int page) {
		pageIndex = page;
		loadUrl("javascript:window.scrollTo(0," + page + "*window.innerHeight)");
		shown();
	}

	private void shown() {
		if (onShown != null) {
			onShown.run();
		}
	}

	private void apply(boolean applyNow) {
		if (applyNow && spineIndex >= 0) {
			show(spineIndex, getPageStart());
		}
	}

	public void setWebViewFontSize(int size, boolean applyNow) {
		int start = getPageStart();
		fontSize = size;
		pageIndex = start / getCharsPerPage();
		apply(applyNow);
	}

	public void setWebViewLineSpace(int space, boolean applyNow) {
		int start = getPageStart();
		lineSpace = space;
		pageIndex = start / getCharsPerPage();
		apply(applyNow);
	}

	public void setWebViewFontColor(String color, boolean applyNow) {
		fontColor = color;
		apply(applyNow);
	}

	public void setSearchText(String keyword) {
		this.keyword = keyword;
	}

	/** Shows the chapter with its n-th hit of the search text marked, on the hit's page. */
	public void showSearchItem(int spine, int indexInSpine) {
		hitSpine = spine;
		hitIndex = indexInSpine;
		List<Integer> hits = hits(spine);
		show(spine, indexInSpine < hits.size() ? hits.get(indexInSpine) : -1);
	}

	public void showNextSearchItem() {
		if (hitIndex + 1 < hits(hitSpine).size()) {
			showSearchItem(hitSpine, hitIndex + 1);
			return;
		}
		for (int s = hitSpine + 1; s < doc.spine.size(); s++) {
			if (!hits(s).isEmpty()) {
				showSearchItem(s, 0);
				return;
			}
		}
	}

	public void showPrevSearchItem() {
		if (hitIndex > 0) {
			showSearchItem(hitSpine, hitIndex - 1);
			return;
		}
		for (int s = hitSpine - 1; s >= 0; s--) {
			int n = hits(s).size();
			if (n > 0) {
				showSearchItem(s, n - 1);
				return;
			}
		}
	}

	/** Offsets of the search text's matches in the chapter's text. */
	private List<Integer> hits(int spine) {
		try {
			return RMSearcher.find(doc.getSpineText(spine), keyword);
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<Integer>();
		}
	}

	/** Wraps the hitIndex-th match outside tags in a span. */
	private String markHit(String html) {
		int n = -1;
		for (int at : RMSearcher.find(html, keyword)) {
			if (html.lastIndexOf('<', at) <= html.lastIndexOf('>', at) && ++n == hitIndex) {
				return html.substring(0, at) + "<span class=\"rm-hit\">" + keyword + "</span>"
						+ html.substring(at + keyword.length());
			}
		}
		return html;
	}
}
