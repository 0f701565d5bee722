/*
 * Opens a book's installed file through RMLicense with the current user's id and the book id.
 * checkFile only opens and closes it, while startDecrypt copies the opened stream into the book's
 * DRM cache path on a new thread. onDecryptBegin runs on the caller's thread before the copy; done
 * or error is then posted to the main looper.
 */
package rmkj.android.ggebook.reading;

import android.os.Handler;
import android.os.Looper;

import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.FileSystem;
import com.f.newfreader.utils.UserManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rmkj.lib.drm.RMLicense;

/**
 * Checks that the current user holds a licence for a protected book and writes its plain copy into the book's DRM
 * cache. Without a licence nothing is decrypted.
 */
public class DRMChecker {
	public interface DRMCheckerListener {
		void onDecryptBegin(DRMChecker sender);

		void onDecryptDone(DRMChecker sender);

		void onDecryptError(DRMChecker sender, String errorMessage);
	}

	private final DRMCheckerListener listener;
	/**
	 * Bound to the main looper, so done and error callbacks run on the main thread whatever thread
	 * started the copy.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DRMChecker(DRMCheckerListener listener) {
		this.listener = listener;
	}

	private static InputStream open(ShelfBook book) throws IOException {
		return RMLicense.open(UserManager.currentUserInfo.getUserId(), book.getBookId(),
				FileSystem.sharedInstance().getUserBookInstalledPath(book.getBookId(), book.getBookFileType()));
	}

	public boolean checkFile(ShelfBook book) {
		try {
			open(book).close();
			return true;
		} catch (IOException e) {
			// Any IOException while opening or closing is reported as false.
			return false;
		}
	}

	public void startDecrypt(final ShelfBook book) {
		listener.onDecryptBegin(this);
		new Thread() {
			public void run() {
				String error = null;
				try {
					InputStream in = open(book);
					FileOutputStream out = new FileOutputStream(FileSystem.sharedInstance().getBookDRMCachesDir(book));
					byte[] buf = new byte[8192];
					int n;
					// Stops at the first read that returns 0 or -1.
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					error = e.getMessage();
				}
				// error stays null only when the whole copy finished; it is copied to a final
				// local for the posted Runnable.
				final String msg = error;
				handler.post(new Runnable() {
					public void run() {
						if (msg == null) {
							listener.onDecryptDone(DRMChecker.this);
						} else {
							listener.onDecryptError(DRMChecker.this, msg);
						}
					}
				});
			}
		}.start();
	}
}
