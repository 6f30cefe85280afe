/*
 * Deletes one file inside a privileged block; run returns null, so the outcome is read through
 * getValue.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileDeleteAction implements PrivilegedAction {

	private File file;

	private boolean deleted;


	public FileDeleteAction(File file) {
		this.file = file;
	}


	public Object run() {
		deleted = file.delete();
		return null;
	}


	public boolean getValue() {
		return deleted;
	}
}
