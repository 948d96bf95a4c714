/*
 * Recovers photos, videos and personal data from an unencrypted device backup folder into category
 * folders under the output folder, working on a separate thread through run(). run checks the
 * backup manifest for encryption, copies photos, and only when full recovery is chosen runs the
 * contact, message, video, note, call, reminder and voice memo steps in a fixed order before
 * reporting through the UI. Each step opens one SQLite database from the backup with openDatabase,
 * which replaces the single shared connection, and writes CSV, text, HTML or vCard files, or
 * copies media files found by hashing their domain-relative path with SHA-1. A failing step logs,
 * clears the shared success flag and lets later steps run. The contact-name map built by the
 * text-message step is reused by the call-history step.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * Recovers photos, videos, contacts, messages, notes, call history, reminders and voice memos
 * from a device backup. Implements runnable so the UI can show a loading indicator while the
 * data is being recovered.
 *
 */
public final class PhoneDataRecovery implements Runnable {
    /**
     * Set true by the constructor and again at the start of run; failing steps set it false and
     * nothing later sets it back, so one failure marks the whole run as failed in the final
     * dialog. Some missing-database branches only log and leave it unchanged.
     */
    private boolean succeeded;
    /**
     * The one live database connection. openDatabase closes the previous connection before opening
     * the next, so statements and result sets from an earlier step are unusable after a later
     * open. Callers test this field, not the returned value, to see whether opening worked.
     */
    private Connection conn = null;
    /**
     * Main result set of the current step; each step reassigns it, and it stops working once the
     * connection is replaced.
     */
    private ResultSet rs = null;
    /**
     * Maps an address-book value, exactly as stored, to "First Last". Only recoverTextMessages
     * fills it; recoverCallHistory runs later in run and reads it, so call history shows names
     * only when the text-message step loaded the map first. Duplicate values keep the name put
     * last.
     */
    private HashMap<String, String> contacts = new HashMap<String, String>();
    /**
     * Main statement of the current step, created from the connection just opened and replaced by
     * the next step.
     */
    private Statement stmt = null;
    private String inputFolder = null;
    private String outputFolder = null;
    /**
     * Last vCard path checked for a clash in recoverContactCards.
     */
    private File vcfFile;
    /**
     * Records which photo library database was found. run and recoverVideos set both flags
     * together; the media database is preferred when both files exist, and both stay false when
     * neither does.
     */
    private boolean isMediaDB = false;
    private boolean isCameraDomain = false;
    /**
     * Source of the latest copy made by copyMediaFile.
     */
    private File fileToCopy;
    /**
     * Destination of the latest copy made by copyMediaFile, inside the Pictures or Videos folder.
     */
    private File fileToWrite;
    /**
     * Source and destination of the latest voice memo copy.
     */
    private File memoFileToCopy;
    private File memoFileToWrite;
    /**
     * Prefix hashed with the media directory and file name in copyMediaFile to find the file
     * inside the backup. It must match the database chosen, so it is reassigned together with
     * isMediaDB and isCameraDomain.
     */
    private String domain = "MediaDomain-Media";
    /**
     * When true, every row loop handles only its first row and skips the rest while still reading
     * through them, giving one sample item per category; text messages keep only the first message
     * of the first conversation.
     */
    private boolean recoverLastData = false;
    /**
     * When false, run recovers photos only and skips every other step.
     */
    private boolean fullRecovery = false;
    private MainWindow ui;

    /**
     * Shared by the message, SMS, reminder and call-history steps; output is month abbreviation,
     * two-digit day, year, 24-hour time, AM/PM marker and zone name in the default locale and time
     * zone.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz");

    /**
     * Constructor to receive the backup and destination path, and accordingly set the options.
     * @param inputPath
     * @param outputPath
     * @param recoverLastData
     * @param fullRecovery
     * @param ui
     */
    protected PhoneDataRecovery(
            String inputPath,
            String outputPath,
            boolean recoverLastData,
            boolean fullRecovery,
            MainWindow ui) {

        // The object starts out successful; run resets this flag again before its steps.
        this.succeeded = true;
        this.inputFolder = inputPath;
        this.outputFolder = outputPath;
        this.recoverLastData = recoverLastData;
        this.fullRecovery = fullRecovery;
        this.ui = ui;
    }

    /**
     * Executed where the thread starts to execute.
     */
    @Override
    public final void run() {

        // An encrypted or unreadable manifest stops the run before any output is written, and the
        // loading indicator is never shown.
        if (this.isEncrypted()) {

            this.ui.showEncryptedDialog();
            return;
        }

        // Reset so a second run on the same instance starts from success.
        this.succeeded = true;

        this.ui.setLoadingVisible(true);
        this.ui.setMessage("Recovering Photos...");

        try {

            // recover imported pictures and videos
            String sqlDatabasePath = inputFolder
                    + "/bedec6d42efe57123676bfa31e98ab68b713195f";
            // The media database lives at a flat path directly under the backup folder, while the
            // camera roll database path is built by BackupUtils.buildBackupPath; both are checked,
            // in that order.
            String sqlCameraRollPath = inputFolder
                    + BackupUtils
                            .buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

            File dbFile = new File(sqlDatabasePath);
            File psFile = new File(sqlCameraRollPath);

            // Counts rows handled, so recoverLastData can stop after the first.
            int indexPath = 0;

            // The media database wins when both files exist. When neither exists both flags keep
            // their earlier values, which are false on a fresh instance, and the final else logs
            // that photos weren't found.
            if (dbFile.exists()) {
                this.isMediaDB = true;
                this.isCameraDomain = false;
                // The domain must match the chosen database, since copyMediaFile hashes it into
                // every backup file name.
                domain = "MediaDomain-Media";
            } else if (psFile.exists()) {
                this.isMediaDB = false;
                this.isCameraDomain = true;
                domain = "CameraRollDomain-Media";
            }

            if (this.isMediaDB) {

                sqlDatabasePath = inputFolder
                        + "/bedec6d42efe57123676bfa31e98ab68b713195f";

                // openDatabase stores the new connection in conn, which is what the next check
                // tests; a failed open leaves conn null.
                Connection dbconn = openDatabase(sqlDatabasePath);

                if (conn != null) {

                    stmt = dbconn.createStatement();
                    // duration = 0 keeps still images only; recoverVideos reads the same table
                    // with duration > 0.
                    rs = stmt
                            .executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration = 0");

                    while (rs.next()) {

                        // Only the first row passes when recoverLastData is set; continue skips
                        // later rows without leaving the loop. Example: five rows give one copy,
                        // and rows two to five are read and skipped.
                        if (recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;
                        // true sends the file to the Pictures folder.
                        copyMediaFile(rs.getString("directory"), rs.getString("filename"), true);
                    }

                }

            } else if (this.isCameraDomain) {

                sqlCameraRollPath = inputFolder + BackupUtils
                        .buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

                Connection dbconn = openDatabase(sqlCameraRollPath);

                if (conn != null) {

                    stmt = dbconn.createStatement();
                    // Rows with zero width or zero sort token are left out, and the movie type
                    // identifier is excluded here; recoverVideos selects exactly that type
                    // instead.
                    rs = stmt.executeQuery(
"SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER != 'com.apple.quicktime-movie'");

                    while (rs.next()) {

                        if (recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;
                        copyMediaFile(rs.getString("ZDIRECTORY"), rs.getString("ZFILENAME"), true);
                    }

                } else {

                  // Reached when the camera roll file exists but the connection could not be
                  // opened.
                  ActivityLog.log("Database corrupted or encrypted. Could not recover photos information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate photos.");
            }

        } catch (Exception ex) {

            // Any SQL or I/O error ends the photo step only; the later steps still run and the
            // final dialog reports failure.
            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover photos information.");
        }

        // The order matters: recoverTextMessages fills the contacts map that recoverCallHistory
        // reads afterwards.
        if (fullRecovery) {

            this.ui.setMessage("Recovering Contacts...");

            // recover contacts
            recoverContactList(this.inputFolder);
            recoverContactCards(this.inputFolder);

            this.ui.setMessage("Recovering Text Messages...");

            // recover sms history
            recoverSmsText(this.inputFolder);
            recoverTextMessages(this.inputFolder);

            this.ui.setMessage("Recovering Videos...");

            // recover imported videos
            recoverVideos(this.inputFolder);

            this.ui.setMessage("Recovering Notes...");

            // recover notes
            recoverNotes(this.inputFolder);

            this.ui.setMessage("Recovering Call History...");

            // recover call history
            recoverCallHistory(this.inputFolder);

            this.ui.setMessage("Recovering Reminders...");

            // recover reminders
            recoverReminders(this.inputFolder);

            this.ui.setMessage("Recovering Voice Memos...");

            // recover voice memos
            recoverVoiceMemos(this.inputFolder);
        }

        // Releases the connection left open by the last step that ran.
        closeDatabase();

        // hide actual progress and display completed message.
        this.ui.setLoadingVisible(false);
        // The dialog gets the accumulated success flag together with the chosen options.
        this.ui.showBackupDialog(outputFolder, recoverLastData, fullRecovery, succeeded);
    }

    /**
     * Treats the backup as unencrypted only when Manifest.plist parses and its IsEncrypted value
     * prints as "false" in any letter case. A missing file, a parse error or any failure while
     * reading the value lands in the catch and counts as encrypted, so run stops on an unreadable
     * manifest rather than trying to read its databases.
     */
    private boolean isEncrypted() {

        String backupManifestFile = this.inputFolder + "/Manifest.plist";
        File backupLocation = new File(backupManifestFile);

        String isEncrypted = null;

        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser
                    .parse(backupLocation);

            // Example: a value printing as "FALSE" gives "Unencrypted"; "true", "0" or anything
            // else gives "Encrypted".
            isEncrypted = (rootDict.objectForKey("IsEncrypted")).toString()
                    .equalsIgnoreCase("false") ? "Unencrypted" : "Encrypted";

        } catch (Exception ex) {

            isEncrypted = "Encrypted";
        }

        if (isEncrypted.equalsIgnoreCase("Encrypted")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Main logic to recover text-message information from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverTextMessages(String backupPath) {

        // Builds the contacts map from the address book first, then writes one HTML page that
        // groups messages by conversation. The page header is written before the message database
        // is checked, so a missing or unopenable database leaves a page holding only the header,
        // because the closing tags are appended only in the conn != null branch.
        try {

            // create Statements to run queries
            stmt = openDatabase(
                    backupPath
                            + BackupUtils
                                    .buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"))
                    .createStatement();
            // Joins each multi-value entry to its person and turns a null first or last name into
            // '', so stored names never contain "null"; a person with neither name is stored as a
            // single space.
            rs = stmt
                    .executeQuery("select DISTINCT record_id, CASE WHEN ab.First IS NULL THEN '' ELSE ab.First END First, CASE WHEN ab.Last IS NULL THEN '' ELSE ab.Last END Last, value from ABMultiValue, ABPerson ab where value IS NOT NULL AND record_id=ab.ROWID");

            // Keys are the values exactly as stored, so later lookups find a name only for an
            // address written in the same form; a value shared by two people keeps the later row's
            // name.
            while (rs.next()) {

                // Create HashMap to get the contact name from Contact Numbers
                contacts.put(rs.getString("value"),
                        rs.getString("First") + " " + rs.getString("Last"));
            }

            // The folder is created before the writer opens, since FileWriter fails when the
            // parent directory is missing.
            File file = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                    + "Text-Messages");

            // create directory if required
            if (!file.exists()) {

                file.mkdirs();
            }

            // Overwrites any earlier page; recoverSmsText writes a text file with the same base
            // name into the same folder.
            FileWriter htmlFWriter = new FileWriter(
                    outputFolder
                            + BackupUtils.FILE_SEPARATOR
                            + "Text-Messages"
                            + BackupUtils.FILE_SEPARATOR
                            + "textmessages-backup.html");

            htmlFWriter
                    .append("<html><head><title>Text Message recovery by ExampleSoft</title>");
            htmlFWriter.append("<style>");

            // CSS to style the message tables
            htmlFWriter
                    .append(" .message-address { border-top: 1px dotted #CCCCCC; border-bottom: 1px solid #CCCCCC; width: 100%; margin: 100px 0 15px; font-size: 16px; font-weight: bold; }");
            htmlFWriter
                    .append(" .incoming { width: 425px; padding:10px; background-color:#EAEAEA; border-radius: 3px; word-wrap: break-word; float: left; }");
            htmlFWriter
                    .append(" .outgoing { width: 425px; padding:10px; background-color:#00F435; border-radius: 3px; word-wrap: break-word;  float: right; }");
            htmlFWriter
                    .append(" .incoming-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: right; text-align: left; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
            htmlFWriter
                    .append(" .outgoing-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: left; text-align: right; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
            htmlFWriter.append("</style>");
            htmlFWriter.append("</head><body>");
            htmlFWriter
                    .append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
            htmlFWriter
                    .append("<div style='width:900px; margin:0 auto;'>");
            htmlFWriter
                    .append("<h1 style='text-align: center;'>Text Message recovery by ExampleSoft</h1>");
            htmlFWriter
                    .append("<div style='text-align: center; font-size: 16px;'><a href='http://www.vendor.example/iphone' target='_blank'>www.vendor.example/iphone</a></div>");

            // open the messages database
            int indexPath = 0;
            String sqlDatabasePath = backupPath
                    + BackupUtils.buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28");
            File dbFile = new File(sqlDatabasePath);

            // Checked first because the SQLite driver creates an empty database at a missing path
            // instead of failing.
            if (dbFile.exists()) {

                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));

                if (conn != null) {

                    stmt = dbconn.createStatement();
                    // A second statement for the per-conversation queries in the older schema, so
                    // running them doesn't close the outer result set on stmt.
                    Statement stmt1 = dbconn.createStatement();

                    // The schema flag picks between the handle/message tables and the older
                    // group_member layout; the date conversion differs with it as well.
                    if (BackupUtils.isIos6Plus) {

                        // Lists each handle once, newest conversation first. phoneAddress falls
                        // back to the literal 'mpd-na' when the uncanonicalized id is null; that
                        // finds no contact name, so the heading shows the handle id.
                        rs = stmt
                                .executeQuery("SELECT DISTINCT hand.id AS Address, (CASE WHEN hand.uncanonicalized_id IS NULL THEN 'mpd-na' ELSE hand.uncanonicalized_id END) AS phoneAddress FROM handle hand INNER JOIN  message m ON hand.ROWID = m.handle_id WHERE m.ROWID >0 ORDER BY m.date DESC");

                        // Prepared once and rebound for each conversation. A message with no
                        // handle can't satisfy hand.id = ?, so such messages never appear on this
                        // page.
                        PreparedStatement messageStmt = dbconn.prepareStatement("SELECT DISTINCT m.ROWID AS RowId, "
                                + "CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, m.date AS MsgDate, m.text AS Msg, m.is_from_me AS MFlag "
                                + "FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id "
                                + "WHERE m.ROWID >0 AND hand.id = ? ORDER BY MsgDate ASC");

                        while (rs.next()) {

                            // With recoverLastData only the first conversation is written.
                            if (recoverLastData && indexPath > 0) {
                                continue;
                            }

                            // add address to text-message file
                            htmlFWriter
                                    .append("<div class='message-address'>")
                                    .append("Text Message communication with ");

                            // Looked up by the uncanonicalized form of the address; when no
                            // contact matches, the canonical handle id is shown instead.
                            String contactName = contacts.get(rs.getString("phoneAddress"));
                            htmlFWriter
                                    .append(contactName == null ? rs.getString("Address") : contactName)
                                    .append("</div>");

                            indexPath++;

                            // Executing the prepared statement again closes the previous rs1, so
                            // each conversation's rows are read fully before moving on.
                            messageStmt.setString(1, rs.getString("Address"));
                            ResultSet rs1 = messageStmt.executeQuery();

                            int msgIndex = 0;

                            // write all messages from the respective user
                            while (rs1.next()) {

                                // With recoverLastData only the first message of the conversation
                                // is written.
                                if (recoverLastData && msgIndex > 0) {
                                    continue;
                                }
                                ++msgIndex;

                                // is_from_me 1 is a sent message: a date block, then a bubble
                                // floated right. 0 is received: a bubble floated left, then its
                                // date. Any other value writes nothing for that row, though
                                // msgIndex still counts it.
                                if (rs1.getString("MFlag").equalsIgnoreCase("1")) {

                                    // MsgDate is parsed as whole seconds, shifted by 978307200 and
                                    // scaled to milliseconds: MsgDate 100 gives (100 + 978307200)
                                    // × 1000 = 978307300000 ms. A value that isn't a plain integer
                                    // makes parseLong throw and ends the whole step in the catch.
                                    htmlFWriter
                                            .append("<div class='outgoing-date'>")
                                            .append(sdfDate
                                                    .format(new Date(((Long.parseLong(rs1
                                                            .getString("MsgDate")) + 978307200) * 1000))))
                                            .append("</div>");
                                    // Only < and > become entities, so message text can't open
                                    // tags; a null text writes an empty bubble.
                                    htmlFWriter
                                            .append("<div class='outgoing'>")
                                            .append(rs1.getString("Msg") == null ? ""
                                                    : rs1.getString("Msg").replace("<", "&lt;")
                                                            .replace(">", "&gt;")).append("</div>");
                                    htmlFWriter
                                            .append("<div style='clear: both; padding:10px;'></div>");

                                } else if (rs1.getString("MFlag").equalsIgnoreCase("0")) {

                                    htmlFWriter
                                            .append("<div class='incoming'>")
                                            .append(rs1.getString("Msg") == null ? ""
                                                    : rs1.getString("Msg").replace("<", "&lt;")
                                                            .replace(">", "&gt;")).append("</div>");
                                    htmlFWriter
                                            .append("<div class='incoming-date'>")
                                            .append(sdfDate
                                                    .format(new Date(((Long.parseLong(rs1
                                                            .getString("MsgDate")) + 978307200) * 1000))))
                                            .append("</div>");
                                    htmlFWriter
                                            .append("<div style='clear: both; padding:10px;'></div>");
                                }
                            }
                        }
                    } else {

                        // run executive queries to get the data
                        rs = stmt
                                .executeQuery("SELECT DISTINCT m.group_id group_id, gm.address AS phoneAddress FROM message m, group_member gm "
                                        + "WHERE m.ROWID >0 AND m.address IS NOT NULL AND gm.group_id = m.group_id ORDER BY date DESC");

                        // Older schema: one row per group and member address, newest first. A
                        // group with two member addresses yields two rows, and each of them writes
                        // a heading and the group's messages.
                        while (rs.next()) {

                            // With recoverLastData only the first group is written.
                            if (recoverLastData && indexPath > 0) {
                                continue;
                            }

                            // add address to text-message file
                            htmlFWriter
                                    .append("<div class='message-address'>")
                                    .append("Text Message communication with ");

                            // The member address is both the contact lookup key and the fallback
                            // heading text.
                            String contactName = contacts.get(rs.getString("phoneAddress"));
                            htmlFWriter
                                    .append(contactName == null ? rs.getString("phoneAddress") : contactName)
                                    .append("</div>");

                            indexPath++;

                            // The group id is taken from the outer row and placed into the SQL
                            // text. Running on stmt1 keeps rs open, and each call closes the
                            // previous rs1.
                            ResultSet rs1 = stmt1.executeQuery("SELECT DISTINCT m.ROWID AS RowId, "
                                    + "m.address AS Address, m.date AS MsgDate, m.text AS Msg, m.flags AS MFlag, gm.address AS phno "
                                    + "FROM message m, group_member gm WHERE m.ROWID >0 AND m.address "
                                    + "IS NOT NULL AND gm.group_id = m.group_id AND m.group_id = "
                                    + rs.getString("group_id") + " ORDER BY date ASC");

                            int msgIndex = 0;

                            // write all messages from the respective user
                            while (rs1.next()) {

                                // With recoverLastData only the first message of the group is
                                // written.
                                if (recoverLastData && msgIndex > 0) {
                                    continue;
                                }
                                ++msgIndex;

                                // Older flags: 3 is sent and 2 is received; anything else writes
                                // nothing. Dates here are plain seconds times 1000 with no shift,
                                // so 1000 becomes 1000000 ms.
                                if (rs1.getString("MFlag").equalsIgnoreCase("3")) {

                                    htmlFWriter
                                            .append("<div class='outgoing-date'>")
                                            .append(sdfDate
                                                    .format(new Date(
                                                            (Long.parseLong(rs1.getString("MsgDate")) * 1000))))
                                            .append("</div>");
                                    htmlFWriter
                                            .append("<div class='outgoing'>")
                                            .append(rs1.getString("Msg") == null ? ""
                                                    : rs1.getString("Msg").replace("<", "&lt;")
                                                            .replace(">", "&gt;")).append("</div>");
                                    htmlFWriter
                                            .append("<div style='clear: both; padding:10px;'></div>");

                                } else if (rs1.getString("MFlag").equalsIgnoreCase("2")) {

                                    htmlFWriter
                                            .append("<div class='incoming'>")
                                            .append(rs1.getString("Msg") == null ? ""
                                                    : rs1.getString("Msg").replace("<", "&lt;")
                                                            .replace(">", "&gt;")).append("</div>");
                                    htmlFWriter
                                            .append("<div class='incoming-date'>")
                                            .append(sdfDate
                                                    .format(new Date(
                                                            (Long.parseLong(rs1.getString("MsgDate")) * 1000))))
                                            .append("</div>");
                                    htmlFWriter
                                            .append("<div style='clear: both; padding:10px;'></div>");
                                }
                            }
                        }
                    }

                    // Closing tags and a flush are written only when the message database opened.
                    htmlFWriter.append("</div></div></body></html>");
                    htmlFWriter.flush();

                }
            }

            // Reached whether or not the message database existed.
            htmlFWriter.close();
        } catch (Exception e) {

            // Any failure, including the address-book query, marks the run as failed; the contacts
            // map keeps whatever rows were read before it.
            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover text-message information.");
        }
    }

    /**
     * Main logic to recover all SMS contents from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverSmsText(String backupPath) {

        // Writes every message as a numbered block in a text file beside the HTML page, reading
        // the same database with the schema chosen by BackupUtils.isIos6Plus. The direction label
        // comes from the SQL CASE, so a value it doesn't map prints as '-'.
        try {

            int indexPath = 0;

            // open the messages database
            String sqlDatabasePath = backupPath
                    + BackupUtils.buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28");
            File dbFile = new File(sqlDatabasePath);

            // Existence is checked first so the driver doesn't create an empty database.
            if (dbFile.exists()) {

                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("3d0d7e5fb2ce288813306e4d4636395e047a3d28"));

                if (conn != null) {

                    // create Statements to run queries
                    stmt = dbconn.createStatement();

                    if (BackupUtils.isIos6Plus) {

                        // The LEFT OUTER JOIN keeps messages that have no handle, and their
                        // address becomes ''.
                        rs = stmt
                                .executeQuery("SELECT DISTINCT m.ROWID AS RowId, CASE WHEN hand.id IS NULL THEN '' ELSE hand.id END AS Address, "
                                        + "m.date AS MsgDate, m.text AS Msg, (CASE m.is_from_me WHEN 1 THEN 'Outgoing' WHEN 0 THEN 'Incoming' ELSE '-' END) AS MFlag "
                                        + "FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0");
                    } else {

                        // run executive queries to get the data
                        rs = stmt
                                .executeQuery("SELECT DISTINCT m.ROWID AS RowId, m.address AS Address, m.date AS MsgDate, m.text AS Msg, "
                                        + "(CASE m.flags WHEN 2 THEN 'Incoming' WHEN 3 THEN 'Outgoing' ELSE '-' END) AS MFlag FROM message m "
                                        + "WHERE m.ROWID >0 AND m.address IS NOT NULL");
                    }

                    File file = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Text-Messages");

                    // create new folder if required
                    if (!file.exists()) {

                        file.mkdirs();
                    }

                    // Overwrites any earlier text file of the same name.
                    FileWriter fWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Text-Messages" + BackupUtils.FILE_SEPARATOR
                            + "textmessages-backup.txt");
                    int smsNumber = 0;

                    // write headers to the file
                    fWriter.append("From/To, Date, Message Data, Incoming/Outgoing");

                    // write all sms messages to one file
                    while (rs.next()) {

                        // With recoverLastData only the first message is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }

                        ++smsNumber;
                        ++indexPath;

                        // Example for the second row: a line separator, "--------- SMS 2
                        // ---------", another separator, then address, date, text and direction
                        // joined by commas, then a separator. Commas inside the message text are
                        // written as they are.
                        fWriter.append(BackupUtils.LINE_SEPARATOR
                                + "--------- SMS " + smsNumber + " ---------"
                                + BackupUtils.LINE_SEPARATOR);
                        fWriter.append(rs.getString("Address"));
                        fWriter.append(",");

                        // difference in date format based on ios version
                        if (BackupUtils.isIos6Plus) {

                            // The newer schema adds 978307200 seconds before scaling to
                            // milliseconds, while the older one only multiplies by 1000; 60 gives
                            // 978307260000 ms in the first case and 60000 ms in the second.
                            fWriter.append(sdfDate.format(new Date((Long.parseLong(rs
                                    .getString("MsgDate")) + 978307200) * 1000)));
                        } else {

                            fWriter.append(sdfDate.format(new Date(
                                    (Long.parseLong(rs.getString("MsgDate")) * 1000))));
                        }

                        fWriter.append(",");
                        fWriter.append(rs.getString("Msg"));
                        fWriter.append(",");
                        fWriter.append(rs.getString("MFlag"));

                        fWriter.append(BackupUtils.LINE_SEPARATOR);
                    }

                    // close and flush the writer
                    fWriter.flush();
                    fWriter.close();
                } else {

                    // Reached when the database file exists but the connection could not be
                    // opened.
                    ActivityLog.log("Database corrupted or encrypted. Could not recover text-message information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate text-messages.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover text-message information.");
        }
    }

    /**
     * Main logic to recover Call History from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverCallHistory(String backupPath) {

        // Picks the database path and query from the schema flags in BackupUtils, then writes each
        // call to a CSV file and an HTML table. The HTML shows a contact name in place of the
        // number when the contacts map has one; the CSV keeps the raw number.
        try {

            int indexPath = 0;

            // check for schema and get path
            File file = null;
            String fileName = "";

            // isIos10Plus decides the database path here, again when opening and again when
            // picking the query, so all three checks must stay in step.
            if (BackupUtils.isIos10Plus) {

                fileName = backupPath
                        + BackupUtils.buildBackupPath("5a4935c78a5255723f707230a451d79c540d2741");
                file = new File(fileName);
            } else {

                fileName = backupPath
                        + BackupUtils.buildBackupPath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");
                file = new File(fileName);
            }

            // check if file exists
            if (file.exists()) {

                Connection dbconn;

                if (BackupUtils.isIos10Plus) {

                    dbconn = openDatabase(backupPath
                            + BackupUtils
                                    .buildBackupPath("5a4935c78a5255723f707230a451d79c540d2741"));
                } else {

                    dbconn = openDatabase(backupPath
                            + BackupUtils
                                    .buildBackupPath("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca"));
                }

                // The connection is tested through the field set by openDatabase.
                if (conn != null) {

                    File callHistoryFolder = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Call-History");

                    if (!callHistoryFolder.exists()) {

                        callHistoryFolder.mkdirs();
                    }

                    // run executive queries
                    stmt = dbconn.createStatement();
                    String sqlQuery = "";

                    // Three layouts: ZCALLRECORD with ZORIGINATED 0 or 1, or the call table whose
                    // flags mean incoming and outgoing as 0 and 1 from isIos7Plus on and as 4 and
                    // 5 before it. Any other value prints '-', and all three order the calls
                    // newest first.
                    if (BackupUtils.isIos10Plus) {

                        sqlQuery = "SELECT m.ZADDRESS AS Address, m.ZDATE as CallDate, "
                                + "(CASE m.ZORIGINATED WHEN 0 THEN 'Incoming' WHEN 1 THEN 'Outgoing' ELSE '-' END) AS MFlag, m.ZDURATION AS Duration "
                                + "from ZCALLRECORD m ORDER BY m.ZDATE DESC";
                    } else {

                        if (BackupUtils.isIos7Plus) {

                            sqlQuery = "SELECT m.address AS Address, m.date as CallDate, "
                                    + "(CASE m.flags WHEN 0 THEN 'Incoming' WHEN 1 THEN 'Outgoing' ELSE '-' END) AS MFlag, m.duration AS Duration "
                                    + "from call m ORDER BY m.date DESC";
                        } else {

                            sqlQuery = "SELECT m.address AS Address, m.date as CallDate, "
                                    + "(CASE m.flags WHEN 4 THEN 'Incoming' WHEN 5 THEN 'Outgoing' ELSE '-' END) AS MFlag, m.duration AS Duration "
                                    + "from call m ORDER BY m.date DESC";
                        }
                    }

                    rs = stmt.executeQuery(sqlQuery);

                    FileWriter fWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Call-History" + BackupUtils.FILE_SEPARATOR
                            + "CallHistory.csv");

                    FileWriter fHTMLWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Call-History" + BackupUtils.FILE_SEPARATOR
                            + "CallHistory.html");

                    // Header and table start are written before any rows, so an empty call list
                    // still gives a valid table with only its heading row.
                    fHTMLWriter
                            .append("<html><head><title>Call History recovery by ExampleSoft</title>");
                    fHTMLWriter.append("</head><body>");
                    fHTMLWriter
                            .append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
                    fHTMLWriter.append("<div style='width:900px; margin:0 auto;'>");
                    fHTMLWriter
                            .append("<h1 style='text-align: center;'>Call History recovery by ExampleSoft</h1>");
                    fHTMLWriter
                            .append("<div style='text-align: center; font-size: 16px;'><a href='http://www.vendor.example/iphone' target='_blank'>www.vendor.example/iphone</a></div>");
                    fHTMLWriter
                            .append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'>"
                                    + "<tr><td><b>Contact No.</b></td><td><b>Date</b></td><td><b>Incoming/Outgoing</b></td><td><b>Duration</b> (seconds)</td></tr>");

                    fWriter.append("Contact No.");
                    fWriter.append(",");
                    fWriter.append("Date");
                    fWriter.append(",");
                    fWriter.append("Incoming/Outgoing");
                    fWriter.append(",");
                    fWriter.append("Duration");

                    fWriter.append(BackupUtils.LINE_SEPARATOR);

                    String dateFromNumber;

                    // write all call records
                    while (rs.next()) {

                        // With recoverLastData only the newest call is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }
                        ++indexPath;

                        String phoneNumber = rs.getString("Address");

                        // Call dates go through BackupUtils.toEpochMillis, not the fixed shift
                        // used for messages, and the result is unboxed with longValue.
                        dateFromNumber = sdfDate.format(new Date(BackupUtils.toEpochMillis(
                                rs.getString("CallDate")).longValue()));

                        fHTMLWriter.append("<tr>");

                        fWriter.append(phoneNumber);

                        // An exact-string lookup; a number stored in a different form than the
                        // address-book value shows as the raw number.
                        String contactName = contacts.get(phoneNumber);
                        fHTMLWriter
                                .append("<td>")
                                .append((contactName == null) ? phoneNumber : contactName)
                                .append("</td>");

                        fWriter.append(",");
                        fWriter.append(dateFromNumber);

                        fHTMLWriter.append("<td>").append(dateFromNumber).append("</td>");

                        fWriter.append(",");
                        fWriter.append(rs.getString("MFlag"));

                        fHTMLWriter.append("<td>").append(rs.getString("MFlag")).append("</td>");

                        fWriter.append(",");
                        fWriter.append(rs.getString("Duration"));

                        fHTMLWriter.append("<td>").append(rs.getString("Duration"))
                                .append("</td>");

                        fWriter.append(BackupUtils.LINE_SEPARATOR);

                        fHTMLWriter.append("</tr>");
                    }

                    // Closing tags are appended after the last row, before both writers are
                    // flushed and closed.
                    fHTMLWriter.append("</div></table></body></html>");

                    // close and flush the writer
                    fWriter.flush();
                    fWriter.close();
                    fHTMLWriter.flush();
                    fHTMLWriter.close();

                } else {

                    ActivityLog.log("Database corrupted or encrypted. Could not recover call history information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate call history.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover call history information.");
        }
    }

    /**
     * Main logic to recover calendar event reminders from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverReminders(String backupPath) {

        // Reads every CalendarItem row and writes it as a CSV line and an HTML table row. The SQL
        // turns nulls into '', derives Remaining or Completed from the completion date, and maps
        // priority 1, 5 and 9 to High, Medium and Low, with any other value giving ''.
        try {

            int indexPath = 0;
            String reminderPath = "";

            // get the path to file
            reminderPath = backupPath
                    + BackupUtils.buildBackupPath("2041457d5fe04d39d0ab481178355df6781e6858");
            File file = new File(reminderPath);

            // check if file exists
            if (file.exists()) {

                // Existence was checked first so the driver doesn't create an empty database.
                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("2041457d5fe04d39d0ab481178355df6781e6858"));

                if (conn != null) {

                    File remindersFolder = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Reminders");

                    if (!remindersFolder.exists()) {

                        remindersFolder.mkdirs();
                    }

                    stmt = dbconn.createStatement();
                    String sqlQuery = "";

                    // run executive queries to get reminders
                    sqlQuery = "SELECT summary AS Title, (CASE WHEN description IS NULL THEN '' ELSE description END ) AS Description, "
                            + "(CASE WHEN completion_date IS NULL THEN 'Remaining' WHEN completion_date= '' THEN 'Remaining'  ELSE 'Completed' END) AS Status, "
                            + "(CASE WHEN start_date IS NULL THEN '' ELSE start_date END) AS StrtDate, "
                            + "(CASE WHEN priority = 1 THEN 'High' WHEN priority = 5 THEN 'Medium' WHEN priority = 9 THEN 'Low' ELSE '' END) AS Priority "
                            + "FROM CalendarItem";

                    // Description, Status, StrtDate and Priority are never null thanks to the CASE
                    // expressions; only Title can be.
                    rs = stmt.executeQuery(sqlQuery);

                    FileWriter fWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Reminders" + BackupUtils.FILE_SEPARATOR
                            + "Reminders.csv");

                    FileWriter fHTMLWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Reminders" + BackupUtils.FILE_SEPARATOR
                            + "Reminders.html");

                    fHTMLWriter
                            .append("<html><head><title>iPhone Reminders recovery by ExampleSoft</title>");
                    fHTMLWriter.append("</head><body>");
                    fHTMLWriter
                            .append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
                    fHTMLWriter.append("<div style='width:900px; margin:0 auto;'>");
                    fHTMLWriter
                            .append("<h1 style='text-align: center;'>iPhone Reminders recovery by ExampleSoft</h1>");
                    fHTMLWriter
                            .append("<div style='text-align: center; font-size: 16px;'><a href='http://www.vendor.example/iphone' target='_blank'>www.vendor.example/iphone</a></div>");
                    fHTMLWriter
                            .append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Title</b></td><td><b>Description</b></td><td><b>Status</b></td><td><b>Start Date</b></td><td><b>Priority</b></td></tr>");

                    fWriter.append("Title");
                    fWriter.append(",");
                    fWriter.append("Description");
                    fWriter.append(",");
                    fWriter.append("Status");
                    fWriter.append(",");
                    fWriter.append("Start Date");
                    fWriter.append(",");
                    fWriter.append("Priority");

                    fWriter.append(BackupUtils.LINE_SEPARATOR);

                    String dateFromNumber;

                    // write all reminder records
                    while (rs.next()) {

                        // With recoverLastData only the first reminder is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }
                        ++indexPath;

                        fHTMLWriter.append("<tr>");

                        fWriter.append(rs.getString("Title"));
                        fWriter.append(",");

                        fHTMLWriter.append("<td>").append(rs.getString("Title")).append("</td>");

                        fWriter.append(rs.getString("Description"));
                        fWriter.append(",");

                        // Empty cells get &nbsp; so the HTML table still draws them; the CSV
                        // leaves them empty.
                        fHTMLWriter
                                .append("<td>")
                                .append(rs.getString("Description").equals("")
                                        || rs.getString("Description").length() == 0 ? "&nbsp;" : rs
                                        .getString("Description")).append("</td>");

                        fWriter.append(rs.getString("Status"));
                        fWriter.append(",");

                        fHTMLWriter
                                .append("<td>")
                                .append(rs.getString("Status").equals("")
                                        || rs.getString("Status").length() == 0 ? "&nbsp;" : rs
                                        .getString("Status")).append("</td>");

                        // Keeps at most the first 9 characters to drop a fractional part before
                        // parseLong: "123456789.5" becomes "123456789", which converts to
                        // (123456789 + 978307200) × 1000 = 1101763989000 ms. A shorter value with
                        // a fraction, like "12345.5", keeps the dot and makes parseLong throw,
                        // ending the step.
                        dateFromNumber = rs.getString("StrtDate").length() > 9 ? rs.getString(
                                "StrtDate").substring(0, 9) : rs.getString("StrtDate");

                        // An empty start date gives an empty CSV field; length() is called first,
                        // so the value must be non-null, which the SQL CASE ensures.
                        fWriter.append((dateFromNumber.length() == 0) || (dateFromNumber == "")
                                || (dateFromNumber == null) ? "" : sdfDate.format(new Date(
                                (Long.parseLong(dateFromNumber) + 978307200) * 1000)));
                        fWriter.append(",");

                        // The HTML cell shows &nbsp; for an empty start date, otherwise the same
                        // formatted date as the CSV.
                        fHTMLWriter
                                .append("<td>")
                                .append((dateFromNumber.length() == 0) || (dateFromNumber == null) ? "&nbsp;"
                                        : sdfDate.format(new Date(
                                                (Long.parseLong(dateFromNumber) + 978307200) * 1000)))
                                .append("</td>");

                        // Priority closes the CSV line, so the line separator follows it directly.
                        fWriter.append(rs.getString("Priority"));
                        fWriter.append(BackupUtils.LINE_SEPARATOR);

                        fHTMLWriter
                                .append("<td>")
                                .append(rs.getString("Priority").equals("")
                                        || rs.getString("Priority").length() == 0 ? "&nbsp;" : rs
                                        .getString("Priority")).append("</td>");

                        fHTMLWriter.append("</tr>");
                    }

                    fHTMLWriter.append("</div></table></body></html>");

                    // close the opened streams
                    fWriter.flush();
                    fWriter.close();
                    fHTMLWriter.flush();
                    fHTMLWriter.close();

                } else {

                    ActivityLog.log("Database corrupted or encrypted. Could not recover reminders information.");
                }

            } else {

                ActivityLog.log("Database corrupted. Could not locate reminders.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover reminders information.");
        }
    }

    /**
     * Main logic to recover Voice Memos information from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverVoiceMemos(String backupPath) {

        // Reads each recording path from the memo database, finds the backup copy by hashing its
        // domain-relative path, and copies it into Voice-Memos under a name rebuilt from the
        // characters of the recording's file name. A failed copy marks the run failed but moves on
        // to the next recording.
        try {

            int indexPath = 0;
            File file = null;
            String fileName = "";
            MessageDigest md;
            byte[] hash;

            // get the path to file
            file = new File(backupPath
                    + BackupUtils.buildBackupPath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));

            // check if file exists
            if (!file.exists()) {

                // Unlike the other steps, a missing memo database counts as a failure as well as
                // being logged.
                this.succeeded = false;
                ActivityLog.log("Database corrupted or encrypted. Could not recover voice memo information.");
                return;
            }

            Connection dbconn = openDatabase(backupPath
                    + BackupUtils
                            .buildBackupPath("303e04f2a5b473c5ca2127d65365db4c3e055c05"));

            if (conn != null) {

                // run executive queries to get the data
                stmt = dbconn.createStatement();

                // DISTINCT keeps one row per recording path.
                rs = stmt.executeQuery("SELECT DISTINCT ZPATH FROM ZRECORDING");

                File memoFolder = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                        + "Voice-Memos");

                if (!memoFolder.exists()) {

                    memoFolder.mkdirs();
                }

                // copy all voice memo recordings
                while (rs.next()) {

                    // With recoverLastData only the first recording is copied.
                    if (this.recoverLastData && indexPath > 0) {
                        continue;
                    }
                    ++indexPath;
                    String zPath = rs.getString("ZPATH");

                    // The backup names each file by the SHA-1 of its domain-relative path, so the
                    // device path prefix is replaced by the media domain name before hashing.
                    fileName = "MediaDomain-Media"
                            + zPath.replace("/var/mobile/Media", "");

                    // build a MM-dd-yyyy-HH-mm-ss name from the recording's file name
                    String tempFile = zPath.substring(29);
                    // tempFile is ZPATH from index 29 on; its characters 0–3, 4–5, 6–7, 9–10,
                    // 11–12 and 13–14 are rearranged, skipping index 8. Example: "ABCDEFGH
                    // ijklmn.x" becomes "EF-GH-ABCD-ij-kl-mn.m4r". A ZPATH too short for these
                    // indexes throws outside the inner try, so the outer catch ends the whole
                    // voice memo step.
                    String newFileName = tempFile.substring(4, 6) + "-" + tempFile.substring(6, 8)
                            + "-" + tempFile.substring(0, 4) + "-" + tempFile.substring(9, 11) + "-"
                            + tempFile.substring(11, 13) + "-" + tempFile.substring(13, 15) + ".m4r";

                    try {

                        // The inner try limits a hashing or copy failure to this one recording.
                        md = MessageDigest.getInstance("SHA-1");
                        hash = md.digest(fileName.getBytes());
                        fileName = toHexDigest(hash);

                        memoFileToCopy = new File(this.inputFolder + BackupUtils.buildBackupPath(fileName));
                        memoFileToWrite = new File(this.outputFolder + BackupUtils.FILE_SEPARATOR
                                + "Voice-Memos" + BackupUtils.FILE_SEPARATOR
                                + newFileName);

                        // Skips any name that would resolve outside Voice-Memos.
                        if (!isInsideFolder(memoFolder, memoFileToWrite)) {
                            continue;
                        }

                        // true keeps the source's modification time on the copy; two recordings
                        // that map to the same new name leave only the later copy.
                        FileUtils.copyFile(memoFileToCopy, memoFileToWrite, true);
                    } catch (Exception ex) {

                        this.succeeded = false;
                    }
                }

            } else {

                // Reached when the file exists but the connection could not be opened.
                ActivityLog.log("Database corrupted. Could not locate voice memos.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover voice memo information.");
        }
    }

    /**
     * Main logic to recover Videos from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverVideos(String backupPath) {

        // Repeats the source choice from the photo step, so the flags and domain are set for this
        // step too, then selects only video rows and copies them into the Videos folder.
        try {

            // recover imported pictures and videos
            String sqlDatabasePath = backupPath
                    + "/bedec6d42efe57123676bfa31e98ab68b713195f";
            String sqlCameraRollPath = backupPath
                    + BackupUtils
                            .buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

            File dbFile = new File(sqlDatabasePath);
            File psFile = new File(sqlCameraRollPath);

            int indexPath = 0;

            // Same precedence as the photo step: the media database first, then the camera roll
            // database.
            if (dbFile.exists()) {

                this.isMediaDB = true;
                this.isCameraDomain = false;
                domain = "MediaDomain-Media";

            } else if (psFile.exists()) {

                this.isMediaDB = false;
                this.isCameraDomain = true;
                domain = "CameraRollDomain-Media";
            }

            if (this.isMediaDB) {

                sqlDatabasePath = backupPath
                        + "/bedec6d42efe57123676bfa31e98ab68b713195f";

                Connection dbconn = openDatabase(sqlDatabasePath);

                if (conn != null) {

                    stmt = dbconn.createStatement();
                    // duration > 0 keeps videos only; the photo step reads the same table with
                    // duration = 0.
                    rs = stmt
                            .executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration > 0");

                    while (rs.next()) {

                        // With recoverLastData only the first video is copied.
                        if (recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;
                        // false sends the file to the Videos folder.
                        copyMediaFile(rs.getString("directory"), rs.getString("filename"), false);
                    }

                }

            } else if (this.isCameraDomain) {

                sqlCameraRollPath = backupPath + BackupUtils
                        .buildBackupPath("12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

                Connection dbconn = openDatabase(sqlCameraRollPath);

                if (conn != null) {

                    stmt = dbconn.createStatement();
                    // Only the movie type identifier is selected here, the exact complement of the
                    // photo query.
                    rs = stmt.executeQuery(
"SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER = 'com.apple.quicktime-movie'");

                    while (rs.next()) {

                        if (recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;
                        copyMediaFile(rs.getString("ZDIRECTORY"), rs.getString("ZFILENAME"), false);
                    }

                } else {

                    // Reached when the camera roll file exists but the connection could not be
                    // opened.
                    ActivityLog.log("Database corrupted or encrypted. Could not recover videos information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate videos.");
            }
        } catch (Exception ex) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover videos information.");
        }
    }

    /**
     * Main logic to recover Contact Cards from Mobile Device and write to respective
     * VCard files.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverContactCards(String backupPath) {

        // Writes one vCard 3.0 file per person, then runs a second query per person to add TEL and
        // EMAIL lines. File names come from the sanitized first and last names, with an Unknown
        // fallback and a numeric suffix when a name is already taken.
        try {

            int indexPath = 0;
            String contactPath = "";

            // get the path to file
            contactPath = backupPath
                    + BackupUtils.buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442");
            File file = new File(contactPath);

            // check if file exists
            if (file.exists()) {

                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));

                if (conn != null) {

                    stmt = dbconn.createStatement();

                    // executive queries and get the contacts
                    String contactsSql = "SELECT ROWID, IFNULL((CASE WHEN LENGTH(First)<1 THEN 'Unknown' ELSE Replace(First, ',', ':') END), '') AS fName, " +
                            "IFNULL(Replace(Last, ',', ':'), '') AS lName, (CASE WHEN Organization IS NULL THEN '' ELSE Organization END) AS Org, " +
                            "(CASE WHEN Department IS NULL THEN '' ELSE Department END) AS Dept, " +
                            "(CASE WHEN JobTitle IS NULL THEN '' ELSE JobTitle END) As Title FROM ABPerson ORDER BY fName, lName";
                    // An empty first name becomes 'Unknown', a null first or last name becomes ''
                    // through IFNULL, and commas become ':', so fName and lName are never null
                    // when sanitizeFileName reads them.
                    rs = stmt.executeQuery(contactsSql);

                    // Created once before the loop, since FileWriter needs the folder to exist.
                    File vcfFolder = new File(outputFolder + "/Contacts/vCards");

                    if (!vcfFolder.exists()) {

                        vcfFolder.mkdirs();
                    }

                    // write all contact card records
                    while (rs.next()) {

                        // With recoverLastData only the first card is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;

                        // Example: fName "Ann Marie" and lName "O'Neil" give "Ann-Marie
                        // O-Neil.vcf". When both sanitize to '', the name is " .vcf"; the next
                        // statement trims the part before ".vcf", sees it ends with the separator,
                        // and uses "Unknown.vcf" instead.
                        String vcardFile = outputFolder + BackupUtils.FILE_SEPARATOR + "Contacts"
                                + BackupUtils.FILE_SEPARATOR + "vCards"
                                + BackupUtils.FILE_SEPARATOR
                                + sanitizeFileName(rs.getString("fName"))
                                + " " + sanitizeFileName(rs.getString("lName"))
                                + ".vcf";

                        // escape in unknown file path
                        vcardFile = vcardFile.split(".vcf")[0].trim().endsWith(BackupUtils.FILE_SEPARATOR) ? vcardFile
                                .split(".vcf")[0].trim() + "Unknown.vcf" : vcardFile;

                        this.vcfFile = new File(vcardFile);

                        // On a clash uniqueFileName appends -1, -2 and so on until the name is
                        // free, so two people with the same name get separate cards instead of one
                        // overwriting the other.
                        if (this.vcfFile.exists()) {

                            vcardFile = uniqueFileName(vcardFile);
                        }

                        FileWriter fWriter = new FileWriter(vcardFile);

                        // One property per line, in the order the vCard reader expects: BEGIN and
                        // VERSION first, END last.
                        fWriter.write("BEGIN:VCARD" + BackupUtils.LINE_SEPARATOR);
                        fWriter.write("VERSION:3.0" + BackupUtils.LINE_SEPARATOR);

                        // write the person name data
                        fWriter.write("N;CHARSET=UTF-8:" + rs.getString("lName") + ";"
                                + rs.getString("fName") + BackupUtils.LINE_SEPARATOR);
                        // FN puts the first name before the last; N above uses the reverse order
                        // with ';' between them.
                        fWriter.write("FN;CHARSET=UTF-8:" + rs.getString("fName") + " "
                                + rs.getString("lName") + BackupUtils.LINE_SEPARATOR);

                        // write the organization data
                        fWriter.write("ORG;CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE:"
                                + rs.getString("Org") + ";" + rs.getString("Dept")
                                + BackupUtils.LINE_SEPARATOR);
                        // Title is '' rather than null when the job title is missing, because of
                        // the SQL CASE.
                        fWriter.write("TITLE;CHARSET=UTF-8:" + rs.getString("Title")
                                + BackupUtils.LINE_SEPARATOR);

                        // get all numbers and address per person
                        Statement stmt1 = dbconn.createStatement();

                        // Property 3 with labels 1–10 becomes a TEL line of the matching type, and
                        // property 4 with labels 2, 4 or 10 becomes an EMAIL line; everything else
                        // is 'N/A' and is filtered out by the WHERE on the Type alias. The
                        // person's ROWID is placed into the SQL text. Example: property 3, label
                        // 1, value "555" writes "TEL;CHARSET=UTF-8;TYPE=CELL:555".
                        String sqlQuery = "SELECT DISTINCT UID, record_id, " +
                                "CASE WHEN property=3 AND label=1 THEN 'TEL;CHARSET=UTF-8;TYPE=CELL:'" +
                                "WHEN property=3 AND label=2 THEN 'TEL;CHARSET=UTF-8;TYPE=HOME:'" +
                                "WHEN property=3 AND label=3 THEN 'TEL;CHARSET=UTF-8;TYPE=IPHONE:'" +
                                "WHEN property=3 AND label=4 THEN 'TEL;CHARSET=UTF-8;TYPE=WORK:'" +
                                "WHEN property=3 AND label=5 THEN 'TEL;CHARSET=UTF-8;TYPE=MAIN:'" +
                                "WHEN property=3 AND label=6 THEN 'TEL;CHARSET=UTF-8;TYPE=HOMEFAX:'" +
                                "WHEN property=3 AND label=7 THEN 'TEL;CHARSET=UTF-8;TYPE=WORKFAX:'" +
                                "WHEN property=3 AND label=8 THEN 'TEL;CHARSET=UTF-8;TYPE=OTHERFAX:'" +
                                "WHEN property=3 AND label=9 THEN 'TEL;CHARSET=UTF-8;TYPE=PAGER:'" +
                                "WHEN property=3 AND label=10 THEN 'TEL;CHARSET=UTF-8;TYPE=OTHER:'" +
                                "WHEN property=4 AND label=2 THEN 'EMAIL;CHARSET=UTF-8;TYPE=HOME:'" +
                                "WHEN property=4 AND label=4 THEN 'EMAIL;CHARSET=UTF-8;TYPE=WORK:'" +
                                "WHEN property=4 AND label=10 THEN 'EMAIL;TYPE=INTERNET;TYPE=OTHER:'" +
                                "ELSE 'N/A'END AS Type," +
                                "CASE WHEN value IS NULL THEN ''ELSE value END AS Value " +
                                "from ABMultiValue where Type != 'N/A' AND record_id=" + rs.getString("ROWID") + " ORDER BY UID";

                        // A separate statement keeps the outer people result set open while each
                        // person's values are read.
                        ResultSet rs1 = stmt1.executeQuery(sqlQuery);

                        while (rs1.next()) {

                            fWriter.write(rs1.getString("Type") + rs1.getString("Value")
                                    + BackupUtils.LINE_SEPARATOR);
                        }
                        // Closing the statement also closes rs1 before the next person gets a new
                        // statement.
                        stmt1.close();

                        fWriter.write("END:VCARD" + BackupUtils.LINE_SEPARATOR);

                        fWriter.flush();
                        fWriter.close();
                    }
                } else {

                    ActivityLog.log("Database corrupted or encrypted. Could not recover contacts information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate contacts.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover contacts information.");
        }
    }

    /**
     * Main logic to recover contact list from Mobile Device and write to CSV file.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverContactList(String backupPath) {

        // Writes one CSV line per person, holding first name, last name and all of that person's
        // values joined into one column, sorted by name.
        try {

            int indexPath = 0;
            String contactPath = "";

            // get the path to file
            contactPath = backupPath
                    + BackupUtils.buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442");
            File file = new File(contactPath);

            // check if file exists
            if (file.exists()) {

                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("31bb7ba8914766d4ba40d6dfb6113c8b614be442"));

                if (conn != null) {

                    // create Statements to run queries and get the data
                    stmt = dbconn.createStatement();
                    // The LEFT OUTER JOIN keeps people with no numbers or emails; their Contacts
                    // value is NULL and is written as ''. GROUP_CONCAT joins each person's values
                    // with " | ", and commas become ':' so the three CSV columns stay aligned.
                    // Example: values "1,2" and "3" give "1:2 | 3".
                    String sqlQuery = "SELECT ROWID, IFNULL((CASE WHEN LENGTH(First)<1 THEN 'Unknown' ELSE Replace(First, ',', ':') END), '') AS fName, " +
                            "IFNULL(Replace(Last, ',', ':'), '') AS lName," +
                            " GROUP_CONCAT(Replace(ABMultiValue.value, ',',':'), ' | ') AS Contacts, record_id" +
                            " FROM ABPerson" +
                            " LEFT OUTER JOIN ABMultiValue ON ROWID=record_id" +
                            " GROUP BY ABPerson.ROWID ORDER BY fName, lName";
                    rs = stmt.executeQuery(sqlQuery);

                    File contactFolder = new File(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Contacts");

                    if (!contactFolder.exists()) {

                        contactFolder.mkdirs();
                    }

                    // Overwrites any earlier contact list.
                    FileWriter fWriter = new FileWriter(outputFolder + "/Contacts/contacts-backup.csv");

                    // write contact list headers
                    fWriter.append("First Name");
                    fWriter.append(",");
                    fWriter.append("Last Name");
                    fWriter.append(",");
                    fWriter.append("Contact(s)");
                    fWriter.append(BackupUtils.LINE_SEPARATOR);

                    // get records and write to the respective file
                    while (rs.next()) {

                        // With recoverLastData only the first person is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;

                        fWriter.append(rs.getString("fName"));
                        fWriter.append(",");
                        fWriter.append(rs.getString("lName"));
                        fWriter.append(",");
                        fWriter.append((rs.getString("Contacts") == null ? "" : rs
                                .getString("Contacts")));
                        fWriter.append(BackupUtils.LINE_SEPARATOR);
                    }

                    fWriter.flush();
                    fWriter.close();

                } else {

                    ActivityLog.log("Database corrupted or encrypted. Could not recover contacts information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate contacts.");
            }

        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover contacts information.");
        }
    }

    /**
     * Main logic to recover notes information from Mobile Device.
     * @param backupPath - Backup location of Mobile Device.
     */
    private void recoverNotes(String backupPath) {

        // Reads each distinct note body and writes it twice: as stored HTML in a numbered table
        // and as plain text in a numbered block, both numbered from 1 in query order.
        try {

            int indexPath = 0;
            String notesPath = "";

            // get the path to file
            notesPath = backupPath
                    + BackupUtils.buildBackupPath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");
            File file = new File(notesPath);

            // check if file exists
            if (file.exists()) {

                Connection dbconn = openDatabase(backupPath
                        + BackupUtils
                                .buildBackupPath("ca3bc056d4da0bbf88b5fb3be254f3b7147e639c"));

                if (conn != null) {

                    // run executive queries and get the data
                    stmt = dbconn.createStatement();
                    // DISTINCT collapses notes whose bodies are identical, so they appear once.
                    rs = stmt
                            .executeQuery("SELECT DISTINCT ZCONTENT FROM ZNOTEBODY");

                    File noteFolder = new File(outputFolder + BackupUtils.FILE_SEPARATOR + "Notes");

                    if (!noteFolder.exists()) {

                        noteFolder.mkdirs();
                    }

                    FileWriter fWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Notes" + BackupUtils.FILE_SEPARATOR
                            + "notes-backup.txt");

                    FileWriter fHTMLWriter = new FileWriter(outputFolder + BackupUtils.FILE_SEPARATOR
                            + "Notes" + BackupUtils.FILE_SEPARATOR
                            + "notes-backup.html");

                    int noteNumber = 0;

                    fHTMLWriter
                            .append("<html><head><title>iPhone Notes recovery by ExampleSoft</title>");
                    fHTMLWriter.append("</head><body>");
                    fHTMLWriter
                            .append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
                    fHTMLWriter.append("<div style='width:900px; margin:0 auto;'>");
                    fHTMLWriter
                            .append("<h1 style='text-align: center;'>iPhone Notes recovery by ExampleSoft</h1>");
                    fHTMLWriter
                            .append("<div style='text-align: center; font-size: 16px;'><a href='http://www.vendor.example/iphone' target='_blank'>www.vendor.example/iphone</a></div>");
                    fHTMLWriter
                            .append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'>"
                                    + "<tr><td><b>Serial No.</b></td><td><b>Note Content</b></td></tr>");

                    // get all records and write to file
                    while (rs.next()) {

                        // With recoverLastData only the first note is written.
                        if (this.recoverLastData && indexPath > 0) {
                            continue;
                        }
                        indexPath++;
                        ++noteNumber;

                        // A null body makes the replace calls below throw, which ends the step in
                        // the catch.
                        String noteHtml = rs.getString("ZCONTENT");

                        // Note HTML is inserted without escaping so its own formatting shows
                        // inside the table cell.
                        fHTMLWriter.append("<tr><td>").append(Integer.toString(noteNumber)).append("</td><td>")
                                .append(noteHtml).append("</td></tr>");

                        // Block and line-break tags become line separators before tags are
                        // stripped, or lines would run together. Example:
                        // "<div>Hi&nbsp;there</div><div>Bye<br></div>" ends as "Hi there", a
                        // separator, "Bye" and two separators.
                        noteHtml = noteHtml.replace("</div>", BackupUtils.LINE_SEPARATOR);
                        noteHtml = noteHtml.replace("&nbsp;", " ");
                        noteHtml = noteHtml.replace("<br>", BackupUtils.LINE_SEPARATOR);

                        // The non-greedy pattern removes each tag on its own; a greedy one would
                        // also delete the text between the first '<' and the last '>'.
                        String noteText = noteHtml.replaceAll("\\<.*?\\>", "");

                        // Each plain-text block starts with a numbered marker line, matching the
                        // serial number in the HTML table.
                        fWriter.append("--------- Note " + noteNumber
                                + " ---------" + BackupUtils.LINE_SEPARATOR);
                        fWriter.append(noteText);
                        fWriter.append(BackupUtils.LINE_SEPARATOR);
                    }

                    fHTMLWriter.append("</div></table></body></html>");

                    fWriter.flush();
                    fWriter.close();
                    fHTMLWriter.flush();
                    fHTMLWriter.close();

                } else {

                    ActivityLog.log("Database corrupted or encrypted. Could not recover notes information.");
                }
            } else {

                ActivityLog.log("Database corrupted. Could not locate notes.");
            }
        } catch (Exception e) {

            this.succeeded = false;
            ActivityLog.log("Database corrupted or encrypted. Could not recover notes information.");
        }
    }

    /**
     * Copies a media file from the backup to the Pictures or Videos folder of the destination.
     */
    private void copyMediaFile(String dir, String filename, boolean isPhoto) {

        // Example: domain "CameraRollDomain-Media", dir "DCIM/100X" and filename "IMG_1.JPG" hash
        // the string "CameraRollDomain-Media/DCIM/100X/IMG_1.JPG" to 40 hex characters, which
        // buildBackupPath turns into the file's location inside the backup.
        try {

            String fileToSearchInDB = domain + "/" + dir + "/" + filename;
            MessageDigest md;
            byte[] hash;

            md = MessageDigest.getInstance("SHA-1");
            hash = md.digest(fileToSearchInDB.getBytes());
            fileToSearchInDB = toHexDigest(hash);

            fileToCopy = new File(this.inputFolder + BackupUtils.buildBackupPath(fileToSearchInDB));
            // The target folder is chosen by isPhoto: Pictures for photos and Videos otherwise.
            String targetFolder = this.outputFolder + BackupUtils.FILE_SEPARATOR
                    + (isPhoto ? "Pictures" : "Videos");
            fileToWrite = new File(targetFolder + BackupUtils.FILE_SEPARATOR
                    + filename);

            // A filename with "../", or one resolving to the folder itself, is skipped silently,
            // without marking failure.
            if (!isInsideFolder(new File(targetFolder), fileToWrite)) {
                return;
            }

            // copy file keeping the original modification date
            FileUtils.copyFile(fileToCopy, fileToWrite, true);

        } catch (Exception ex) {

            // Failures aren't logged here; they only clear succeeded, and the caller's loop goes
            // on with the next row.
            this.succeeded = false;
        }
    }

    /**
     * Checks that the target file resolves to a location below the given folder.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {

        // Canonical forms resolve ".", ".." and symbolic links in existing parts, so the check is
        // on where the file would really land.
        File base = folder.getCanonicalFile();
        File resolved = target.getCanonicalFile();
        // Path.startsWith compares whole name elements: "/out/Pictures/a.jpg" passes for
        // "/out/Pictures", but "/out/Pictures2/a.jpg" and "/out/a.jpg" don't, and the folder
        // itself is refused.
        return !resolved.equals(base) && resolved.toPath().startsWith(base.toPath());
    }

    /**
     * Method to get a hex digest for the given bytes.
     * @param hash - bytes to create digest from
     * @return - Hexadecimal digest
     */
    private static String toHexDigest(byte[] hash) {

        // create new formatter and a logic to generate the digest
        Formatter formatter = new Formatter();

        // Two lowercase digits per byte, so a 20-byte SHA-1 digest gives 40 characters.
        for (byte b : hash) {

            // %x on a Byte prints it unsigned: 10 gives "0a" and -1 gives "ff", with no sign.
            formatter.format("%02x", b);
        }

        // return the String
        return formatter.toString();
    }

    /**
     * Closes the current connection and opens one to the database specified by the paramater,
     * keeping it as the current connection. On failure null is returned.
     * @param dbPath - Location of Database
     * @return - Connection
     */
    private Connection openDatabase(String dbPath) {

        try {

            // Loads the SQLite JDBC driver class so DriverManager can find it for the
            // "jdbc:sqlite:" URL.
            Class.forName("org.sqlite.JDBC");

            // Closing first keeps at most one connection open; any statement or result set from
            // the previous connection is unusable afterwards.
            closeDatabase();
            // The SQLite driver opens the file at dbPath and would create it if missing, which is
            // why callers check existence first.
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            return conn;

        } catch (Exception e) {

            // When the open fails after closeDatabase has run, conn is null here, so callers that
            // test conn take their failure branch.
            return conn;
        }
    }

    /**
     * Closes the current connection, and with it its statements and result sets.
     */
    private void closeDatabase() {

        // Close errors are ignored; conn is cleared either way, so later checks see no connection.
        try {

            if (conn != null) {

                conn.close();
            }
        } catch (Exception e) {

        }
        conn = null;
    }

    /**
     * Convert the String passed through to a relevant name.
     * @param name - String to be parsed
     * @return - String with relevant name
     */
    private static String sanitizeFileName(String name) {

        StringBuilder builder = new StringBuilder();

        // Each character is kept or replaced by '-', so the result has the same length as the
        // input.
        for (char c : name.toCharArray()) {

            // Dots are kept and identifier characters pass through, while spaces, apostrophes and
            // slashes become '-'. Example: "Dr. Who/Me" becomes "Dr.-Who-Me", so a name can't add
            // path segments.
            if (c == '.') {

                builder.append(c);

            } else if (Character.isJavaIdentifierPart(c)) {

                // keep letters, digits and other identifier characters
                builder.append(c);

            } else {

                // append a "-" if invalid character
                builder.append("-");
            }
        }

        return builder.toString();
    }

    /**
     * For the path to be unique.
     * @param path - File path to be checked
     * @return - Unique string path
     */
    private static String uniqueFileName(String path) {

        // done stays true while the search goes on.
        boolean done = true;
        int index = 0;

        File targetFile = new File(path);
        String parent = targetFile.getParent();
        String filename = targetFile.getName();

        // keep a check of until all files have unique names
        while (done) {

            // Example: if ".../Ann.vcf" exists, this tries "Ann-1.vcf", "Ann-2.vcf" and so on, and
            // stops at the first that doesn't exist.
            if (targetFile.exists()) {

                // file exists
                // increment index to set new filename
                targetFile = new File(parent + BackupUtils.FILE_SEPARATOR
                        + filename.split(".vcf")[0].trim() + "-" + ++index
                        + ".vcf");

            } else {

                // The loop ends at the first free name; the return below rebuilds it from the
                // final index. recoverContactCards calls this only after the path exists, so that
                // index is at least 1.
                done = false;
            }
        }

        // return the unique file name
        return parent + BackupUtils.FILE_SEPARATOR
                + filename.split(".vcf")[0].trim() + "-" + index + ".vcf";
    }
}
