/*
 * Reads a file's length in a privileged block, narrowing the long to int; getValue returns it
 * after run.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileLengthAction implements PrivilegedAction {

	private File file;

	private int length;


	public FileLengthAction(File file) {
		this.file = file;
	}


	public Object run() {
		length = (int) file.length();
		return null;
	}


	public int getValue() {
		return length;
	}
}
