import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <h1>Limited Document</h1>
 * 
 * Text field document that refuses text past a maximum number of characters
 */
public final class LimitedDocument extends PlainDocument {

	private int maxLength; // Largest number of characters the field holds

	/** Constructor */
	protected LimitedDocument(int max) {
		maxLength = max;
	}

	@Override
	public final void insertString(int offset, String text, AttributeSet attr)
			throws BadLocationException {
		if (text != null && getLength() + text.length() <= maxLength) {
			super.insertString(offset, text, attr);
		}
	}
}
