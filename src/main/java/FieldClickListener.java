import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.JTextComponent;

final class FieldClickListener extends MouseAdapter {

	// Select the whole text of the clicked field so it can be copied by hand
	@Override
	public final void mouseClicked(MouseEvent e) {
		((JTextComponent) e.getSource()).selectAll();
	}
}
