/*
 * Returns a File object for the given path from a privileged block; the path is neither opened nor
 * checked.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

class FilePathAction implements PrivilegedExceptionAction {

	private final RPApplet obj;

	private final String path;


	FilePathAction(RPApplet obj, String path) {
		this.obj = obj;
		this.path = path;
	}


	public Object run() throws FileNotFoundException {
		return new File(path);
	}
}
