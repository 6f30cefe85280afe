/*
 * Checks inside a privileged block whether a file exists; run returns null and getValue gives the
 * answer.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileExistsAction implements PrivilegedAction {

	private File file;

	private boolean exists;


	public FileExistsAction(File file) {
		this.file = file;
	}


	public Object run() {
		exists = file.exists();
		return null;
	}


	public boolean getValue() {
		return exists;
	}
}
