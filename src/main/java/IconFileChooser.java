import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

final class IconFileChooser extends JFileChooser {

	// Reference to main window
	private MainWindow frame;

	IconFileChooser(MainWindow m) {
		// Initialize reference to main frame
		frame = m;
	}

	@Override
	protected final JDialog createDialog(Component parent) {
		JDialog dialog = super.createDialog(parent);

		dialog.setIconImages(frame.iconImages);

		return dialog;
	}
}
