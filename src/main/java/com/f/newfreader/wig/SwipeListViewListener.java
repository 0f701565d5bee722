/*
 * Callbacks for a swipeable list: opening and closing items and when each starts, item moves,
 * front and back view clicks, dismissals, multiple-choice changes, and reaching the first or last
 * item. onChangeSwipeMode returns an int mode for a position.
 */
package com.f.newfreader.wig;

public interface SwipeListViewListener {
	public void onOpened(int position, boolean toRight);

	public void onClosed(int position, boolean fromRight);

	public void onListChanged();

	public void onMove(int position, float x);

	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public void onClickFrontView(int position);

	public void onClickBackView(int position);

	public void onDismiss(int[] reverseSortedPositions);

	public int onChangeSwipeMode(int position);

	public void onChoiceChanged(int position, boolean selected);

	public void onChoiceStarted();

	public void onChoiceEnded();

	public void onFirstListItem();

	public void onLastListItem();
}
