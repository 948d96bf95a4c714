/*
 * A combo box that can report a width at least as wide as its widest item's text. fitWidthToItems
 * measures the current items once with the current font and stores the result, and from then on
 * getSize widens the reported width. While doLayout runs, the inLayout flag makes getSize return
 * the real size, so children are laid out within the actual bounds. Items added later and font
 * changes are not reflected until fitWidthToItems is called again.
 */
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;

/**
 * @file BackupComboBox.java
 *
 * Custom JComboBox implementation that automatically adjusts
 * its width based on the items contained within the component.
 *
 */
public final class BackupComboBox extends JComboBox {

	/**
	 * True only during doLayout; getSize checks it to skip widening.
	 */
	private boolean inLayout = false;
	/**
	 * Widest measured item text in pixels plus 5; 0 until measured.
	 */
	private int maxItemWidth = 0;
	private boolean widthEnabled = false;
	
	/**
	 * Creates a new BackupComboBox using the provided array of items.
	 *
	 * @param items array of objects that will populate the combo box.
	 */
	protected BackupComboBox(final Object[] items) {
		super(items);
	}

	/**
	 * Enables automatic width calculation based on the maximum
	 * text width of the items in the combo box.
	 *
	 * The calculated width is stored internally and applied
	 * by getSize() outside of layout.
	 *
	 * @param fitWidthToItems not used; calling this method always enables
	 *                        the width adjustment.
	 */
	public final void fitWidthToItems(final boolean fitWidthToItems) {
		// The parameter is ignored; any call enables widening.
		widthEnabled = true;
		final int max = getItemCount();
		final FontMetrics fm = getFontMetrics(getFont());
		int width = 0;
		for (int i = 0; i < max; i++) {
			final Object obj = getItemAt(i);
			if (obj != null) {
				// Each item's toString text is measured and null items are skipped; for example
				// widths 40 and 72 give maxItemWidth 77.
				width = Math.max(width, fm.stringWidth(obj.toString()));
			}
		}
		maxItemWidth = width + 5;
	}

	/**
	 * Returns the size of the component.
	 *
	 * If width adjustment is enabled and the component is not
	 * currently undergoing layout, the returned width will be
	 * expanded to fit the widest item in the combo box.
	 *
	 * @return the adjusted component size.
	 */
	@Override
	public final Dimension getSize() {
		final Dimension size = super.getSize();

		if (!inLayout) {
			if (widthEnabled) {
				// The width is never narrowed: the real width wins when it is larger.
				size.width = Math.max(maxItemWidth, size.width);
			}
		}

		return size;
	}

	/**
	 * Performs layout operations while setting the `inLayout`
	 * flag, so that getSize() returns the unadjusted size
	 * during layout.
	 */
	@Override
	public final void doLayout() {
		try {
			inLayout = true;
			super.doLayout();
		} finally {
			// The finally block clears the flag even if layout throws, so getSize never stays
			// stuck reporting the unadjusted width.
			inLayout = false;
		}
	}
}
