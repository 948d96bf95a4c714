import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptedRecoveryListener extends MouseAdapter {

	EncryptedRecoveryListener(MainWindow m) {

	}

	// Open the encrypted recovery page when the link is released
	@Override
	public final void mouseReleased(MouseEvent e) {
		BrowserLauncher.open("http://www.restorix.example/encryptedrecovery");
	}
}
