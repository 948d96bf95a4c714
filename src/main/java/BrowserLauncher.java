/**
 * <h1>Browser Launcher</h1>
 * 
 * Hands a web or mail address to the system: "open" on macOS, the URL
 * handler on Windows
 */
public final class BrowserLauncher {

	protected static void open(String url) {
		try {
			Process p;
			if (BackupUtils.isWindows()) {
				p = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else {
				p = new ProcessBuilder("open", url).start();
			}
			p.waitFor();
		} catch (Exception e) {
			ActivityLog.log("Could not open " + url + ": " + e.getMessage());
		}
	}
}
