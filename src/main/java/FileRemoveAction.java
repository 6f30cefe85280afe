/*
 * Deletes the file at path in a privileged block and returns the result as a Boolean, false when
 * File.delete fails, for example on a missing file.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

class FileRemoveAction implements PrivilegedExceptionAction {

	private final FileBufferStream obj;

	private final String path;


	FileRemoveAction(FileBufferStream obj, String path) {
		this.obj = obj;
		this.path = path;
	}


	public Object run() throws FileNotFoundException {
		File f = new File(path);

		boolean deleted = f.delete();
		return new Boolean(deleted);
	}
}
