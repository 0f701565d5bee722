package rmkj.android.ggebook.reading;

/**
 * Document types of the reader; each picks which toolbar parts show.
 */
public class BookConfig {
	public enum DOC_TYPE {
		EPUB, TEXT, PDF
	}
}
