import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Utility class responsible for retrieving the Mac's hardware serial number,
 * used for generating a system identifier (SID) for the application.
 */
public final class OsxSerialProvider {

	/**
	 * Returns the IOPlatformSerialNumber that ioreg reports for the platform
	 * expert device.
	 *
	 * @return the serial number, or "false" when it cannot be read.
	 */
	protected static String getSerialNumber() {
		String serial = "false";
		try {
			Process p = new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// The line reads: "IOPlatformSerialNumber" = "C02XXXXXXXXX"
				if (line.contains("\"IOPlatformSerialNumber\"")) {
					String[] parts = line.split("\"");
					if (parts.length > 3 && parts[3].trim().length() > 0) {
						serial = parts[3].trim();
					}
				}
			}
			input.close();
			p.waitFor();
		} catch (Exception e) {
			ActivityLog.log("Could not read the serial number: " + e.getMessage());
		}
		return serial;
	}
}
