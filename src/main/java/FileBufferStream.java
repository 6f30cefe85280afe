/*
 * Buffers written bytes in one temporary file under Settings.tempPath and reads them back. The
 * mode field says whether the output or the input stream is open. Write and read switch it on
 * demand, and each switch to reading opens a new input at the start of the file. Every open and
 * delete goes through AccessController.doPrivileged with the helper action classes, and I/O errors
 * are printed, not thrown.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;


class FileBufferStream extends ByteBufferStream {

	FileInputStream input;

	FileOutputStream output;

	int byteCount = 0;

	int maxLength;

	final String label = decode("");

	private static final int MODE_READ = 0, MODE_WRITE = 1;

	int mode = MODE_READ;


	public FileBufferStream(int maxLength) {
		this.maxLength = maxLength;
		mode = MODE_READ;
		byteCount = 0;

		// Because mode starts as MODE_READ, this first switch opens the output and leaves the
		// buffer in write mode.
		switchMode();
	}


	private void switchMode() {

		// A close or flush that throws skips the rest of its branch, so mode keeps its old value.
		try {
			if (mode == MODE_READ) {

				if (input != null)
					input.close();
				input = null;

				output = openOutput();

				System.out.println(decode("") + output);

				mode = MODE_WRITE;
			} else if (mode == MODE_WRITE) {
				if (output != null) {
					output.flush();
					output.close();
				}
				output = null;

				input = openInput();

				mode = MODE_READ;
			}

		} catch (IOException e) {
			// a failed mode switch is ignored
		}
	}


	public int write(byte wb[], int len) {
		try {
			if (mode == MODE_READ)
				switchMode();

			output.write(wb, 0, len);

			output.flush();

			byteCount += len;
		} catch (IOException e) {
			System.out.println(decode("") + e);
			// An IOException reports 0 bytes written and leaves byteCount unchanged.
			return 0;
		}
		return len;
	}


	public int read() {
		int b = 0;

		try {
			if (mode == MODE_WRITE)
				switchMode();

			// b is -1 at end of file and stays 0 if the read throws.
			b = input.read();
		} catch (IOException e) {
			System.out.println(decode("") + e);
		}

		return b;
	}


	public int read(byte sb[]) {

		int bytesRead = 0;

		if (mode == MODE_WRITE)
			switchMode();

		try {
			bytesRead = input.read(sb);
		} catch (IOException e) {
			System.out.println(decode("") + e);
		}
		return bytesRead;
	}


	/**
	 * In write mode the switch itself closes the output and opens the input at byte 0; in read
	 * mode a new input at byte 0 replaces the current one.
	 */
	public synchronized void restart() {
		if (mode == MODE_WRITE) {
			switchMode();

			return;
		}
		input = openInput();
	}


	public void reset() {

		try {
			if (input != null)
				input.close();

			if (output != null)
				output.close();

			// Deleting the file before opening a new output empties the buffer, and byteCount
			// restarts at 0 to match.
			deleteFile();

			mode = MODE_WRITE;
			byteCount = 0;

			output = openOutput();

		} catch (IOException e) {
			System.out.println(decode("") + e);
		}
	}


	public void close() {

		try {
			if (output != null) {
				output.flush();
				output.close();
			}

			if (input == null)
				return;
			input.close();

		} catch (IOException e) {
			System.out.println(decode("") + e);
		}
	}


	public void deleteAll() {
		close();

		deleteFile();
	}


	public byte[] getBuffer() {
		return new byte[2];
	}


	public long skip(long n) {

		try {
			// Outside read mode nothing is skipped and 0 is returned; unlike read, skip does not
			// switch modes.
			if (mode != MODE_READ)
				return 0;

			return input.skip(n);

		} catch (IOException e) {
			System.out.println(decode("") + e);
		}
		return 0;
	}


	public int size() {
		return byteCount;
	}


	public void setEOF() {

	}


	private FileInputStream openInput() {
		FileInputStream in = null;
		String path = Settings.tempPath + "RPAppletBuffer.tmp";
		try {
			in = (FileInputStream)
			AccessController
					.doPrivileged(new FileInputOpenAction(this, path));
		} catch (PrivilegedActionException e) {
			System.out.println(decode("") + e);
		}
		return in;
	}


	private FileOutputStream openOutput() {
		FileOutputStream out = null;
		String path = Settings.tempPath + "RPAppletBuffer.tmp";
		try {
			out = (FileOutputStream)
			AccessController
					.doPrivileged(new FileOutputOpenAction(this, path));
		} catch (PrivilegedActionException e) {
			System.out.println(decode("") + e);
		}
		return out;
	}


	private void deleteFile() {

		String path = Settings.tempPath + "RPAppletBuffer.tmp";

		try {
			AccessController.doPrivileged(new FileRemoveAction(this, path));

		} catch (PrivilegedActionException e) {
			System.out.println(decode("") + e);
		}
	}


	public void dump() {
		System.out.println(decode("") + byteCount);
	}


	// strings are stored XOR-ed with a repeating five-value key
	private static String decode(String code) {
		// Each char is XOR-ed with a key picked by index % 5, so index 7 gets key 38; since XOR
		// undoes itself, running decode twice returns the input.
		char[] charArray = code.toCharArray();
		int index = 0;
		while (index < charArray.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 96;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 28;
				break;
			}
			charArray[index] = (char) (charArray[index] ^ key);
			index++;
		}
		return new String(charArray);
	}

}
