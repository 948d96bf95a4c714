/*
 * Reads iOS device backup folders under the user's MobileSync directory and derives a
 * machine-bound session identifier (SID). getSid first tries the SID cached in the file at
 * sidFilePath: loadCachedSid reads its first line into the static cachedSid, then getCachedSid and
 * isCachedSidValid recompute the expected SID from the machine id (drive serial plus disk id on
 * Windows, the OS X serial otherwise) through encodeSid. If no valid cached SID is found, getSid
 * derives a fresh one, writes it to that file and returns it. The isSid*Valid methods check a
 * given value against differently salted digests of the same machine id. The iOS version flags set
 * by showBackupInfo are shared state that later changes buildBackupPath and toEpochMillis, so
 * showBackupInfo must run for a backup before those are used.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * @file BackupUtils.java
 * Utility class responsible for managing iPhone backup operations and
 * maintaining application session identifiers.
 *
 * This class provides helper methods for locating backup directories,
 * managing application session ID behavior, and performing file system operations related to backups.
 * It also contains helper functions used by the UI components during backup processing.
 */
public final class BackupUtils {
	
	/** System-specific line separator. */
	protected static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/** System-specific file separator. */
	protected static String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/** Path to the session identifier file. */
	private static String sidFilePath = "./sid.txt";
	
	/** Indicates whether the backup corresponds to iOS 6 or later. */
	protected static boolean isIos6Plus = false;
	
	/** Indicates whether the backup corresponds to iOS 7 or later. */
	protected static boolean isIos7Plus = false;
	
	/** Indicates whether the backup corresponds to iOS 10 or later. */
	protected static boolean isIos10Plus = false;
	
	/** Cached session identifier value. */
	private static String cachedSid = "";
	
	/** Fallback session identifier used when generation fails. */
	private static String fallbackSid = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjR";

	/** Current user home directory. */
	private static String userHome = System.getProperty("user.home");

	/**
     * Configures the session ID file location for macOS systems.
     *
     * On macOS, the session ID file is stored within the application's
     * Library/Application Support directory rather than the default
     * working directory used on Windows systems.
     */
	protected static void useMacSidPath() {
		// On Windows the relative ./sid.txt in the working directory stays in use; this must be
		// called before getSid, because getSid and loadCachedSid both read sidFilePath.
		if (!isWindows()) {
			sidFilePath = userHome + "/Library/Application Support/ExampleVendor/PhotoSaver/sid.txt";
		}
	}
	
	/**
     * Returns the application session identifier.
     *
     * The session ID is either generated from the current system identifier
     * or loaded from a previously saved session identifier file. 
     *
     * @return the generated session identifier.
     */
	protected static String getSid() {
		// loadCachedSid fills the static cachedSid field as a side effect; getCachedSid then
		// returns it only if it still matches the current machine, and otherwise returns the text
		// "false".
		boolean isCached = loadCachedSid();
		
		if (isCached) {
			// This local shadows the static field; reuse requires the validated local to differ
			// from "false" and the static field to be non-empty.
			String cachedSid = getCachedSid();
			if (!cachedSid.equalsIgnoreCase("false") && !BackupUtils.cachedSid.equalsIgnoreCase("")) {
				return cachedSid;
			}
		}
		
		String cmputrSerial = "";
		try {
			// Obtain identifying information from the operating system
			// (drive serial number and disk id on Windows, OS X serial provider otherwise).
			if (isWindows()) {
				cmputrSerial = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				cmputrSerial = OsxSerialProvider.getSerialNumber();
			}
			
			// Interleave characters taken from the start and from the end of the serial,
			// then append the salt and hash the result to get the SID for this machine.
			String ciphered = "";
			
			boolean flag = true;
			int len = cmputrSerial.length();
			// Builds a string as long as the input by taking characters alternately from the front
			// and from mirrored positions; for "ABCDE" (len 5) the steps read indices 0, 4, 2, 2,
			// 4 and give "AECCE".
			for (int i = 0; i < len; i++, flag = !flag) {
				if (flag) {
					ciphered += cmputrSerial.charAt(i);
				}
				else {
					ciphered += cmputrSerial.charAt(len - i);
				}
			}
		
			// Appending the salt after interleaving and digesting with mixedDigest repeats the
			// computation in encodeSid, so isCachedSidValid can later reproduce the SID that is
			// saved here.
			cmputrSerial = ciphered + "SID_SALT_PLACEHOLDER";
			cmputrSerial = LicenseManager.mixedDigest(cmputrSerial);
		}
		catch (Exception e) {
			ActivityLog.log(e.getMessage());
			// The SID file is not written on this path, and the returned message carries no
			// platform tag.
			return "Error identifying the computer";
		}
			
		try {
			File file = new File(sidFilePath);
			// Opening with append false truncates any earlier content, so the new SID becomes the
			// file's only line.
			FileWriter fstream = new FileWriter(file, false);
			BufferedWriter out = new BufferedWriter(fstream);
			// Digests longer than 20 characters are cut to 20, tagged PS10WIN or PS10OSX and
			// upper-cased, so a 32-character digest yields a 27-character SID; the written and
			// returned strings are identical, and the tag is what loadCachedSid checks for on the
			// next run.
			if (cmputrSerial != null && cmputrSerial.length() > 20) {
				if (isWindows()) {
					out.write(cmputrSerial.substring(0, 20).concat("PS10WIN").toUpperCase());
					out.close();
					return cmputrSerial.substring(0, 20).concat("PS10WIN").toUpperCase();
				}
				else {
					out.write(cmputrSerial.substring(0, 20).concat("PS10OSX").toUpperCase());
					out.close();
					return cmputrSerial.substring(0, 20).concat("PS10OSX").toUpperCase();
				}
			}
			else if (isWindows()) {
				out.write(cmputrSerial.concat("PS10WIN").toUpperCase());
				out.close();
				return cmputrSerial.concat("PS10WIN").toUpperCase();
			}
			else {
				out.write(cmputrSerial.concat("PS10OSX").toUpperCase());
				out.close();
				return cmputrSerial.concat("PS10OSX").toUpperCase();
			}
		}
		catch (Exception e) {
			// Writing the SID file failed, so the SID is returned without being saved.
			try {
				ActivityLog.log(e.getMessage());				
				// Any exception in this block, including one from substring, falls to the inner
				// catch, which returns fallbackSid upper-cased with no platform tag.
				if (cmputrSerial != null && cmputrSerial.length() <= 23 && cmputrSerial.length() > 10) {
					if (isWindows()) {
						return cmputrSerial.substring(0, 20).concat("PS10WIN").toUpperCase();
					}
					else {
						return cmputrSerial.substring(0, 20).concat("PS10OSX").toUpperCase();
					}
				}
				else if (isWindows()) {
					// fallbackSid has 31 characters, so this SID is 38 characters long.
					return fallbackSid.concat("PS10WIN").toUpperCase();
				}
				else {
					return fallbackSid.concat("PS10OSX").toUpperCase();
				}
			}
			catch (Exception eee) {
				ActivityLog.log(eee.getMessage());
				return fallbackSid.toUpperCase();
			}
		}
	}
	
	/**
     * Loads the session identifier from the session ID file and ensures the
     * file contains a valid SID marker.
     *
     * The first line of the session ID file should end with a marker
     * indicating the platform (OSX or Windows). If this marker is not 
     * recognized, the file content is cleared.
     *
     * @return true if the SID was successfully loaded;
     *         false otherwise.
     */
	private static boolean loadCachedSid() {
		boolean isCached = false;
		try {
			File file = new File(sidFilePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				DataInputStream dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
				String strLine;
				int lineNumber = 0;
				while ((strLine = br.readLine()) != null)   {
					lineNumber++;
					// Only the first line is examined; later lines are read and ignored.
					if (lineNumber == 1) {
						// First line holds the previously generated sid.
						if (strLine.toUpperCase().endsWith("PS10OSX") || strLine.toUpperCase().endsWith("PS10WIN")) {
							// A tagged first line is accepted without further checks here; it is
							// compared with the current machine later, in getCachedSid.
							cachedSid = strLine.toUpperCase();
							isCached = true;
						}
						else {
							// A first line without either tag is erased so the file holds no stale
							// value; the next getSid then regenerates and rewrites it.
							FileWriter fstream = new FileWriter(file, false);
							BufferedWriter out = new BufferedWriter(fstream);
							out.write("");
							out.close();
						}
					}
				}
				br.close();
			}
		}
		catch (Exception e) {
			// Any exception returns whatever isCached held at that point, so a tag accepted before
			// a later read error still counts.
			return isCached;
		}
		
		return isCached;
	}
	
	/**
     * Returns the cached session identifier if it is valid.
	 *
     * This method validates the cached SID and returns it if valid.
     *
     * @return the cached session identifier if valid;
     *         "false" otherwise.
     */
	private static String getCachedSid() {
		// The text "false" is the sentinel that getSid tests for; an exception during validation
		// leaves it unchanged.
		String cachedSid = "false";
		try {
			// Uses the class-qualified name because the local variable shadows the static field.
			boolean sidIsValid = isCachedSidValid(BackupUtils.cachedSid);
			if (sidIsValid) {
				cachedSid = BackupUtils.cachedSid;
			}
		}
		catch (Exception e) {
			
		}
		
		return cachedSid;
	}
	
	/**
     * Validates a cached session identifier against the SID generated
     * from the current system's identifying number.
     * 
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
     *
     * @param sid the cached session identifier.
     * 
     * @return true if the cached session identifier matches the computed one;
     *         false otherwise.
     */
	private static boolean isCachedSidValid(String sid) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// The machine id is recomputed on every call; an id of exactly "false" is rejected,
			// and the comparison ignores case because stored SIDs are upper-cased.
			if (!testSid.equalsIgnoreCase("false") && sid.equalsIgnoreCase(encodeSid(testSid))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
     * Validates a candidate session identifier by generating a 
     * signature derived from the identifying system identifier and comparing it with the
     * provided SID value.
     * 
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
	 *
     * @param sid the session identifier provided for validation.
     * 
     * @return true if the provided session identifier matches the computed signature;
     *         false otherwise.
     */
	protected static boolean isSidHashValid(String sid) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// The expected value is a second mixedDigest applied to the full tagged SID produced
			// by encodeSid.
			if (!testSid.equalsIgnoreCase("false") && sid.equalsIgnoreCase(LicenseManager.mixedDigest(encodeSid(testSid)))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
     * Validates a session identifier signature computed from the encoded
     * machine identifier with the SID salt appended.
     *
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
	 *
     * @param sid the session identifier to validate.
     * 
     * @return true if the computed signature matches the provided SID, or false otherwise.
     */
	protected static boolean isSidDoubleHashValid(String sid) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// Appends the same salt literal that encodeSid uses internally, this time after the
			// tag, and digests the result once more.
			if (!testSid.equalsIgnoreCase("false") && sid.equalsIgnoreCase(LicenseManager.mixedDigest(encodeSid(testSid) + "SID_SALT_PLACEHOLDER"))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
	 * Validates a session identifier by comparing the provided value against a salted signature
	 * generated from the current machine's identifier.
	 * 
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
	 *
	 * @param sid the session identifier provided for validation. 
	 * @param salt the salt to check is sid value.
	 * 
	 * @return true if the provided session identifier matches the computed signature;
     *         false otherwise.
	 */
	protected static boolean isSidSaltedValid(String sid, String salt) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// Same as isSidDoubleHashValid except that the caller supplies the salt appended after
			// the encoded SID.
			if (!testSid.equalsIgnoreCase("false") && sid.equalsIgnoreCase(LicenseManager.mixedDigest(encodeSid(testSid) + salt))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
     * Validates a session identifier signature using an alternative
     * salt based on the current machine identifier.
     *
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
     *
     * @param sid the session identifier to validate.
     * 
     * @return true if the computed signature matches the provided SID, or false otherwise.
     */
	protected static boolean isSidAltHashValid(String sid) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// Differs from isSidDoubleHashValid only in the salt literal appended before the final
			// digest.
			if (!testSid.equalsIgnoreCase("false") && sid.equalsIgnoreCase(LicenseManager.mixedDigest(encodeSid(testSid) + "ALT_SID_SALT_PLACEHOLDER"))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
     * Validates a session identifier signature using a combined
     * salt-based hashing method derived from the system-specific identifier and an external salt value.
     *
     * For Windows systems, the identifier is generated from the 
     * C: drive serial number and the disk id.
     * For macOS systems, a platform-specific Serial Number is used instead.
	 *
	 * @param mac the session identifier to validate.
	 * @param key to generate unique sid.
	 * 
	 * @return true if the computed signature matches the provided SID, or false otherwise.
	 */
	protected static boolean isSidCombinedValid(String mac, String key) {
		try {
			String testSid = "";
			
			if (isWindows()) {
				testSid = SerialNumberReader.getSerialNumber() + DiskIdProvider.getDiskId();
			}
			else {
				testSid = OsxSerialProvider.getSerialNumber();
			}
			
			// The mac parameter is compared with mixedDigest applied to the Base64 string that
			// computeSidHash builds from key and the machine id.
			if (!testSid.equalsIgnoreCase("false") && mac.equalsIgnoreCase(LicenseManager.mixedDigest(computeSidHash(key, testSid)))) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Generates an encoded signature string from the provided key and
	 * system-specific identifier by interleaving SHA-1 and MD5 digests.
	 *
	 * @param key an external salt value used in hash computation.
	 * @param testStr the system-specific identifier used to compute the signature.
	 * 
	 * @return the computed and encoded session identifier signature.
	 */
	private static String computeSidHash(String key, String testStr) {
		// The order is key, then the salt literal, then the tagged SID from encodeSid, so changing
		// any one part changes both digests.
		testStr = key + "SID_SALT_PLACEHOLDER" + encodeSid(testStr);
		String hashed1 = LicenseManager.sha1Hex(testStr);
		String hashed2 = LicenseManager.md5Hex(testStr);
			
		String result = "";
		boolean flag = true;
		// The loop runs i from 1 to 31, so output position k (0-based) takes character k from
		// hashed1 when k is even and from hashed2 when k is odd, giving 31 characters; both digest
		// strings must have at least 31 characters.
		for (int i = 1; i < 32; i++, flag = !flag) {
			if (flag) {
				result += hashed1.charAt(i - 1);
			}
			else {
				result += hashed2.charAt(i - 1);
			}
		}
			
		result = result.toUpperCase();
		// When those 31 characters are single-byte, they encode to 44 Base64 characters ending in
		// "==" padding.
		byte[] encodedBytes = Base64.encodeBase64(result.getBytes());
		result = new String(encodedBytes);
			
		return result;
	}
	
	/**
	 * Derives the platform-tagged SID from a machine identifier.
	 *
	 * @param str the input string to encode.
	 * 
	 * @return the encoded string.
	 */
	private static String encodeSid(String str) {
		// This literal is 44 characters long, so if the digest step throws, the catch never takes
		// the 11-to-23-length branch and returns the tagged fallbackSid instead.
		String sid = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjRiZDMzYmQ4Mg==";
		try {
			String interleaved = "";
			boolean alt = true;
			// A null str throws here and takes the catch path.
			int len = str.length();
			for (int i = 0; i < len; i++, alt = !alt) {
				if (alt) {
					interleaved += str.charAt(i);
				}
				else {
					// The same mirrored interleave as in getSid, so both produce identical SIDs
					// for the same machine id.
					interleaved += str.charAt(len - i);
				}
			}
		
			sid = LicenseManager.mixedDigest(interleaved + "SID_SALT_PLACEHOLDER");
		}
		catch (Exception e) {
			try {
				ActivityLog.log(e.getMessage());
				if (sid.length() <= 23 && sid.length() > 10) {
					if (isWindows()) {
						return sid.substring(0, 20).concat("PS10WIN").toUpperCase();
					}
					else {
						return sid.substring(0, 20).concat("PS10OSX").toUpperCase();
					}
				}
				else if (isWindows()) {
					return fallbackSid.concat("PS10WIN").toUpperCase();
				}
				else {
					return fallbackSid.concat("PS10OSX").toUpperCase();
				}
			}
			catch (Exception ee) {
				ActivityLog.log(ee.getMessage());
				sid = fallbackSid.toUpperCase();
				return sid;
			}
		}
		
		// Mirrors getSid's formatting: digests longer than 20 characters are cut to 20, shorter
		// ones are tagged whole, and the result is upper-cased.
		if (sid != null && sid.length() > 20) {
			if (isWindows()) {
				sid = sid.substring(0, 20).concat("PS10WIN").toUpperCase();
			}
			else {
				sid = sid.substring(0, 20).concat("PS10OSX").toUpperCase();
			}
		}
		else if (isWindows()) {
			sid = sid.concat("PS10WIN").toUpperCase();
		}
		else {
			sid = sid.concat("PS10OSX").toUpperCase();
		}
			
		return sid;
	}
	
	/**
     * Lists all available iTunes backup directories found on the system.
     *
     * The backup directories are located within the user's application data
     * directory:
     * - On Windows systems: APPDATA\Apple Computer\MobileSync\Backup
     * - On macOS systems: ~/Library/Application Support/MobileSync/Backup
     *
     * Only directories are considered valid backups.
     *
     * @return an array of backup folder names found in the backup directory;
     *         returns an empty array if no backups are detected.
     */
	protected static String[] listBackupFolders() {
		ArrayList<String> backups = new ArrayList<String>();
		
		String homePath = System.getProperty("user.home");
		String backupPath = "";
		if (isWindows()) {
			String envPath = System.getenv("APPDATA");
			// APPDATA is used only if it contains "Data", which both "Application Data" and
			// "AppData" do; otherwise the path is built from the home directory according to the
			// XP check.
			if (envPath != null && envPath.contains("Data")) {
				backupPath = envPath + "\\Apple Computer\\MobileSync\\Backup\\";
			} else if (isWindowsXp()){
				backupPath = homePath + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
			} else {
				backupPath = homePath + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
			}
		}
		else {
			backupPath = homePath + "/Library/Application Support/MobileSync/Backup/";
		}
		File baseDir = new File(backupPath);
		// Because of the ||, a path that exists as a plain file also passes; listFiles then
		// returns null, and the next check handles that.
		if (baseDir.exists() || baseDir.isDirectory()) {
			File[] backupFolders = baseDir.listFiles();
			if (backupFolders != null && backupFolders.length > 0) {
				for (int i = 0; i < backupFolders.length; i++) {
					File folder = new File(backupPath + backupFolders[i].getName());
					// Only subdirectories are kept, so plain files in the backup root are skipped;
					// names come out in listFiles order.
					if (folder.exists() && folder.isDirectory()) {
						backups.add(backupFolders[i].getName());
					}
				}
			}
		}
		
		// Returns an empty array when the root is missing or holds no subdirectories.
		return backups.toArray(new String[backups.size()]);
	}
	
	/**
     * Detects whether the application is currently running on a Windows system.
     *
     * @return true if the operating system is Windows;
     *         false otherwise.
     */
	protected static boolean isWindows() {
		String OS = System.getProperty("os.name").toLowerCase();
		// Matches "win" anywhere in the lower-cased os.name; for example "Windows 10" gives true
		// and "Mac OS X" gives false.
		if (OS.indexOf("win") >= 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Detect if OS Windows it's a Windows XP version.
	 * 
	 * @return true if the system has Windows XP version;
     * 			false otherwise.
	 */
	private static boolean isWindowsXp() {
		String OS = System.getProperty("os.name").toLowerCase();
		// Only names ending in "xp" count, for example "windows xp".
		if (OS.endsWith("xp")) {
			return true;
		}
		
		return false;
	}

	/**
     * Returns the root directory where iTunes stores device backups.
     *
     * On Windows:
     *      user home\Application Data (XP) or user home\AppData\Roaming,
     *      followed by \Apple Computer\MobileSync\Backup\
     * On macOS:
     *      ~/Library/Application Support/MobileSync/Backup/
     *
     * @return the absolute path to the backup root directory.
     */	protected static String getBackupRoot() {
		// Unlike listBackupFolders, this never consults APPDATA, so on Windows the two can point
		// to different roots when APPDATA is set elsewhere.
		String homePath = System.getProperty("user.home");
		String backupPath = "";
		if (isWindows()) {
			if (isWindowsXp()) {
				backupPath = homePath + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
			} else {
				backupPath = homePath + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
			}
		}
		else {
			backupPath = homePath + "/Library/Application Support/MobileSync/Backup/";
		}
		
		return backupPath;
	}

	/**
     * Creates a human-readable description for a backup folder.
     *
     * The description is generated using information extracted
     * from the backup's Info.plist file; Manifest.plist must exist too.
     *
     * Returned format:
     * "Device Name (Last Backup Date)"
     *
     * @param folder            name of the backup directory.
     * @param isBackupsInSystem determines whether the global
     *                          backup counter should be incremented.
     *
     * @return formatted backup description;
     *         or "false" if the backup is invalid or incomplete.
     */
	protected static String getBackupDescription(String folder, boolean isBackupsInSystem) {
		String backupRoot = getBackupRoot();
		// backupRoot already ends with a separator, so folder is appended directly; the
		// forward-slash file names are used on Windows too.
		File file = new File(backupRoot + folder + "/Info.plist");
		File manifestFile = new File(backupRoot + folder + "/Manifest.plist");
		
		if (file.exists() && manifestFile.exists()) {
			String deviceName = "";
			String lastBackup = "";
			try {
				if (isBackupsInSystem) {
					// The counter is raised before parsing, so a backup whose Info.plist then
					// fails to parse is still counted.
					MainWindow.backupCount++;
				}
				
				NSDictionary plist = (NSDictionary) PropertyListParser.parse(file);
				try {
					// lastBackup first holds the raw date text and is replaced by the short locale
					// form only if parsing succeeds; on any failure it keeps whatever was last
					// set, possibly the raw text or an empty string.
					lastBackup = plist.objectForKey("Last Backup Date").toString();
					// The pattern matches the text form that java.util.Date.toString() produces,
					// which is English whatever the default locale.
					SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
					Date date = sdf1.parse(plist.objectForKey("Last Backup Date").toString());
					lastBackup = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ).format(date);
				} catch (Exception ee) {
					
				}
				// A missing or unreadable device name fails the whole description, which then
				// returns "false".
				deviceName = plist.objectForKey("Device Name").toString();
			}
			catch (Exception e) {
				ActivityLog.log("Could not detect backup. Backup is either incomplete or corrupted");
				return "false";
			}
			
			return deviceName + " (" + lastBackup + ")";
		}
		else {
			ActivityLog.log("Could not detect backup. Backup is either incomplete or corrupted");
			return "false";
		}
	}
	
	/**
     * Displays backup metadata in the main window's device labels.
     *
     * This method reads the Info.plist and Manifest.plist files located
     * within the selected backup directory and populates GUI labels
     * with device information such as:
     *
     * <ul>
     *     <li>Device name</li>
     *     <li>Last backup date</li>
     *     <li>iOS firmware version</li>
     *     <li>IMEI</li>
     *     <li>Encryption status</li>
     * </ul>
     *
     * It also determines and sets compatibility flags for different
     * iOS versions.
     *
     * @param path full filesystem path of the backup directory.
     */
	protected static void showBackupInfo(String path) {
		File file = new File(path +  "/Info.plist");
		File manifestFile = new File(path +  "/Manifest.plist");
		
		try {
			NSDictionary plist = (NSDictionary) PropertyListParser.parse(file);
			// Both plists are parsed first, so a missing Manifest.plist blanks every label through
			// the catch below.
			NSDictionary manifest = (NSDictionary) PropertyListParser.parse(manifestFile);
			
			MainWindow.deviceValue.setText(plist.objectForKey("Device Name").toString());
			try {
				SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
				Date date = sdf1.parse(plist.objectForKey("Last Backup Date").toString());
				String defaultBackupDate = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ).format(date);
				MainWindow.dateValue.setText(defaultBackupDate);
			} catch (Exception e2) {
			}
			MainWindow.firmwareValue.setText(plist.objectForKey("Product Version").toString());
			// Only the first character of the version is parsed; for example "9.3" gives 9, which
			// sets isIos6Plus and leaves isIos7Plus false.
			if (Integer.parseInt(plist.objectForKey("Product Version").toString().substring(0, 1)) >= 6) {
				isIos6Plus = true;
			}
			else {
				isIos6Plus = false;
			}
			if (Integer.parseInt(plist.objectForKey("Product Version").toString().substring(0, 1)) >= 7) {
				isIos6Plus = true;
				isIos7Plus = true;
			}
			else {
				isIos7Plus = false;
			}
			// The first two characters are parsed as a float; for example "10.3" gives 10 and sets
			// all three flags, while "9.3" gives "9." or 9.0, which is below 10.
			if (Float.parseFloat(plist.objectForKey("Product Version").toString().substring(0, 2)) >= 10) {
				isIos6Plus = true;
				isIos7Plus = true;
				isIos10Plus = true;
			}
			else {
				isIos10Plus = false;
			}
			// A device without cellular hardware has no IMEI entry.
			MainWindow.imeiValue.setText(plist.objectForKey("IMEI") == null ? "" : plist.objectForKey("IMEI").toString());
			// Any IsEncrypted text other than "false" counts as encrypted and is shown in red.
			if (manifest.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false")) {
				MainWindow.statusValue.setForeground(Color.BLACK);
			}
			else {
				MainWindow.statusValue.setForeground(Color.RED);
			}
			MainWindow.statusValue.setText(manifest.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false") ? "Unencrypted" : "Encrypted");
		}
		catch (Exception e) {
			// Every label is blanked on failure, but the iOS flags keep whatever was assigned
			// before the exception.
			MainWindow.deviceValue.setText("");
			MainWindow.dateValue.setText("");
			MainWindow.firmwareValue.setText("");
			MainWindow.imeiValue.setText("");
			MainWindow.statusValue.setText("");
			return;
		}
	}
	
	/**
	 * Check if selected backup contains Info.plist file.
	 * 
	 * @param backupRoot, path of selected backup.
	 * 
	 * @return true if selected backup has "Info.plist" file, false otherwise.
	 */
	protected static boolean hasInfoPlist(String backupRoot) {
		boolean has = false;
		// Only the existence of the file is checked; it is not parsed.
		if (new File(backupRoot + "/Info.plist").exists()) {
			has = true;
		}
		return has;
	}
	
	/**
     * Escapes a Java string using standard Java escaping rules.
     *
     * @param string input string to escape.
     *
     * @return escaped and trimmed string;
     *         empty string if input is null.
     */
	protected static String escapeJavaText(String string) {
		String escaped = "";
		if (string != null) {
			// Escaping runs before trimming, so control characters at the ends are already
			// backslash sequences and only plain spaces are trimmed; for example " a\n" becomes a,
			// backslash, n.
			escaped = StringEscapeUtils.escapeJava(string).trim();
		}
		return escaped;
	}
	
	/**
     * Builds the relative backup path for a stored file.
     *
     * iOS versions 10+ store files in hashed subdirectories:
     *
     * Example:
     * 3d/3d0d7e5fb2ce288813306e4d4636395e047a3d28
     *
     * while older iOS versions use a flat structure:
     *
     * Example:
     * 3d0d7e5fb2ce288813306e4d4636395e047a3d28
     *
     * @param mobileHash Manifest file hash.
     *
     * @return relative backup file path.
     */
	protected static String buildBackupPath(String mobileHash) {
		String stringPath = FILE_SEPARATOR + mobileHash;
		if (isIos10Plus) {
			if (stringPath != null && !stringPath.equals("")) {
				// With "/" as separator, hash "3d0d…" becomes "/3d0d…", then "/3d/3d0d…"; this
				// needs a hash of at least two characters and depends on isIos10Plus having been
				// set by showBackupInfo.
				stringPath = FILE_SEPARATOR + stringPath.subSequence(1,3) + stringPath;
			}
		}
		return stringPath;
	}
	
	/**
     * Converts iOS timestamps to Unix epoch milliseconds.
     *
     * For iOS 10+ the timestamp is counted from 2001-01-01 and is
     * shifted to the Unix epoch first.
     *
     * @param timestamp timestamp string.
     *
     * @return timestamp converted to milliseconds;
     *         0 if timestamp is null or empty.
     */
	protected static Long toEpochMillis(String timestamp) {
		Long dateTimeMs = 0L;
		
		if (timestamp != null && !timestamp.equals("")) {
			if (isIos10Plus) {
				double doubleTimestamp = Double.parseDouble(timestamp);
				long longTimestamp = (long)doubleTimestamp;
				// Fractional seconds are dropped by the cast; for example "5.9" becomes 5, then
				// 978307205 seconds, and 978307205000 ms after the multiplication below.
				dateTimeMs = longTimestamp + 978307200;
			}
			else {
				// Older backups must give integer seconds here; a decimal string throws
				// NumberFormatException to the caller.
				dateTimeMs = Long.parseLong(timestamp);
			}
			dateTimeMs *= 1000;
		}
		return dateTimeMs;
	}
}
