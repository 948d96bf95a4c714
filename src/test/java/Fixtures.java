/*
 * Builds backup folders on disk in the layout the program reads, and drives the running window
 * from the test thread. backup writes the two property lists, stored picks the flat or
 * two-character-folder location of a hashed file name by version, and table and media fill those
 * locations with SQLite tables and media files; ios10 joins them into one full backup. launch,
 * choose and dialog poll through waitFor until background counting or a modal dialog settles,
 * reading private fields of the window through get. Each dialog waited for must be closed, or
 * later calls to dialog find it again.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Test helpers: hand-made backups in the phone's own layout, and ways to drive and read the window. */
final class Fixtures {

	/**
	 * Hashed file names of the databases the fixtures build; stored places them as given, and the
	 * counts the tests expect only appear when the program looks up these same names.
	 */
	static final String CONTACTS = "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
	static final String MESSAGES = "3d0d7e5fb2ce288813306e4d4636395e047a3d28";
	static final String NOTES = "ca3bc056d4da0bbf88b5fb3be254f3b7147e639c";
	/**
	 * CALLS_10 holds the ZCALLRECORD table of the version-10 fixture, while CALLS holds the older
	 * call table used by the version 9.3 and 5.1 fixtures in RulesTest.
	 */
	static final String CALLS_10 = "5a4935c78a5255723f707230a451d79c540d2741";
	static final String CALLS = "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca";
	static final String CALENDAR = "2041457d5fe04d39d0ab481178355df6781e6858";
	static final String RECORDINGS = "303e04f2a5b473c5ca2127d65365db4c3e055c05";
	static final String PHOTOS = "12b144c0bd44f2b3dffd9186d3f9c05b917cee25";
	static final String HOME = System.getProperty("user.home");
	/**
	 * Both folders sit under the real home folder: JobsTest deletes BACKUP_ROOT before filling it,
	 * and the licence tests read and write files in APP_FOLDER.
	 */
	static final Path BACKUP_ROOT = Path.of(HOME, "Library/Application Support/MobileSync/Backup");
	static final Path APP_FOLDER = Path.of(HOME, "Library/Application Support/ExampleVendor/PhotoSaver");

	/** Writes Info.plist and Manifest.plist as plain XML plists. */
	static Path backup(Path dir, String version, boolean encrypted, String productType) throws Exception {
		Files.createDirectories(dir);
		// The exact text of the IMEI entry matters, because JobsTest strips it with a plain string
		// replace to make a backup without one.
		Files.writeString(dir.resolve("Info.plist"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>Device Name</key><string>Test iPhone</string>"
				+ "<key>Last Backup Date</key><date>2017-05-04T10:20:30Z</date>"
				+ "<key>Product Version</key><string>" + version + "</string>"
				+ "<key>Product Type</key><string>" + productType + "</string>"
				+ "<key>IMEI</key><string>356789012345678</string></dict></plist>");
		// The boolean prints as an empty true or false element; deleting this file afterwards is
		// how the tests make an incomplete backup.
		Files.writeString(dir.resolve("Manifest.plist"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>IsEncrypted</key><" + encrypted + "/></dict></plist>");
		return dir;
	}

	/** Where a backup of that iOS version keeps the file with this hash: flat, or from iOS 10 in a two-character folder. */
	static Path stored(Path backup, String version, String hash) throws Exception {
		// Only the first two characters are parsed: "10.3" gives 10 and a folder named after the
		// first two hash characters, while "9.3" gives "9." and 9.0, so the file stays flat in the
		// backup folder.
		Path file = Float.parseFloat(version.substring(0, 2)) >= 10 ? backup.resolve(hash.substring(0, 2)).resolve(hash) : backup.resolve(hash);
		Files.createDirectories(file.getParent());
		return file;
	}

	/** Creates a table in the database with this hash and inserts the rows through parameters. */
	static void table(Path backup, String version, String hash, String create, Object[]... rows) throws Exception {
		// The SQLite driver creates the database file on connect, so calling table twice with one
		// hash adds a second table to the same database.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + stored(backup, version, hash))) {
			c.createStatement().executeUpdate("CREATE TABLE " + create);
			// The table name is the text before the first parenthesis, so "ABPerson(ROWID ...)"
			// inserts into ABPerson.
			String table = create.substring(0, create.indexOf('('));
			for (Object[] row : rows) {
				// One placeholder per value: a six-value row gives "?,?,?,?,?,?"; an empty row
				// would make repeat get -1 and throw.
				String marks = "?" + ",?".repeat(row.length - 1);
				PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES(" + marks + ")");
				for (int i = 0; i < row.length; i++) {
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		}
	}

	/** Stores a media file at the SHA-1 name of its domain path. */
	static void media(Path backup, String version, String domainPath) throws Exception {
		StringBuilder hex = new StringBuilder();
		// The file name is the lowercase hex of the SHA-1 of the UTF-8 path, with "%02x" keeping
		// the leading zero of small bytes, so each byte gives two characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(domainPath.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		// The content names its own path, so a test can tell which media file was copied where.
		Files.writeString(stored(backup, version, hex.toString()), "data of " + domainPath);
	}

	/** An iOS 10 backup with two contacts, three messages, two notes, one call, two reminders, one memo, two photos and a video. */
	static Path ios10(Path dir) throws Exception {
		String v = "10.3";
		Path b = backup(dir, v, false, "iPad6,3");
		table(b, v, CONTACTS, "ABPerson(ROWID INTEGER PRIMARY KEY, First, Last, Organization, Department, JobTitle)",
				new Object[] { 1, "Ann", "Lee", "Acme", null, null }, new Object[] { 2, "Bob", "Ray", null, null, null });
		table(b, v, CONTACTS, "ABMultiValue(UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				new Object[] { 1, 1, 3, 1, "+15550001" }, new Object[] { 2, 2, 4, 2, "bob@mail.example" });
		table(b, v, MESSAGES, "handle(ROWID INTEGER PRIMARY KEY, id, uncanonicalized_id)", new Object[] { 1, "+15550001", "+15550001" });
		table(b, v, MESSAGES, "message(ROWID INTEGER PRIMARY KEY, handle_id, date, text, is_from_me)",
				new Object[] { 1, 1, 500000000, "hello", 0 }, new Object[] { 2, 1, 500000100, "hi back", 1 },
				new Object[] { 3, 1, 500000200, "bye", 0 });
		table(b, v, NOTES, "ZNOTEBODY(Z_PK INTEGER PRIMARY KEY, ZCONTENT)", new Object[] { 1, "<div>note one</div>" }, new Object[] { 2, "note two" });
		table(b, v, CALLS_10, "ZCALLRECORD(Z_PK INTEGER PRIMARY KEY, ZADDRESS, ZDATE, ZORIGINATED, ZDURATION)",
				new Object[] { 1, "+15550001", 500000000.5, 1, 30 });
		// The first reminder has no completion date and priority 1, the second has a completion
		// value and priority 5; JobsTest reads them as Remaining and High, then Completed.
		table(b, v, CALENDAR, "CalendarItem(ROWID INTEGER PRIMARY KEY, summary, description, completion_date, start_date, priority)",
				new Object[] { 1, "Buy milk", null, null, 500000000, 1 }, new Object[] { 2, "Call bank", "soon", 500000500, 500000000, 5 });
		table(b, v, RECORDINGS, "ZRECORDING(Z_PK INTEGER PRIMARY KEY, ZPATH)", new Object[] { 1, "/var/mobile/Media/Recordings/20170504 102030.m4a" });
		// Two rows carry an image type and one a movie type, which the counts show as two photos
		// and one video.
		table(b, v, PHOTOS, "ZGENERICASSET(Z_PK INTEGER PRIMARY KEY, ZDIRECTORY, ZFILENAME, ZWIDTH, ZSORTTOKEN, ZUNIFORMTYPEIDENTIFIER)",
				new Object[] { 1, "DCIM/100APPLE", "IMG_0001.JPG", 10, 1, "public.jpeg" },
				new Object[] { 2, "DCIM/100APPLE", "IMG_0002.JPG", 10, 2, "public.jpeg" },
				new Object[] { 3, "DCIM/100APPLE", "IMG_0003.MOV", 10, 3, "com.apple.quicktime-movie" });
		for (String f : new String[] { "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.MOV" }) {
			media(b, v, "CameraRollDomain-Media/DCIM/100APPLE/" + f);
		}
		media(b, v, "MediaDomain-Media/Recordings/20170504 102030.m4a");
		return b;
	}

	/** Launches the program as its main method does and returns the instance that holds the components. */
	static MainWindow launch() throws Exception {
		// The same instance is returned so tests can read its private fields; the counts
		// themselves live in static labels of MainWindow.
		MainWindow window = new MainWindow();
		window.launch();
		int backups = get(window, "validBackupCount");
		// With no valid backup nothing is counted, so only the scan is waited out; otherwise the
		// video count must also have text.
		waitFor(() -> (backups == 0 || !MainWindow.videoCount.getText().isEmpty()) && !scanning());
		return window;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the owner's own class, so the field must be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong expected type only fails where the caller assigns the
		// result.
		return (T) field.get(owner);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 milliseconds for up to 20 seconds, then fails the test with an
		// AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Selects a backup in the combo, as the user does, and waits until RecoveryTask has set the counts. */
	static void choose(MainWindow window, Path backup) throws Exception {
		BackupComboBox combo = get(window, "backupCombo");
		BackupItem item = new BackupItem("chosen", backup.toString());
		// The question mark serves as a marker: the wait below ends only once counting has
		// replaced it with a real count.
		MainWindow.videoCount.setText("?");
		// Each call adds another item, so the combo grows by one entry per chosen backup.
		combo.addItem(item);
		combo.setSelectedItem(item);
		waitFor(() -> !MainWindow.videoCount.getText().equals("?") && !scanning());
	}

	/** Whether a RecoveryTask thread is still counting. */
	static boolean scanning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// Only an exact class name matches, so frames of nested classes such as
				// RecoveryTask$1 are not seen here.
				if (frame.getClassName().equals("RecoveryTask")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the action where a modal dialog may block it. */
	static void later(Runnable action) {
		// Queued on the event thread, so a modal dialog opened by the action blocks that thread
		// and not the test, which then finds the dialog by polling.
		SwingUtilities.invokeLater(action);
	}

	/** Waits for a dialog to show and returns it. */
	static JDialog dialog() throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Every window is checked on each poll; if several dialogs show, the last one in
				// getWindows order is kept.
				if (w instanceof JDialog && w.isShowing()) {
					found[0] = (JDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a dialog, closes it and returns the text of its labels and buttons. */
	static String dialogText() throws Exception {
		JDialog dialog = dialog();
		String text = String.join(" ", labels(dialog.getContentPane(), new ArrayList<String>()));
		// Disposing the modal dialog lets the event thread go on past the call that opened it.
		dialog.dispose();
		return text;
	}

	static List<String> labels(Container parent, List<String> texts) {
		for (Component c : parent.getComponents()) {
			// Labels with no text are skipped, and since every component is a Container, the
			// recursion below also walks into labels and buttons.
			if (c instanceof JLabel && ((JLabel) c).getText() != null) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof javax.swing.AbstractButton) {
				texts.add(((javax.swing.AbstractButton) c).getText());
			}
			if (c instanceof Container) {
				labels((Container) c, texts);
			}
		}
		return texts;
	}

	static String lastOpened() throws Exception {
		// OPEN_LOG must name a file the test environment sets up; the tests compare its last line
		// with the latest address or folder handed to the system.
		List<String> lines = Files.readAllLines(Path.of(System.getenv("OPEN_LOG")));
		return lines.get(lines.size() - 1);
	}

	static void delete(File file) {
		// listFiles gives null for a plain file or a missing path; children are deleted first,
		// because a folder is only removed once empty, and failed deletions are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
