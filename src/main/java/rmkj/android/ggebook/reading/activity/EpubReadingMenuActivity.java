package rmkj.android.ggebook.reading.activity;

import rmkj.android.ggebook.reading.BookConfig;

/**
 * Reading menu of an EPUB book (with the note tab).
 */
public class EpubReadingMenuActivity extends TxtReadingMenuActivity {
	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.EPUB;
	}
}
