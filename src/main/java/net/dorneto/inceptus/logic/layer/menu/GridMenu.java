/*
 * Grid of selectable cells with a cursor that wraps at the edges and a scroll window that follows
 * the cursor; subclasses supply the cell values and their text. The cursor is held in static
 * fields, so all GridMenu instances share one selection, while size, window and scroll belong to
 * each instance. Every cursor change goes through normalizeSelection, which wraps the cursor first
 * and then adjusts the scroll.
 */
package net.dorneto.inceptus.logic.layer.menu;

public abstract class GridMenu<T> {

	public static final int DEFAULT_WIDTH = 8;
	public static final int DEFAULT_HEIGHT = 8;

	protected int width, height;
	protected int windowWidth, windowHeight;

	private static int selX = 0;
	private static int selY = 0;
	private int scrollX = 0, scrollY = 0;

	public GridMenu(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public GridMenu() {
		this(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Vertical wrapping in normalizeSelection uses this value rather than getHeight.
	 */
	public int getUseableHeight() {
		return getHeight();
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSelectionX() {
		return selX;
	}

	public int getSelectionY() {
		return selY;
	}

	public void setSelectionX(int x) {
		setSelection(x, getSelectionY());
	}

	public void setSelectionY(int y) {
		setSelection(getSelectionX(), y);
	}

	public void setSelection(int selX, int selY) {
		GridMenu.selX = selX;
		GridMenu.selY = selY;

		normalizeSelection();
	}

	public void moveSelection(int dx, int dy) {
		selX += dx;
		selY += dy;
		normalizeSelection();
	}

	/**
	 * Wraps each axis into range, then scrolls just enough to keep the cursor inside the window:
	 * with width 8, window width 4 and scrollX 0, moving left from 0 gives selX 7, and scrollX
	 * becomes 7 - 4 + 1 = 4.
	 */
	protected void normalizeSelection() {
		while (selY < 0)
			selY += getUseableHeight();
		while (selY >= getUseableHeight())
			selY -= getUseableHeight();
		while (selX < 0)
			selX += getWidth();
		while (selX >= getWidth())
			selX -= getWidth();
		if (selX < getScrollX())
			setScrollX(selX);
		if (selX >= getScrollX() + getWindowWidth())
			setScrollX(selX - getWindowWidth() + 1);
		if (selY < getScrollY())
			setScrollY(selY);
		if (selY >= getScrollY() + getWindowHeight())
			setScrollY(selY - getWindowHeight() + 1);
	}

	public abstract T get(int x, int y);

	public T getSelected() {
		return get(selX, selY);
	}

	protected abstract String textOf(T value);

	public String getText(int x, int y) {
		return textOf(get(x, y));
	}

	public String getSelectedText() {
		return textOf(getSelected());
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public int getWindowHeight() {
		return windowHeight;
	}

	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}

	public int getScrollX() {
		return scrollX;
	}

	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	public void resetScroll() {
		scrollY = scrollX = 0;
	}

	/**
	 * Every row reports the full grid width.
	 */
	public int getRowWidth(int row) {
		return getWidth();
	}

	public int getRowWidth() {
		return getRowWidth(getSelectionY());
	}
}
