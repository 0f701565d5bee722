// Sample files for the stub server (a stand-in for the app's real backend): book texts as TXT and EPUB, and PNG images.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Samples {

	static final String[] NUMBERS = { "一", "二", "三", "四", "五" };
	static final String[] TITLES = { "缘起", "途中", "归来", "远方", "尾声" };
	static final String[] LINES = { "风从江面上吹过来，带着淡淡的水汽。", "他翻开书页，灯光落在字里行间。", "远处传来钟声，一下一下，很慢。",
			"她说，读书的人从不孤单。", "夜色渐深，窗外的雨还没有停。", "路还很长，但每一步都算数。", "旧街的石板上，留着许多人的脚印。" };

	private Samples() {
	}

	/** Chapter heading, e.g. "第一章 缘起". */
	static String heading(int chapter) {
		return "第" + NUMBERS[chapter % NUMBERS.length] + "章 " + TITLES[chapter % TITLES.length];
	}

	/** The paragraphs of chapter {@code chapter} (0-based) of a book. */
	static String[] paragraphs(String bookName, String intro, int chapter) {
		String[] p = new String[12];
		p[0] = intro;
		for (int j = 1; j < p.length; j++) {
			p[j] = LINES[(chapter + j) % LINES.length] + LINES[(chapter * 3 + j * 2 + 1) % LINES.length] + "（《" + bookName + "》第"
					+ (chapter + 1) + "章第" + (j + 1) + "段）";
		}
		return p;
	}

	/** A UTF-8 text book: title, author, then the chapters; a trial copy stops after the first chapter. */
	static byte[] txt(String name, String author, String intro, int chapters, boolean trial) {
		StringBuilder s = new StringBuilder(name).append("\n作者：").append(author).append("\n\n");
		for (int c = 0; c < (trial ? 1 : chapters); c++) {
			s.append(heading(c)).append("\n\n");
			for (String p : paragraphs(name, intro, c)) {
				s.append("\u3000\u3000").append(p).append("\n");
			}
			s.append("\n");
		}
		if (trial) {
			s.append("（试读结束，购买后阅读全文）\n");
		}
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small EPUB 2 book: stored mimetype first, container.xml, an OPF, an NCX table of contents and one XHTML file per chapter. */
	static byte[] epub(String id, String name, String author, String intro, int chapters, boolean trial) throws IOException {
		int count = trial ? 1 : chapters;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		ZipEntry m = new ZipEntry("mimetype");
		m.setMethod(ZipEntry.STORED);
		m.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		m.setCrc(crc.getValue());
		zip.putNextEntry(m);
		zip.write(mime);
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		for (int c = 0; c < count; c++) {
			String file = "chapter" + (c + 1) + ".xhtml";
			manifest.append("<item id=\"c").append(c + 1).append("\" href=\"").append(file)
					.append("\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(c + 1).append("\"/>");
			nav.append("<navPoint id=\"n").append(c + 1).append("\" playOrder=\"").append(c + 1).append("\"><navLabel><text>")
					.append(heading(c)).append("</text></navLabel><content src=\"").append(file).append("\"/></navPoint>");
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>").append(heading(c)).append("</title></head><body><h2>").append(heading(c)).append("</h2>");
			for (String p : paragraphs(name, intro, c)) {
				x.append("<p>").append(p).append("</p>");
			}
			if (trial) {
				x.append("<p>（试读结束，购买后阅读全文）</p>");
			}
			put(zip, "OEBPS/" + file, x.append("</body></html>").toString());
		}
		String uid = "urn:stubserver:book:" + id;
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + name + "</dc:title><dc:creator>" + author
				+ "</dc:creator><dc:language>zh-CN</dc:language><dc:identifier id=\"uid\">" + uid + "</dc:identifier></metadata>"
				+ "<manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + uid
				+ "\"/></head><docTitle><text>" + name + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		zip.close();
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A PNG of one colour; the hue comes from {@code key}. */
	static byte[] png(String key, int width, int height) throws IOException {
		int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
