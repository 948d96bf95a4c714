import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HelpLinkListener extends MouseAdapter {

	HelpLinkListener(MainWindow m) {

	}

	// Open the help page when the link is released
	@Override
	public final void mouseReleased(MouseEvent e) {
		BrowserLauncher.open("http://www.restorix.example/help");
	}
}
