// Stand-in for the reading engine's PRMEPUBLoader (not the library): reads an EPUB's container, OPF (metadata,
// manifest, spine) and NCX table of contents.
package rmkj.lib.read.epub.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rmkj.lib.exception.PRMException;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;

public class PRMEPUBLoader {
	public static RMEPUBZipObject loadEpubZip(String epubPath) throws XmlPullParserException, PRMException, IOException {
		RMEPUBZipObject doc = new RMEPUBZipObject();
		doc.path = epubPath;
		String opf = null;
		XmlPullParser p = parser(doc, "META-INF/container.xml");
		while (opf == null && p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("rootfile")) {
				opf = p.getAttributeValue(null, "full-path");
			}
		}
		if (opf == null) {
			throw new PRMException("no rootfile in container.xml");
		}
		String dir = opf.substring(0, opf.lastIndexOf('/') + 1);
		Map<String, String> hrefs = new HashMap<String, String>();
		String ncxId = null, coverId = null, firstImage = null;
		p = parser(doc, opf);
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = p.getName();
			if (name.equals("title") && doc.bookName == null) {
				doc.bookName = p.nextText().trim();
			} else if (name.equals("creator") && doc.author == null) {
				doc.author = p.nextText().trim();
			} else if (name.equals("meta") && "cover".equals(p.getAttributeValue(null, "name"))) {
				coverId = p.getAttributeValue(null, "content");
			} else if (name.equals("item")) {
				String href = dir + p.getAttributeValue(null, "href");
				hrefs.put(p.getAttributeValue(null, "id"), href);
				String type = p.getAttributeValue(null, "media-type");
				if (String.valueOf(p.getAttributeValue(null, "properties")).contains("cover-image")) {
					doc.coverHref = href;
				} else if (firstImage == null && type != null && type.startsWith("image/")) {
					firstImage = href;
				}
			} else if (name.equals("spine")) {
				ncxId = p.getAttributeValue(null, "toc");
			} else if (name.equals("itemref") && hrefs.containsKey(p.getAttributeValue(null, "idref"))) {
				doc.spine.add(hrefs.get(p.getAttributeValue(null, "idref")));
			}
		}
		if (doc.spine.isEmpty()) {
			throw new PRMException("empty spine");
		}
		if (doc.coverHref == null) {
			doc.coverHref = coverId != null && hrefs.containsKey(coverId) ? hrefs.get(coverId) : firstImage;
		}
		String ncx = hrefs.get(ncxId);
		if (ncx != null) {
			String ncxDir = ncx.substring(0, ncx.lastIndexOf('/') + 1);
			String title = null;
			p = parser(doc, ncx);
			while (p.next() != XmlPullParser.END_DOCUMENT) {
				if (p.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (p.getName().equals("text")) {
					title = p.nextText().trim();
				} else if (p.getName().equals("content")) {
					String src = ncxDir + p.getAttributeValue(null, "src").replaceAll("#.*", "");
					int i = doc.spine.indexOf(src);
					if (i >= 0) {
						doc.toc.add(new RMEPUBZipObject.NavPoint(title, i));
					}
					title = null;
				}
			}
		}
		if (doc.toc.isEmpty()) {
			for (int i = 0; i < doc.spine.size(); i++) {
				doc.toc.add(new RMEPUBZipObject.NavPoint(String.valueOf(i + 1), i));
			}
		}
		return doc;
	}

	private static XmlPullParser parser(RMEPUBZipObject doc, String entry) throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new ByteArrayInputStream(doc.read(entry)), null);
		return p;
	}
}
