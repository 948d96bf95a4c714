/*
 * Appends timestamped entries to one log file. A static initializer runs the private constructor
 * once, when the class loads, to pick that file's path.
 */
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <h1>Activity Log Class</h1>
 * 
 * Logs all activity in a log.txt file
 */

public final class ActivityLog {

	private static String logFile = "./log.txt";

	static {
		new ActivityLog();
	}

	private ActivityLog() {
		String home = System.getProperty("user.home");

		if (!BackupUtils.isWindows()) {
			File myDirectory = new File(home + "/Library/Application Support/Restorix/PhotoSaver");
			boolean result = true;
			if (!myDirectory.exists()) {
				result = myDirectory.mkdirs();
			}
			// If the directory cannot be made, entries stay in log.txt under the working
			// directory.
			if (result) {
				logFile = myDirectory + "/log.txt";
			}
		}
	}

	protected static void log(String logItem) {
		// Append mode: each call adds one entry, framed by line separators.
		try (FileWriter outputFile = new FileWriter(logFile, true)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			String timeStamp = sdf.format(date);
			outputFile.write(BackupUtils.LINE_SEPARATOR + timeStamp + " | "
					+ logItem + BackupUtils.LINE_SEPARATOR);
			outputFile.flush();
		} catch (Exception e) {
		}
	}

}
