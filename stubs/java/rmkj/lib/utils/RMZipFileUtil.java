// Stand-in for the reading engine's RMZipFileUtil (not the library): saves an EPUB's cover image, scaled, as a file.
package rmkj.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.epub.parser.PRMEPUBLoader;

public class RMZipFileUtil {
	public static boolean saveCoverTo(String epubPath, String coverDestPath, int width, int height) {
		try {
			RMEPUBZipObject doc = PRMEPUBLoader.loadEpubZip(epubPath);
			byte[] data = doc.read(doc.coverHref);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			FileOutputStream out = new FileOutputStream(coverDestPath);
			try {
				return Bitmap.createScaledBitmap(bmp, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
