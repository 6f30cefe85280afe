/*
 * Opens a FileOutputStream on the path in a privileged block; the stream creates the file or
 * truncates an existing one to zero length.
 */
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;

class FileOutputOpenAction implements PrivilegedExceptionAction {

	private final FileBufferStream obj;

	private final String path;


	FileOutputOpenAction(FileBufferStream obj, String path) {
		this.obj = obj;
		this.path = path;
	}


	public Object run() throws FileNotFoundException {
		return new FileOutputStream(path);
	}
}
