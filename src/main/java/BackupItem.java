/**
 * <h1>Backup Item</h1>
 * 
 * One entry of the backup combo box: the text it shows and the folder it
 * stands for
 */
public final class BackupItem {

	private String label; // Text shown in the combo box
	protected String path; // Backup folder, or "OpenBackup" for the prompt

	/** Constructor */
	protected BackupItem(String label, String path) {
		this.label = label;
		this.path = path;
	}

	@Override
	public final String toString() {
		return label;
	}
}
