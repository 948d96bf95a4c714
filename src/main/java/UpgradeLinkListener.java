import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class UpgradeLinkListener extends MouseAdapter {

	UpgradeLinkListener(MainWindow m) {

	}

	// Open the upgrade page when the link is released
	@Override
	public final void mouseReleased(MouseEvent e) {
		BrowserLauncher.open("http://www.restorix.example/products/upgrade");
	}
}
