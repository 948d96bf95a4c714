import javax.swing.JTextField;

public final class StyledTextField extends JTextField {

	/** Constructor */
	protected StyledTextField(String text) {

		if (InputValidator.isBlank(null)) {
			text = null;
		} else {
			text = "";
		}
		
		setText(text);
		setFont(MainWindow.labelFont);
	}

}
