// Stand-in for the reading engine's RMReadController (not the library): loads an EPUB or TXT book into an RMEPUBView
// on a worker thread, turns pages and chapters, and reports taps, page and chapter changes and selections (all from
// Java code) on the main thread.
package rmkj.lib.read;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.epub.parser.PRMEPUBLoader;
import rmkj.lib.read.view.RMEPUBView;

public class RMReadController {
	/** The open book (BOOK_INFO, set by the reader) and its document, for the search and menu screens. */
	public static class GLOBAL_DATA {
		public static Object BOOK_INFO;
		public static RMEPUBZipObject object;
	}

	public interface OnJSClickListener {
		void onJSClick(float x, float y);
	}

	public interface OnPageChangeListener {
		void onPageChange(int spineIndex, int pageIndex, int pageCount);
	}

	public interface OnSpineChangedListener {
		void onSpineChanged(int spineIndex, String title);
	}

	public interface OnSelectionListener {
		void onSelection(int spineIndex, int start, int end, String text, Rect rect);
	}

	public interface OnLoadListener {
		void onLoadDone(RMEPUBZipObject doc);

		void onLoadError(String message);
	}

	private static final int TXT_PART = 20000;
	private final RMEPUBView view;
	private final String bookPath;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnJSClickListener clickListener;
	private OnPageChangeListener pageListener;
	private OnSpineChangedListener spineListener;
	private OnSelectionListener selectionListener;
	private int lastSpine = -1;

	public RMReadController(RMEPUBView view, String bookPath, String userId) {
		this.view = view;
		this.bookPath = bookPath;
		view.setOnShown(new Runnable() {
			public void run() {
				if (spineListener != null && lastSpine != getSpineIndex()) {
					spineListener.onSpineChanged(getSpineIndex(), getDocument().getSpineTitle(getSpineIndex()));
				}
				lastSpine = getSpineIndex();
				if (pageListener != null) {
					pageListener.onPageChange(getSpineIndex(), getPageIndex(), getPageCount());
				}
			}
		});
		final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				if (clickListener != null) {
					clickListener.onJSClick(e.getX(), e.getY());
				}
				return true;
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}
		});
	}

	public void setOnJSClick(OnJSClickListener l) {
		clickListener = l;
	}

	public void setOnPageChaneListener(OnPageChangeListener l) {
		pageListener = l;
	}

	public void setOnSpineChangedListener(OnSpineChangedListener l) {
		spineListener = l;
	}

	public void setOnSelectionListener(OnSelectionListener l) {
		selectionListener = l;
	}

	public void loadEpub(OnLoadListener l) {
		load(null, l);
	}

	/** Splits the text into chapters cached as HTML files in cacheDir (reused when present). */
	public void loadTxt(String txtPath, String cacheDir, OnLoadListener l) {
		load(cacheDir, l);
	}

	private void load(final String cacheDir, final OnLoadListener l) {
		new Thread() {
			public void run() {
				try {
					final RMEPUBZipObject doc = cacheDir == null ? PRMEPUBLoader.loadEpubZip(bookPath) : splitTxt(bookPath, cacheDir);
					handler.post(new Runnable() {
						public void run() {
							try {
								view.init(doc, bookPath, cacheDir == null ? bookPath : cacheDir);
								GLOBAL_DATA.object = doc;
								l.onLoadDone(doc);
							} catch (IOException e) {
								l.onLoadError(e.toString());
							}
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							l.onLoadError(e.toString());
						}
					});
				}
			}
		}.start();
	}

	public RMEPUBZipObject getDocument() {
		return view.getDocument();
	}

	public int getSpineIndex() {
		return view.getSpineIndex();
	}

	public int getSpineCount() {
		return getDocument() == null ? 0 : getDocument().spine.size();
	}

	public int getPageIndex() {
		return view.getPageIndex();
	}

	public int getPageCount() {
		return view.getPageCount();
	}

	/** Character offsets in the chapter's text where the shown page starts and ends. */
	public int getPageStart() {
		return view.getPageStart();
	}

	public int getPageEnd() {
		return Math.min(view.getPageStart() + view.getCharsPerPage(), view.getChapterText().length());
	}

	/** Part of the book before the end of this page, 0..1. */
	public float getPercent() {
		return getSpineCount() == 0 ? 0 : (getSpineIndex() + (getPageIndex() + 1f) / getPageCount()) / getSpineCount();
	}

	public void goTo(int spine, int offset) {
		view.show(Math.max(0, Math.min(spine, getSpineCount() - 1)), offset);
	}

	public boolean hasNextPage() {
		return getPageIndex() + 1 < getPageCount() || getSpineIndex() + 1 < getSpineCount();
	}

	public void nextPage() {
		if (getPageIndex() + 1 < getPageCount()) {
			view.showPage(getPageIndex() + 1);
		} else if (getSpineIndex() + 1 < getSpineCount()) {
			view.show(getSpineIndex() + 1, 0);
		}
	}

	public void prevPage() {
		if (getPageIndex() > 0) {
			view.showPage(getPageIndex() - 1);
		} else if (getSpineIndex() > 0) {
			view.show(getSpineIndex() - 1, Integer.MAX_VALUE);
		}
	}

	/** Selects characters start..end of the shown chapter and reports the selection shown at rect. */
	public void select(int start, int end, Rect rect) {
		if (selectionListener != null) {
			selectionListener.onSelection(getSpineIndex(), start, end, view.getChapterText().substring(start, end), rect);
		}
	}

	static RMEPUBZipObject splitTxt(String txtPath, String dir) throws IOException {
		RMEPUBZipObject doc = new RMEPUBZipObject();
		doc.path = dir;
		File toc = new File(dir, "toc.txt");
		if (!toc.exists()) {
			new File(dir).mkdirs();
			String text = decode(RMEPUBZipObject.readAll(new FileInputStream(txtPath)));
			List<String> parts = new ArrayList<String>();
			Matcher m = Pattern.compile("(?m)^[ \\t\u3000]*(第[0-9零一二三四五六七八九十百千万两]+[章节回卷].*)$").matcher(text);
			int from = 0;
			String title = null;
			while (true) {
				boolean found = m.find();
				String body = text.substring(from, found ? m.start() : text.length());
				for (int i = 0; (i == 0 && title != null) || (i < body.length() && body.trim().length() > 0); i += TXT_PART) {
					parts.add(title != null ? title : String.valueOf(parts.size() / 2 + 1));
					parts.add(body.substring(Math.min(i, body.length()), Math.min(body.length(), i + TXT_PART)));
				}
				if (!found) {
					break;
				}
				title = m.group(1).trim();
				from = m.end();
			}
			StringBuilder titles = new StringBuilder();
			for (int i = 0; i < parts.size(); i += 2) {
				StringBuilder html = new StringBuilder("<html><body><h3>").append(escape(parts.get(i))).append("</h3>\n");
				for (String line : parts.get(i + 1).split("\n")) {
					if (line.trim().length() > 0) {
						html.append("<p>").append(escape(line.trim())).append("</p>\n");
					}
				}
				write(new File(dir, i / 2 + ".html"), html.append("</body></html>").toString());
				titles.append(parts.get(i)).append('\n');
			}
			write(toc, titles.toString());
		}
		String[] titles = new String(RMEPUBZipObject.readAll(new FileInputStream(toc)), "UTF-8").split("\n");
		for (int i = 0; i < titles.length; i++) {
			if (titles[i].length() > 0) {
				doc.spine.add(i + ".html");
				doc.toc.add(new RMEPUBZipObject.NavPoint(titles[i], i));
			}
		}
		return doc;
	}

	/** BOM, else strict UTF-8, else GB18030. */
	private static String decode(byte[] b) throws IOException {
		if (b.length >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
			return new String(b, 3, b.length - 3, "UTF-8");
		}
		if (b.length >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
			return new String(b, 2, b.length - 2, "UTF-16LE");
		}
		if (b.length >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
			return new String(b, 2, b.length - 2, "UTF-16BE");
		}
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, "GB18030");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void write(File f, String s) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(s.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
