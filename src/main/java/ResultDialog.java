/*
 * Shows a modal summary after a recovery run and centres it on screen. The message depends on the
 * success, registration and upgrade flags, and the buttons depend on registration. One
 * actionPerformed compares the event source with the four buttons. Close disposes the dialog, open
 * launches the platform's file browser on the stored path, and the other two open web pages.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public final class ResultDialog extends JDialog implements ActionListener {

	private MessageLabel messageLabel; // Result message label
	private CustomButton fullVersionButton; // Show get full version button
	private CustomButton openButton; // Open recovered files button
	private CustomButton closeButton; // Close button
	private CustomButton upgradeButton; // Upgrade button

	private String dataPath = null;
	private boolean registered = false;
	/**
	 * Holds the upgraded flag; together with registered it selects the narrow one-line layout.
	 */
	private boolean compactLayout = false;

	private boolean recoverySucceeded = true;

	// Constructor
	protected ResultDialog(MainWindow frame, String path, boolean registered,
			boolean upgraded, boolean succeeded) {
		super(frame, "Restorix - iPhone Backup Recovery", true);

		recoverySucceeded = succeeded;

		dataPath = path;
		this.registered = registered;
		compactLayout = upgraded;

		setLayout(null);
		// With a null layout every child needs explicit bounds. Centering uses the initial 440x130
		// size: on a 1920x1080 screen, x = 960 - 220 = 740 and y = 540 - 65 = 475.
		setBounds(20, 50, 440, 130);
		setResizable(false);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension dialogSize = getSize();
		setLocation(screenSize.width / 2 - dialogSize.width / 2,
				screenSize.height / 2 - dialogSize.height / 2);

		String message;

		// Failure overrides the other flags. Registered but not upgraded gets the upgrade text,
		// registered and upgraded gets one line, and unregistered gets the one-photo notice.
		if (recoverySucceeded) {
			if (registered) {
				if (!compactLayout) {
					message = "<html>Photos Recovered Successfully.<br/>"
							+ "Upgrade to Total Saver to recover other details (contacts, "
							+ "text messages, videos, voice memos, "
							+ "notes, reminders and call history)</html> ";
					messageLabel = new MessageLabel(message, null,
							MainWindow.labelFont, null, null, false);
				} else {
					message = "Data Recovered Successfully";
					messageLabel = new MessageLabel(message, null,
							MainWindow.labelFont, null, null, false);
				}
			} else {
				message = "<html>Data Recovered Successfully.<br/>"
						+ "Unregistered version will recover only 1 photo</html>";
				messageLabel = new MessageLabel(message, null,
						MainWindow.labelFont, null, null, false);
			}
			ActivityLog.log("Data Recovery completed successfully");
		} else {
			message = "Data Recovered";
			messageLabel = new MessageLabel(message, null, MainWindow.labelFont,
					null, null, false);
			ActivityLog
					.log("Data Recovery could not be completed successfully");
		}

		// All four buttons are built and listened to every time; only those added below appear.
		closeButton = new CustomButton("Close", null, "Close this window",
				1000L);
		closeButton.setBounds(10, 60, 80, 25);
		closeButton.addActionListener(this);

		openButton = new CustomButton("Open recovered data", null,
				"Open recovered data", 1000L);
		openButton.setBounds(260, 60, 170, 25);
		openButton.addActionListener(this);

		fullVersionButton = new CustomButton("Get full version", null,
				"Get full version", 1000L);
		// Shares its bounds with upgradeButton, but at most one of the two is ever added, so they
		// never overlap.
		fullVersionButton.setBounds(90, 60, 170, 25);
		fullVersionButton.addActionListener(this);

		upgradeButton = new CustomButton("Upgrade to Total Saver", null,
				"Upgrade to Total Saver", 1000L);
		upgradeButton.setBounds(90, 60, 170, 25);
		upgradeButton.addActionListener(this);

		if (registered) {
			add(messageLabel);
			add(closeButton);

			if (compactLayout) {
				// Narrowing to 270 makes the earlier centering stale, so the location is
				// recomputed below. openButton moves into the middle slot, which is free because
				// no upgrade button is added here.
				setBounds(20, 50, 270, 130);
				messageLabel.setBounds(50, 20, 400, 25);
				openButton.setBounds(90, 60, 170, 25);
			} else {
				messageLabel.setBounds(10, 5, 400, 45);
				add(upgradeButton);
			}

			add(openButton);

			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension size = kit.getScreenSize();
			setLocation(size.width / 2 - getSize().width / 2, size.height / 2
					- getSize().height / 2);

		} else {
			add(messageLabel);
			messageLabel.setBounds(10, 5, 400, 45);

			add(closeButton);
			add(openButton);
			add(fullVersionButton);

			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension size = kit.getScreenSize();
			setLocation(size.width / 2 - getSize().width / 2, size.height / 2
					- getSize().height / 2);
		}
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == closeButton) {
			setVisible(false);
			dispose();
		} else if (evt.getSource() == openButton) {
			// Open the recovered data folder
			Process p;
			try {
				// On Windows dataPath carries its own command; elsewhere it must be a bare folder
				// path handed to the open command.
				if (BackupUtils.isWindows()) {
					// dataPath is "Explorer.exe <folder>"; the folder stays one argument, spaces and all
					new ProcessBuilder(dataPath.split(" ", 2)).start();
				} else {
					// Try to open the folder in finder program
					ProcessBuilder pb = new ProcessBuilder("open", dataPath);
					p = pb.start();
					// Blocks this listener call until open exits; the Windows branch does not
					// wait.
					p.waitFor();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (evt.getSource() == fullVersionButton) {
			String url = "http://www.restorix.example/iphone";
			BrowserLauncher.open(url);
		} else if (evt.getSource() == upgradeButton) {
			String url = "http://www.restorix.example/products/upgrade";
			BrowserLauncher.open(url);
		}
	}
}
