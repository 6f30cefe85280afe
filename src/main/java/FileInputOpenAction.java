/*
 * Opens a FileInputStream on the path in a privileged block; if the file is missing, doPrivileged
 * wraps the FileNotFoundException in a PrivilegedActionException.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

class FileInputOpenAction implements PrivilegedExceptionAction {

	private final FileBufferStream obj;

	private final String path;


	FileInputOpenAction(FileBufferStream obj, String path) {
		this.obj = obj;
		this.path = path;
	}


	public Object run() throws FileNotFoundException {
		return new FileInputStream(path);
	}
}
