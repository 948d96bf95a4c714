import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <h1>Threaded Recovery Task</h1>
 * 
 * Detects the device type and shows the matching icon.<br/>
 * 
 * Shows "--" on all labels if the backup is encrypted.<br/>
 * 
 * Otherwise counts the contents of each database in the backup and shows the
 * counts on the main window.<br/>
 * 
 * Runs in the background.
 */

public final class RecoveryTask implements Runnable {

	private Connection dbConnection = null; // Database Connection Object
	private ResultSet resultSet = null; // Result Set Object
	private Statement statement = null; // Statement Object

	private String backupPath = null; // Holds backup path
	private MainWindow frame = null; // Main frame object

	/** Performs the scan in the background */
	@Override
	public final void run() {

		detectDeviceType(); // Detect device type

		// Clear all count labels
		MainWindow.contactsCount.setText("  ");
		MainWindow.textCount.setText("  ");
		MainWindow.photoCount.setText("  ");
		MainWindow.videoCount.setText("  ");
		MainWindow.notesCount.setText("  ");
		MainWindow.historyCount.setText("  ");
		MainWindow.remindersCount.setText("  ");
		MainWindow.voiceMemoCount.setText("  ");

		// Disable buttons and start progress bar
		frame.setLoadingVisible(true);
		frame.setMessage("Scanning...");

		// Sleep for 1 second
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		boolean encrypted = false;
		File manifestFile = new File(backupPath + "/Manifest.plist");
		try {
			// Parse Manifest file to check encryption status
			NSDictionary rootDict = (NSDictionary) PropertyListParser
					.parse(manifestFile);
			Object isEncrypted = rootDict.objectForKey("IsEncrypted");

			if (isEncrypted.toString().equalsIgnoreCase("true")) {
				// Encrypted backup. Skipping database extraction

				MainWindow.contactsCount.setText("--");
				MainWindow.textCount.setText("--");
				MainWindow.photoCount.setText("--");
				MainWindow.videoCount.setText("--");
				MainWindow.notesCount.setText("--");
				MainWindow.historyCount.setText("--");
				MainWindow.remindersCount.setText("--");
				MainWindow.voiceMemoCount.setText("--");
				encrypted = true;
			}
		} catch (Exception e) {
		}

		if (!encrypted) {
			// Open Connection to the database and select and count all
			// contacts
			try {
				File dbFile = new File(backupPath
						+ BackupUtils
								.buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Contacts FROM (SELECT ROWID, "
										+ "(CASE WHEN LENGTH(First)<1 THEN 'Unknown' ELSE Replace(First, ',', ':')"
										+ " END) "
										+ "AS fName, Replace(Last, ',', ':') AS lName, GROUP_CONCAT("
										+ "Replace(ABMultiValue.value, ',',':'), ' | ') AS Contacts,"
										+ " record_id FROM ABPerson LEFT OUTER JOIN "
										+ "ABMultiValue ON ROWID=record_id GROUP BY "
										+ "ABPerson.ROWID ORDER BY fName, lName)");
						MainWindow.contactsCount.setText(resultSet
								.getString("Contacts"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.contactsCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.contactsCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.contactsCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "contact information.");
			}

			// Open Connection to the database and select and count all SMS
			try {
				File dbFile = new File(backupPath
						+ BackupUtils
								.buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						if (BackupUtils.isIos6Plus) {
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS Texts FROM "
											+ "(SELECT DISTINCT m.ROWID AS RowId, "
											+ "CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, "
											+ "m.date AS MsgDate, m.text AS Msg, (CASE m.is_from_me "
											+ "WHEN 1 THEN 'Outgoing' WHEN 0 THEN 'Incoming' ELSE '-' END) "
											+ "AS MFlag FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0)");
						} else {
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS Texts FROM "
											+ "(SELECT DISTINCT m.ROWID, m.address, "
											+ "m.date, m.text, m.flags FROM message m "
											+ "WHERE m.ROWID >0 AND m.address IS NOT NULL)");
						}
						MainWindow.textCount
								.setText(resultSet.getString("Texts"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.textCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.textCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.textCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "text-message information.");
			}

			// Open Connection to the database and select and count all notes
			try {
				File dbFile = new File(backupPath
						+ BackupUtils
								.buildBackupPath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Notes "
										+ "FROM (SELECT DISTINCT "
										+ "ZCONTENT FROM ZNOTEBODY)");
						MainWindow.notesCount
								.setText(resultSet.getString("Notes"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.notesCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.notesCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.notesCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover notes information.");
			}

			// Open Connection to the database and select and count all history
			try {
				File dbFile = null;
				if (BackupUtils.isIos10Plus) {
					dbFile = new File(backupPath
							+ BackupUtils
									.buildBackupPath("5a4935c78a5255723f707230a451d79c540d2741"));
				} else {
					dbFile = new File(backupPath
							+ BackupUtils
									.buildBackupPath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"));
				}
				if (dbFile.exists()) {
					Connection connection = null;
					if (BackupUtils.isIos10Plus) {
						connection = openDatabase(backupPath
										+ BackupUtils
												.buildBackupPath("5a4935c78a5255723f707230a451d79c540d2741"));
					} else {
						connection = openDatabase(backupPath
										+ BackupUtils
												.buildBackupPath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"));
					}
					if (dbConnection != null) {
						statement = connection.createStatement();
						if (BackupUtils.isIos10Plus) {
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS History FROM (SELECT DISTINCT"
											+ " Z_PK FROM ZCALLRECORD)");
						} else {
							resultSet = statement
									.executeQuery("SELECT COUNT (*) AS History FROM "
											+ "(SELECT m.address, "
											+ "m.date, m.flags, m.duration from call m "
											+ "ORDER BY m.date DESC)");
						}
						MainWindow.historyCount.setText(resultSet
								.getString("History"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.historyCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.historyCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.historyCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "call history information.");
			}

			// Open Connection to the database and select and count all reminders
			try {
				File dbFile = new File(backupPath
						+ BackupUtils
								.buildBackupPath("2041457d5fe04d39d0ab481178355df6781e6858"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("2041457d5fe04d39d0ab481178355df6781e6858"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Reminder FROM (SELECT summary, "
										+ "description, completion_date, start_date, priority FROM CalendarItem)");
						MainWindow.remindersCount.setText(resultSet
								.getString("Reminder"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.remindersCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.remindersCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.remindersCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "reminders information.");
			}

			// Open Connection to the database and select and count all voice memos
			try {
				File dbFile = new File(backupPath
						+ BackupUtils
								.buildBackupPath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS VMCount FROM "
										+ "(SELECT DISTINCT ZPATH FROM ZRECORDING)");
						MainWindow.voiceMemoCount.setText(resultSet
								.getString("VMCount"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.voiceMemoCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.voiceMemoCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.voiceMemoCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "voice memo information.");
			}

			// Open Connection to the database and select and count all photos
			try {
				File dbFile = new File(backupPath + "/bedec6d42efe57123676bfa31e98ab68b713195f");
				File photosDbFile = new File(backupPath + BackupUtils
						.buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath + "/bedec6d42efe57123676bfa31e98ab68b713195f");
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Photos "
										+ "FROM (SELECT DISTINCT primaryKey, "
										+ "directory, filename from Photo where duration = 0)");
						MainWindow.photoCount.setText(resultSet
								.getString("Photos"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.photoCount.setText("--");
					}
				} else if (photosDbFile.exists()) {
					Connection connection = openDatabase(backupPath
									+ BackupUtils
											.buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Photos FROM (SELECT DISTINCT Z_PK, "
										+ "ZDIRECTORY, ZFILENAME FROM ZGENERICASSET "
										+ "WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER != 'com.apple.quicktime-movie')");
						MainWindow.photoCount.setText(resultSet
								.getString("Photos"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.photoCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.photoCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.photoCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "photo information.");
			}

			// Open Connection to the database and select and count all videos
			try {
				File dbFile = new File(backupPath + "/bedec6d42efe57123676bfa31e98ab68b713195f");
				File photosDbFile = new File(backupPath + BackupUtils.buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
				if (dbFile.exists()) {
					Connection connection = openDatabase(backupPath + "/bedec6d42efe57123676bfa31e98ab68b713195f");
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Videos "
										+ "FROM (SELECT DISTINCT primaryKey, "
										+ "directory, filename from Photo where duration > 0)");
						MainWindow.videoCount.setText(resultSet
								.getString("Videos"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.videoCount.setText("--");
					}
				} else if (photosDbFile.exists()) {
					Connection connection = openDatabase(backupPath + BackupUtils.buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25"));
					if (dbConnection != null) {
						statement = connection.createStatement();
						resultSet = statement
								.executeQuery("SELECT COUNT (*) AS Videos FROM (SELECT DISTINCT Z_PK, "
										+ "ZDIRECTORY, ZFILENAME FROM ZGENERICASSET "
										+ "WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER='com.apple.quicktime-movie')");
						MainWindow.videoCount.setText(resultSet
								.getString("Videos"));
					} else {
						// Could not connect to database. Setting count to "--".
						MainWindow.videoCount.setText("--");
					}
				} else {
					// Could not locate the database. Setting count to "--"
					MainWindow.videoCount.setText("--");
				}
			} catch (Exception e) {
				// Could not query the database. Setting count to "--"
				MainWindow.videoCount.setText("--");
				ActivityLog
						.log("Database corrupted or encrypted. Could not recover "
								+ "video information.");
			}
		}

		closeDatabase();

		// Execution completed. Removing text and progress bar
		frame.setMessage("");
		frame.setLoadingVisible(false);
	}

	/** Constructor */
	protected RecoveryTask(String path, MainWindow frame) {
		backupPath = path;
		this.frame = frame;
	}

	/** Detect device type */
	private boolean detectDeviceType() {

		// Detect device type
		File infoFile = new File(backupPath + "/Info.plist");
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser
					.parse(infoFile);
			Object productType = rootDict.objectForKey("Product Type");

			if (productType.toString().startsWith("iPod")) {
				frame.setDeviceIcon("ipod");
			} else if (productType.toString().startsWith("iPad")) {
				frame.setDeviceIcon("ipad");
			} else {
				frame.setDeviceIcon("iphone");
			}

		} catch (Exception e) {
			ActivityLog.log("iPhone's backup is incomplete or corrupted.");
		}
		return true;
	}

	/** <p>
	 * Open Database Connection
	 * </p>
	 * 
	 * @param dbPath Database Path
	 * @return the new connection, or null if connecting fails; the previous
	 *         one is closed first
	 */
	private Connection openDatabase(String dbPath) {
		try {
			Class.forName("org.sqlite.JDBC");
			closeDatabase();
			dbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
		} catch (Exception e) {
			ActivityLog
					.log("Could not connect to the database. iPhone Database corrupted or encrypted.");
		}
		return dbConnection;
	}

	/** Closes the current connection, and with it its statement and result set */
	private void closeDatabase() {
		try {
			if (dbConnection != null) {
				dbConnection.close();
			}
		} catch (SQLException e) {
		}
		dbConnection = null;
	}

}
