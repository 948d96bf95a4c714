import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class BuyNowListener extends MouseAdapter {

	BuyNowListener(MainWindow m) {

	}

	// Open the buy page when the link is released
	@Override
	public final void mouseReleased(MouseEvent e) {
		BrowserLauncher.open("http://www.restorix.example/iphone");
	}
}
