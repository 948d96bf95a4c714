/*
 * Text field in the main window's label font that starts empty for blank text.
 */
import javax.swing.JTextField;

public final class StyledTextField extends JTextField {

	/** Constructor */
	protected StyledTextField(String text) {

		if (InputValidator.isBlank(text)) {
			text = null;
		}
		
		setText(text);
		setFont(MainWindow.labelFont);
	}

}
