/*
 * Checks the rules the jobs rest on: how the version in Info.plist sets the static schema flags,
 * how older message and call tables and their flag values are read, how duplicate contact names
 * are kept apart, which incomplete choices stop a recovery, and what counts as blank. Every test
 * uses its own temporary backup and one window launched once for the class; recoverAll runs a full
 * recovery and closes its dialog before the output files are read. Tests that choose a backup wait
 * for counting, so recovery never starts while the flags of an earlier backup are still in use.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

	static MainWindow window;

	@TempDir
	Path temp;

	@BeforeAll
	static void start() throws Exception {
		window = Fixtures.launch();
	}

	@Test
	void firmwareSetsTheSchemaFlagsThatPickPathsAndDates() throws Exception {
		// The flags are static and set by the last call, so each check must follow its own
		// showBackupInfo.
		BackupUtils.showBackupInfo(Fixtures.backup(temp.resolve("5"), "5.1", false, "iPhone4,1").toString());
		assertEquals(List.of(false, false, false), List.of(BackupUtils.isIos6Plus, BackupUtils.isIos7Plus, BackupUtils.isIos10Plus));
		assertEquals("/" + Fixtures.MESSAGES, BackupUtils.buildBackupPath(Fixtures.MESSAGES));
		// Before version 10 the stored number counts plain seconds: "100" gives 100000
		// milliseconds.
		assertEquals(100000L, BackupUtils.toEpochMillis("100"));

		BackupUtils.showBackupInfo(Fixtures.backup(temp.resolve("9"), "9.3", false, "iPhone8,1").toString());
		assertEquals(List.of(true, true, false), List.of(BackupUtils.isIos6Plus, BackupUtils.isIos7Plus, BackupUtils.isIos10Plus));
		assertEquals("/" + Fixtures.MESSAGES, BackupUtils.buildBackupPath(Fixtures.MESSAGES));

		BackupUtils.showBackupInfo(Fixtures.backup(temp.resolve("10"), "10.3", false, "iPhone9,1").toString());
		assertEquals(List.of(true, true, true), List.of(BackupUtils.isIos6Plus, BackupUtils.isIos7Plus, BackupUtils.isIos10Plus));
		// From version 10 the path gains a folder named after the first two characters of the
		// hash.
		assertEquals("/3d/" + Fixtures.MESSAGES, BackupUtils.buildBackupPath(Fixtures.MESSAGES));
		// From version 10 the fraction is dropped and a fixed offset is added: "5.9" counts 5
		// seconds, giving 978307205000, while an empty value gives 0.
		assertEquals(978307205000L, BackupUtils.toEpochMillis("5.9"));
		assertEquals(0L, BackupUtils.toEpochMillis(""));
	}

	@Test
	void ios9CallsComeFromTheCallTableWithFlagsZeroAndOne() throws Exception {
		String v = "9.3";
		Path b = Fixtures.backup(temp.resolve("b"), v, false, "iPhone8,1");
		// In the call table flags 0 reads as Incoming and 1 as Outgoing, and dates are plain
		// seconds: 1400000000 gives 1400000000000 milliseconds.
		Fixtures.table(b, v, Fixtures.CALLS, "call(ROWID INTEGER PRIMARY KEY, address, date, flags, duration)",
				new Object[] { 1, "+15550002", 1400000000, 0, 12 }, new Object[] { 2, "+15550003", 1400000100, 1, 7 });
		Fixtures.choose(window, b);
		assertEquals("2", MainWindow.historyCount.getText());

		Path out = recoverAll(b);
		List<String> calls = Files.readAllLines(out.resolve("Call-History/CallHistory.csv"));
		assertTrue(calls.contains("+15550002," + date(1400000000000L) + ",Incoming,12"));
		assertTrue(calls.contains("+15550003," + date(1400000100000L) + ",Outgoing,7"));
	}

	@Test
	void ios5MessagesAndCallsUseTheOldSchemaAndFlags() throws Exception {
		String v = "5.1";
		Path b = Fixtures.backup(temp.resolve("b"), v, false, "iPhone4,1");
		Fixtures.table(b, v, Fixtures.CONTACTS, "ABPerson(ROWID INTEGER PRIMARY KEY, First, Last, Organization, Department, JobTitle)",
				new Object[] { 1, "Cy", "Ng", null, null, null });
		Fixtures.table(b, v, Fixtures.CONTACTS, "ABMultiValue(UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				new Object[] { 1, 1, 3, 1, "+15550004" });
		// The old message table keeps the address in each row, with flags 2 for incoming and 3 for
		// outgoing; group_member ties group 1 to the same number.
		Fixtures.table(b, v, Fixtures.MESSAGES, "message(ROWID INTEGER PRIMARY KEY, address, date, text, flags, group_id)",
				new Object[] { 1, "+15550004", 1300000000, "old in", 2, 1 }, new Object[] { 2, "+15550004", 1300000100, "old out", 3, 1 });
		Fixtures.table(b, v, Fixtures.MESSAGES, "group_member(ROWID INTEGER PRIMARY KEY, group_id, address)", new Object[] { 1, 1, "+15550004" });
		// In this old schema flags 4 reads as Incoming and 5 as Outgoing, not 0 and 1 as in
		// version 9.
		Fixtures.table(b, v, Fixtures.CALLS, "call(ROWID INTEGER PRIMARY KEY, address, date, flags, duration)",
				new Object[] { 1, "+15550004", 1300000000, 4, 3 }, new Object[] { 2, "+15550004", 1300000200, 5, 9 });
		Fixtures.choose(window, b);
		assertEquals(List.of("2", "2"), List.of(MainWindow.textCount.getText(), MainWindow.historyCount.getText()));

		Path out = recoverAll(b);
		String texts = Files.readString(out.resolve("Text-Messages/textmessages-backup.txt"));
		assertTrue(texts.contains("+15550004," + date(1300000000000L) + ",old in,Incoming"));
		assertTrue(texts.contains("+15550004," + date(1300000100000L) + ",old out,Outgoing"));
		String html = Files.readString(out.resolve("Text-Messages/textmessages-backup.html"));
		// The heading names the contact whose number matches the group's address, here Cy Ng.
		assertTrue(html.contains("Text Message communication with Cy Ng") && html.contains("<div class='outgoing'>old out</div>")
				&& html.contains("<div class='incoming'>old in</div>"));
		List<String> calls = Files.readAllLines(out.resolve("Call-History/CallHistory.csv"));
		assertTrue(calls.contains("+15550004," + date(1300000000000L) + ",Incoming,3"));
		assertTrue(calls.contains("+15550004," + date(1300000200000L) + ",Outgoing,9"));
	}

	@Test
	void twoContactsWithTheSameNameGetTwoCards() throws Exception {
		String v = "10.3";
		Path b = Fixtures.backup(temp.resolve("b"), v, false, "iPhone9,1");
		Fixtures.table(b, v, Fixtures.CONTACTS, "ABPerson(ROWID INTEGER PRIMARY KEY, First, Last, Organization, Department, JobTitle)",
				new Object[] { 1, "Ann", "Lee", null, null, null }, new Object[] { 2, "Ann", "Lee", null, null, null });
		Fixtures.table(b, v, Fixtures.CONTACTS, "ABMultiValue(UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				new Object[] { 1, 1, 3, 1, "+15550005" }, new Object[] { 2, 2, 3, 2, "+15550006" });
		Fixtures.choose(window, b);
		Path out = recoverAll(b);
		assertTrue(Files.readString(out.resolve("Contacts/vCards/Ann Lee.vcf")).contains("TEL;CHARSET=UTF-8;TYPE=CELL:+15550005"));
		// Property 3 gives a TEL line, and labels 1 and 2 give TYPE=CELL and TYPE=HOME.
		assertTrue(Files.readString(out.resolve("Contacts/vCards/Ann Lee-1.vcf")).contains("TEL;CHARSET=UTF-8;TYPE=HOME:+15550006"));
	}

	@Test
	void incompleteBackupsAndMissingChoicesAreRefused() throws Exception {
		Path incomplete = Fixtures.BACKUP_ROOT.resolve("incomplete");
		Fixtures.backup(incomplete, "10.3", false, "iPhone9,1");
		Files.delete(incomplete.resolve("Manifest.plist"));
		// The description of a backup without Manifest.plist is the text "false"; the folder is
		// removed again because it sits in the shared default folder.
		assertEquals("false", BackupUtils.getBackupDescription("incomplete", false));
		Fixtures.delete(incomplete.toFile());

		BackupComboBox combo = Fixtures.get(window, "backupCombo");
		AbstractButton recover = Fixtures.get(window, "recoverButton");
		((StyledTextField) Fixtures.get(window, "folderField")).setText("");
		// Index 0 holds no backup, so recovery is refused with a request to pick one.
		combo.setSelectedIndex(0);
		Fixtures.later(recover::doClick);
		assertTrue(Fixtures.dialogText().startsWith("Please select a backup "));

		// A folder without Info.plist is refused the same way.
		Fixtures.choose(window, Files.createDirectories(temp.resolve("no-info")));
		Fixtures.later(recover::doClick);
		assertTrue(Fixtures.dialogText().startsWith("Please select a backup "));

		Fixtures.choose(window, Fixtures.backup(temp.resolve("b"), "10.3", false, "iPhone9,1"));
		Fixtures.later(recover::doClick);
		assertTrue(Fixtures.dialogText().startsWith("Please select a folder to extract the data to "));
		// After a refusal the button stays enabled for another try.
		assertTrue(recover.isEnabled());
	}

	@Test
	void blankMeansNullTheWordNullOrOnlySpaces() {
		assertTrue(InputValidator.isBlank(null));
		// The literal word NULL counts as blank as well, and so does text made only of whitespace.
		assertTrue(InputValidator.isBlank("NULL"));
		assertTrue(InputValidator.isBlank(" \t "));
		assertFalse(InputValidator.isBlank(" a "));
	}

	/** Runs a full recovery, as an upgraded copy would, and closes the result dialog. */
	private Path recoverAll(Path backup) throws Exception {
		// Every call writes into the same "out" folder of the test, so each test runs it once.
		Path out = Files.createDirectories(temp.resolve("out"));
		new Thread(new PhoneDataRecovery(backup.toString(), out.toString(), false, true, window)).start();
		// Waiting for the final dialog waits for the recovery to end before any file is read.
		Fixtures.dialogText();
		return out;
	}

	private static String date(long millis) {
		// Formats with the default locale and time zone, so expected texts are built as the
		// program builds them.
		return new java.text.SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz").format(new java.util.Date(millis));
	}
}
