import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <h1>Message Label</h1>
 * 
 * Constructor overloading used to show plain labels and link labels
 */
public final class MessageLabel extends JLabel {

	/** Colour of the text of a link label */
	private static final Color LINK_COLOR = new Color(0x0645AD);

	/** Constructor for a plain label in the default font */
	protected MessageLabel(String text) {
		this(text, null, null, null, null, false);
	}

	/**
	 * Constructor for a label with optional icon, font, colour and tooltip; a
	 * null font means MainWindow.labelFont, a link label shows the hand cursor
	 */
	protected MessageLabel(String text, Icon icon, Font font, Color colour,
			String tooltip, boolean link) {
		super(text, icon, LEADING);

		setFont(font == null ? MainWindow.labelFont : font);

		if (link) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setForeground(LINK_COLOR);
		}
		if (colour != null) {
			setForeground(colour);
		}
		if (!InputValidator.isBlank(tooltip)) {
			setToolTipText(tooltip);
		}
	}

	/** Constructor that also sets whether the label paints its background */
	protected MessageLabel(String text, Icon icon, Font font, Color colour,
			String tooltip, boolean link, boolean opaque) {
		this(text, icon, font, colour, tooltip, link);
		setOpaque(opaque);
	}
}
