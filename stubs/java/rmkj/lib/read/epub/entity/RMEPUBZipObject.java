// Stand-in for the reading engine's RMEPUBZipObject (not the library): an opened book, an EPUB zip or a folder of
// chapter files (TXT), with metadata, spine and table of contents.
package rmkj.lib.read.epub.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RMEPUBZipObject {
	public static class NavPoint {
		public String title;
		public int spineIndex;

		public NavPoint(String title, int spineIndex) {
			this.title = title;
			this.spineIndex = spineIndex;
		}
	}

	/** The zip file, or the folder that holds the chapter files. */
	public String path;
	public String bookName;
	public String author;
	public String coverHref;
	/** Entry names (zip) or file names (folder) of the chapters, in reading order. */
	public final List<String> spine = new ArrayList<String>();
	public final List<NavPoint> toc = new ArrayList<NavPoint>();
	private String[] texts;

	public String getAuthor() {
		return author;
	}

	public String getBookName() {
		return bookName;
	}

	public byte[] read(String name) throws IOException {
		File f = new File(path);
		if (f.isDirectory()) {
			return readAll(new FileInputStream(new File(f, name)));
		}
		ZipFile zip = new ZipFile(f);
		try {
			ZipEntry e = zip.getEntry(name);
			if (e == null) {
				throw new IOException("no entry " + name);
			}
			return readAll(zip.getInputStream(e));
		} finally {
			zip.close();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public String getSpineHtml(int i) throws IOException {
		return new String(read(spine.get(i)), "UTF-8");
	}

	/** The chapter's text without tags, entities resolved; offsets of pages, notes and hits count in it. */
	public synchronized String getSpineText(int i) throws IOException {
		if (texts == null) {
			texts = new String[spine.size()];
		}
		if (texts[i] == null) {
			texts[i] = toText(getSpineHtml(i));
		}
		return texts[i];
	}

	/** Title of the last toc entry at or before the chapter. */
	public String getSpineTitle(int i) {
		String title = null;
		for (NavPoint p : toc) {
			if (p.spineIndex <= i) {
				title = p.title;
			}
		}
		return title;
	}

	public static String bodyOf(String html) {
		Matcher m = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(html);
		return m.find() ? m.group(1) : html;
	}

	private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");

	private static String toText(String html) {
		String s = bodyOf(html).replaceAll("(?is)<script.*?</script>|<style.*?</style>|<[^>]*>", "");
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
			} else if (e.startsWith("#")) {
				r = String.valueOf((char) Integer.parseInt(e.substring(1)));
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("nbsp")) {
				r = " ";
			} else {
				r = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
