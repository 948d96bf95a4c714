/*
 * Gets the Windows C: drive's serial number by writing a small VBScript to a temp file, running it
 * with cscript and joining its output lines. getSerialNumber keeps the result in a static field,
 * so after one success the process is not run again in this JVM; the initial "false" marks an
 * empty cache. Any failure ends the JVM with status 1 instead of returning.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Utility class responsible for retrieving the system drive serial number.
 *
 * This class provides functionality to obtain the serial number associated
 * with the Windows system drive (the C: drive). The value
 * is used for generating a system identifier (SID) for the application.
 *
 * Property 'cachedSerial' will contain the serial number of C: drive or false.
 */
public final class SerialNumberReader {
	
	/**
	 * Cached serial number used to avoid executing the serial number
	 * retrieval operation multiple times.
	 */
	private static String cachedSerial = "false";

	/**
     * Returns the system drive serial number.
     *
     * The serial number is retrieved once and cached for subsequent calls.
     *
     * @return the serial number of the C: drive as a string; the application
     *         exits if it cannot be retrieved.
     */
	protected static String getSerialNumber() {
		// A cached value of "false" in any case counts as empty, so it triggers a new query.
		if (!cachedSerial.equalsIgnoreCase("false")) {
			return cachedSerial;
		}
		
		String driveName = "C";
		String serial = queryDriveSerial(driveName);
		cachedSerial = serial;
		return cachedSerial;
	}
	
	/**
	 * Retrieves the serial number of the specified Windows drive 
	 * by executing a minimal VBScript through the system.
	 *
	 * @param drivename the drive letter (e.g., "C").
	 * 
	 * @return the trimmed drive serial number; the application exits
	 *         if retrieval fails or yields an empty result.
	 */
	private static String queryDriveSerial(String drivename) {
		String serialNumbers = "";
		try {
			File file = File.createTempFile("tmp", ".vbs");
			// The script is removed when the JVM exits normally, not right after use.
			file.deleteOnExit();
			
			FileWriter fw = new FileWriter(file);
			String script =
				"Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n" +
				"Set colDrives = objFSO.Drives\n" +
				"Set objDrive = colDrives.item(\"" + drivename + "\")\n" +
				"Wscript.Echo objDrive.SerialNumber";
			fw.write(script);
			fw.close();
			// //NoLogo suppresses the cscript banner, so only the echoed serial reaches standard
			// output.
			Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// Output lines are concatenated with no separator.
				serialNumbers += line;
			}
			input.close();
		}
		catch (Exception e) {
			System.out.println("Foo bar " + e);
			// Any failure writing or running the script terminates the application.
			System.exit(1);
		}
		if (serialNumbers.trim().length() <= 0) {
			// Empty or whitespace-only output also terminates, so callers never receive a blank
			// serial.
			System.exit(1);
		}
		return serialNumbers.trim();
	}
}
