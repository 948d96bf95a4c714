import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class WebsiteLinkListener extends MouseAdapter {

	// Reference to main window
	private MainWindow frame;

	WebsiteLinkListener(MainWindow m) {
		// Initialize reference to main frame
		frame = m;
	}

	// Open the main window's link when the link is released
	@Override
	public final void mouseReleased(MouseEvent e) {
		BrowserLauncher.open(frame.mailtoUrl);
	}
}
