/*
 * Builds the EPUB reader's document: an RMEPUBView driven by an RMReadController for the book's
 * local path and the current user, with this activity as its click, page and spine listener.
 */
package rmkj.android.ggebook.reading.activity;

import android.os.Bundle;

import com.f.newfreader.utils.UserManager;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.view.RMEPUBView;

/**
 * EPUB reader.
 */
public class EpubReadingActivity extends RMWebReadingActivity {

	@Override
	public RMEPUBView getDocumentView(Bundle saveInstance) {
		epubview = new RMEPUBView(this);
		container = new RMReadController(epubview, book.getBookLocalPath(), UserManager.currentUserInfo.getUserId());
		container.setOnJSClick(this);
		container.setOnPageChaneListener(this);
		container.setOnSpineChangedListener(this);
		container.setOnSelectionListener(selectionListener);
		// Passes this activity as the load listener, so loading ends in onLoadDone or onLoadError.
		container.loadEpub(this);
		return epubview;
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.EPUB;
	}
}
