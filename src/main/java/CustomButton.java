import java.awt.Cursor;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * <h1>Custom Button</h1>
 * 
 * Constructor overloading used to show buttons with and without icons
 */
public final class CustomButton extends JButton {

	/**
	 * Constructor works when none of the icons are passed in the constructor
	 */
	protected CustomButton(String buttonText, Font buttonTextFont,
			String tooltip, Long sleepTime) {
		setText(buttonText);
		setFont(buttonTextFont);

		if (!InputValidator.isBlank(tooltip)) {
			setToolTipText(tooltip);
		} else {
			setToolTipText(buttonText);
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setMultiClickThreshhold(sleepTime);
		setEnabled(true);
	}

	/**
	 * Constructor works when the icons are passed in the constructor
	 */
	protected CustomButton(String buttonText, String normalIcon,
			String hoverIcon, String clickIcon, Font buttonTextFont,
			String tooltip, Long sleepTime) {

		if (!InputValidator.isBlank(buttonText)) {
			setText(buttonText);
		}

		final ImageIcon normal = new ImageIcon(ResourceLoader.load(normalIcon));
		final ImageIcon hover = new ImageIcon(ResourceLoader.load(hoverIcon));
		final ImageIcon click = new ImageIcon(ResourceLoader.load(clickIcon));

		setFont(buttonTextFont);
		setIcon(normal);
		setRolloverIcon(hover);
		setPressedIcon(click);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(tooltip);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setMultiClickThreshhold(sleepTime);
		setEnabled(true);
		setFocusPainted(false);
		setBorder(null);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setOpaque(false);
	}
}
