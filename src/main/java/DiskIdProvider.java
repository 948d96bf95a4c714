import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Utility class responsible for retrieving the Windows disk's id, which is
 * joined to the C: drive serial number to identify the machine.
 */
public final class DiskIdProvider {

	/**
	 * Returns the serial number of the first disk drive as reported by wmic.
	 *
	 * @return the disk id, or "" when it cannot be read.
	 */
	protected static String getDiskId() {
		String diskId = "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "wmic", "diskdrive", "get", "SerialNumber" });
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// The first line is the column heading; the first value after it is kept.
				line = line.trim();
				if (diskId.length() == 0 && line.length() > 0 && !line.equalsIgnoreCase("SerialNumber")) {
					diskId = line;
				}
			}
			input.close();
		} catch (Exception e) {
			ActivityLog.log("Could not read the disk id: " + e.getMessage());
		}
		return diskId;
	}
}
