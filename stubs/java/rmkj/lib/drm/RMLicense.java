// Stand-in for the DRM licence service (not a real one): it grants no licence, so no protected book is ever opened.
package rmkj.lib.drm;

import java.io.IOException;
import java.io.InputStream;

public class RMLicense {
	/** The plain content of a protected book, if the user holds a licence for it. */
	public static InputStream open(String userId, String bookId, String encryptedPath) throws IOException {
		throw new IOException("没有该书的阅读授权");
	}
}
