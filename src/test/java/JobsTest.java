/*
 * Runs each job of the program through one shared window, launched once after the default backup
 * folder is emptied and given one whole backup and one without Manifest.plist. Selection goes
 * through Fixtures.choose, clicks run through Fixtures.later, and every dialog is read and closed
 * with Fixtures.dialogText, so the modal dialog never blocks the next test. Results are read from
 * the static labels of MainWindow and from files written into the per-test temporary folder. As
 * the window and its labels are shared, each test sets up the selection and fields it checks
 * instead of relying on an earlier test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the classes as MainWindow joins them. */
class JobsTest {

	static MainWindow window;

	/**
	 * A fresh folder is injected for each test method, so every test's "b" and "out" start empty.
	 */
	@TempDir
	Path temp;

	@BeforeAll
	static void start() throws Exception {
		// Empties the real default backup folder, so the listing holds only the two backups made
		// next.
		Fixtures.delete(Fixtures.BACKUP_ROOT.toFile());
		Fixtures.ios10(Fixtures.BACKUP_ROOT.resolve("whole"));
		Fixtures.backup(Fixtures.BACKUP_ROOT.resolve("partial"), "10.3", false, "iPhone9,1");
		// Without Manifest.plist this backup counts as incomplete, and the first test checks it is
		// left out of the list.
		Files.delete(Fixtures.BACKUP_ROOT.resolve("partial/Manifest.plist"));
		window = Fixtures.launch();
	}

	@Test
	void startListsWholeBackupsUnregistered() throws Exception {
		BackupComboBox combo = Fixtures.get(window, "backupCombo");
		// The label is built with the short date and time style of the default locale, so the
		// expected text is formatted the same way.
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(Date.from(Instant.parse("2017-05-04T10:20:30Z")));
		// Index 0 holds another entry, so the whole backup is the second item.
		assertEquals("Test iPhone (" + date + ")", combo.getItemAt(1).toString());
		for (int i = 0; i < combo.getItemCount(); i++) {
			assertFalse(((BackupItem) combo.getItemAt(i)).path.endsWith("partial"));
		}
		// The count is 1, not 2, because the backup without Manifest.plist is not counted.
		assertEquals("Default backup folder has 1 backups", ((JLabel) Fixtures.get(window, "defaultFolderLabel")).getText());
		// No licence file exists, so the frame title marks the copy as unregistered.
		assertTrue(((JFrame) Fixtures.get(window, "cachedFrame")).getTitle().contains("(Unregistered)"));
	}

	@Test
	void choosingABackupShowsDetailsAndCounts() throws Exception {
		Fixtures.choose(window, Fixtures.ios10(temp.resolve("b")));
		assertEquals("Test iPhone", MainWindow.deviceValue.getText());
		assertEquals("10.3", MainWindow.firmwareValue.getText());
		assertEquals("356789012345678", MainWindow.imeiValue.getText());
		assertTrue(MainWindow.dateValue.getText().contains("2017"));
		assertEquals("Unencrypted", MainWindow.statusValue.getText());
		// The fixture's product type leads to the icon held in field ipadIcon, compared by
		// identity.
		assertSame(Fixtures.get(window, "ipadIcon"), ((JLabel) Fixtures.get(window, "deviceIconLabel")).getIcon());
		// The order is contacts, texts, notes, calls, reminders, voice memos, photos and videos,
		// matching the rows ios10 creates.
		assertEquals(List.of("2", "3", "2", "1", "2", "1", "2", "1"), counts());
		// Every descriptor of this process is resolved through /proc, and none may still point
		// into the temp folder once counting ends, meaning the databases were closed.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(temp.toString()), "left open: " + fd.getCanonicalPath());
		}

		Fixtures.choose(window, Fixtures.backup(temp.resolve("e"), "10.3", true, "iPod7,1"));
		assertEquals("Encrypted", MainWindow.statusValue.getText());
		// Nothing is counted in an encrypted backup, so every count shows two dashes.
		assertEquals(List.of("--", "--", "--", "--", "--", "--", "--", "--"), counts());

		Path wifiOnly = Fixtures.backup(temp.resolve("w"), "10.3", false, "iPad6,3");
		Path info = wifiOnly.resolve("Info.plist");
		// Removing the IMEI entry gives a backup without that key, which must show an empty IMEI.
		Files.writeString(info, Files.readString(info).replace("<key>IMEI</key><string>356789012345678</string>", ""));
		Locale locale = Locale.getDefault();
		// Choosing under a German default locale checks that the date is still read and shown; the
		// locale is restored in finally so later tests keep the default.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Clearing the date first keeps the later check from passing on the previous backup's
			// text.
			MainWindow.dateValue.setText("");
			Fixtures.choose(window, wifiOnly);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(List.of("Test iPhone", "", "Unencrypted"),
				List.of(MainWindow.deviceValue.getText(), MainWindow.imeiValue.getText(), MainWindow.statusValue.getText()));
		assertTrue(MainWindow.dateValue.getText().contains("2017"));
	}

	static List<String> counts() {
		return List.of(MainWindow.contactsCount.getText(), MainWindow.textCount.getText(), MainWindow.notesCount.getText(),
				MainWindow.historyCount.getText(), MainWindow.remindersCount.getText(), MainWindow.voiceMemoCount.getText(),
				MainWindow.photoCount.getText(), MainWindow.videoCount.getText());
	}

	@Test
	void recoverUnregisteredCopiesOnePhoto() throws Exception {
		Fixtures.choose(window, Fixtures.ios10(temp.resolve("b")));
		Path out = Files.createDirectories(temp.resolve("out"));
		((StyledTextField) Fixtures.get(window, "folderField")).setText(out.toString());
		AbstractButton recover = Fixtures.get(window, "recoverButton");
		// The click opens a modal dialog, so it runs on the event thread while this thread waits
		// for the dialog.
		Fixtures.later(recover::doClick);
		assertTrue(Fixtures.dialogText().contains("Unregistered version will recover only 1 photo"));
		// Only a Pictures folder with one file may appear, though the backup holds two photos, a
		// video and other data.
		assertEquals(1, out.resolve("Pictures").toFile().list().length);
		assertEquals(List.of("Pictures"), List.of(out.toFile().list()));
	}

	@Test
	void recoverFullWritesEveryKindOfData() throws Exception {
		Path backup = Fixtures.ios10(temp.resolve("b"));
		Fixtures.choose(window, backup);
		Path out = Files.createDirectories(temp.resolve("out"));
		// Runs the recovery job directly on its own thread with the same arguments
		// RulesTest.recoverAll uses, and waits for its final dialog.
		new Thread(new PhoneDataRecovery(backup.toString(), out.toString(), false, true, window)).start();
		assertTrue(Fixtures.dialogText().contains("Data Recovered Successfully"));

		// Three lines: a header and one per contact.
		assertEquals(3, Files.readAllLines(out.resolve("Contacts/contacts-backup.csv")).size());
		assertTrue(Files.readString(out.resolve("Contacts/contacts-backup.csv")).contains("Ann,Lee,+15550001"));
		assertTrue(Files.readString(out.resolve("Contacts/vCards/Bob Ray.vcf")).contains("EMAIL;CHARSET=UTF-8;TYPE=HOME:bob@mail.example"));
		assertTrue(Files.exists(out.resolve("Contacts/vCards/Ann Lee.vcf")));
		String texts = Files.readString(out.resolve("Text-Messages/textmessages-backup.txt"));
		// The message and the first reminder both store 500000000, which the program turns into
		// 1478307200000 milliseconds; formatting that value with the program's pattern gives the
		// expected text.
		String sent = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz").format(new Date(1478307200000L));
		assertTrue(texts.contains("--------- SMS 3 ---------") && texts.contains("hi back") && texts.contains("Outgoing")
				&& texts.contains("+15550001," + sent + ",hello,Incoming"));
		assertTrue(Files.readString(out.resolve("Text-Messages/textmessages-backup.html")).contains("<div class='outgoing'>hi back</div>"));
		assertEquals(2, out.resolve("Pictures").toFile().list().length);
		assertTrue(Files.exists(out.resolve("Videos/IMG_0003.MOV")));
		String notes = Files.readString(out.resolve("Notes/notes-backup.txt"));
		assertTrue(notes.contains("note one") && notes.contains("--------- Note 2 ---------"));
		assertTrue(Files.readString(out.resolve("Notes/notes-backup.html")).contains("note two"));
		List<String> calls = Files.readAllLines(out.resolve("Call-History/CallHistory.csv"));
		assertEquals(2, calls.size());
		// ZORIGINATED 1 reads as Outgoing, followed by the 30 from ZDURATION.
		assertTrue(calls.get(1).startsWith("+15550001,") && calls.get(1).endsWith(",Outgoing,30"));
		// The call's number matches Ann Lee's contact entry, so the HTML page shows the name
		// instead of the number.
		assertTrue(Files.readString(out.resolve("Call-History/CallHistory.html")).contains("<td>Ann Lee</td>"));
		List<String> reminders = Files.readAllLines(out.resolve("Reminders/Reminders.csv"));
		assertEquals(3, reminders.size());
		// A null description leaves an empty field, no completion date reads as Remaining, and
		// priority 1 reads as High.
		assertEquals("Buy milk,,Remaining," + sent + ",High", reminders.get(1));
		assertTrue(reminders.get(2).startsWith("Call bank,soon,Completed,"));
		assertTrue(Files.readString(out.resolve("Reminders/Reminders.html")).contains("<td>Call bank</td>"));
		// The memo keeps its bytes but gets a new name, built from the digits of the recording's
		// file name, and the .m4r extension.
		assertEquals("data of MediaDomain-Media/Recordings/20170504 102030.m4a",
				Files.readString(out.resolve("Voice-Memos/05-04-2017-10-20-30.m4r")));
	}

	@Test
	void recoverEncryptedShowsDialogAndWritesNothing() throws Exception {
		Path backup = Fixtures.backup(temp.resolve("e"), "10.3", true, "iPhone9,1");
		Path out = Files.createDirectories(temp.resolve("out"));
		new Thread(new PhoneDataRecovery(backup.toString(), out.toString(), true, false, window)).start();
		assertTrue(Fixtures.dialogText().contains("This iPhone's backup is encrypted."));
		// An encrypted backup writes nothing at all into the output folder.
		assertEquals(0, out.toFile().list().length);
	}

	@Test
	void registerWithWrongKeyIsRefused() throws Exception {
		((StyledTextField) Fixtures.get(window, "emailField")).setText("user@mail.example");
		((StyledTextField) Fixtures.get(window, "serialField")).setText("WRONG-KEY");
		AbstractButton register = Fixtures.get(window, "registerButton");
		Fixtures.later(register::doClick);
		assertTrue(Fixtures.dialogText().contains("Registration unsuccessful."));
		// A refused key must not leave a licence file behind.
		assertFalse(Files.exists(Fixtures.APP_FOLDER.resolve("license.txt")));

		Path license = Fixtures.APP_FOLDER.resolve("license.txt");
		String other = "ABCDEFGHIJKLMNOPQRSTPS10OSX";
		// The file holds the e-mail and three digests, built here from a software id other than
		// this machine's, so hasLicense must reject it.
		Files.writeString(license, String.join(BackupUtils.LINE_SEPARATOR, "user@mail.example",
				LicenseManager.mixedDigest(other), LicenseManager.mixedDigest(other + "x"), LicenseManager.mixedDigest("key")));
		try {
			assertFalse(LicenseManager.hasLicense());
		} finally {
			// Deleted in finally, so a failed check does not leave a licence for the other tests.
			Files.delete(license);
		}
	}

	@Test
	void upgradeWithWrongKeyIsRefused() throws Exception {
		((StyledTextField) Fixtures.get(window, "upgradeEmailField")).setText("user@mail.example");
		((StyledTextField) Fixtures.get(window, "upgradeKeyField")).setText("WRONG-KEY");
		AbstractButton upgrade = Fixtures.get(window, "upgradeButton");
		Fixtures.later(upgrade::doClick);
		assertTrue(Fixtures.dialogText().contains("Upgrade unsuccessful."));
		assertFalse(Files.exists(Fixtures.APP_FOLDER.resolve("upgrade.txt")));
	}

	@Test
	void softwareIdIsKeptPerMachineAndCopied() throws Exception {
		Path sidFile = Fixtures.APP_FOLDER.resolve("sid.txt");
		String sid = BackupUtils.getSid();
		// The id ends in the same suffix as the one in the licence test.
		assertTrue(sid.endsWith("PS10OSX"));
		assertEquals(sid, Files.readString(sidFile));
		assertEquals(sid, BackupUtils.getSid());
		// Overwriting the stored id with another one does not take: getSid returns the machine's
		// id again and rewrites the file with it.
		Files.writeString(sidFile, "ABCDEFGHIJKLMNOPQRSTPS10OSX");
		assertEquals(sid, BackupUtils.getSid());
		assertEquals(sid, Files.readString(sidFile));

		assertEquals(sid, ((StyledTextField) Fixtures.get(window, "softwareIdField")).getText());
		((AbstractButton) Fixtures.get(window, "copyIdButton")).doClick();
		assertEquals(sid, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void linksAndOpenRecoveredDataReachTheSystem() throws Exception {
		JLabel help = Fixtures.get(window, "helpLabel");
		// A synthetic mouse release is enough, since the link listener acts on release and not on
		// click.
		help.dispatchEvent(new MouseEvent(help, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		assertEquals("http://www.restorix.example/help", Fixtures.lastOpened());

		// Opens the result dialog on the event thread, as it is modal; its open button hands the
		// given folder to the system.
		Fixtures.later(() -> window.showBackupDialog(temp.toString(), true, false, true));
		JDialog dialog = Fixtures.dialog();
		((AbstractButton) Fixtures.get(dialog, "openButton")).doClick();
		dialog.dispose();
		assertEquals(temp.toString(), Fixtures.lastOpened());
	}
}
