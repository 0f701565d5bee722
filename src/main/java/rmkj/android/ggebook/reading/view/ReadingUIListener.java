package rmkj.android.ggebook.reading.view;

/**
 * What the reader toolbar and panels ask of the concrete reader; V is the reader's page view.
 */
public interface ReadingUIListener<V> {
	void onClickMenu();

	void onClickFinish();

	void onClickMark();

	void onClickSearch();

	void loadCommentData();

	void onCommentCommit(String comment);

	void onBrightnessNightMode(V view, boolean night);

	/** which is "A+" or "A-"; the new size is already in ReadingSetting. */
	void onFontSize(V view, String which);

	void onFontSpacing(V view, int lineSpace);

	void onProgressChangePosition(V view, int position);

	void onProgressNextChapter(V view);

	void onProgressPrevChapter(V view);

	/** themeIndex is "0".."3". */
	void onMoreTheme(V view, String themeIndex);
}
