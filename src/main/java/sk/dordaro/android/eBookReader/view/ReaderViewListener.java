package sk.dordaro.android.eBookReader.view;

/**
 * Callbacks from a reader view; ReaderScrollWebView calls each registered listener in order,
 * usually on the UI thread.
 */
public interface ReaderViewListener
{
	/**
	 * Fátal chyba na vykreslenie stránky
	 */
	void onFatalErrorOcurred();
	
	/**
	 * Necessary to be sure we can work with page
	 */
	void onPageLoaded();
	
	void onPageContentChanged();

	/**
	 * Both values are fractions of the scaled content height: the top and bottom of the visible
	 * area.
	 */
	void onScrollPageChanged(float startFrom, float endTo);

	/**
	 * Scroll status change
	 * @param percentFrom
	 */
	void onScrollPage(float percentFrom);

	/**
	 * Lower values mean faster auto-scroll, in the range 0 to SCROLL_MAX_VALUE.
	 */
	void onScrollSpeedChange(int value);

	/**
	 * On click in view
	 */
	void onTouch();

	void onLinkClicked(String url);

	void setBrightnessGesto(float percent);

	/**
	 * Load new reference can be local or from internet
	 * @param newPage
	 */
	void onNewPage(String newPage);

	void onHighlightSelected(int highlightBegin, int highlightEnd, String highlightText);
	
	void onNoteSelected(int highlightBegin, int highlightEnd, String highlightText, String annotationText);

	void onTextSelected(String text);
	
	void onTextSelectionCancelled();

	void onHighlightsChanged(String annotationString);

	void onPrevChapter();

	void onNextChapter();

	void onChapterCharsCount(int chaptersFinished, int charsCount);

	void onShouldScrollToPosition(float percent);

	void onDoubleTouch(String src, String href);
}
