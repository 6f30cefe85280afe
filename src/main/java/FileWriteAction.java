/*
 * Writes a string to a file as a PrivilegedAction, so a caller can run it through
 * AccessController.doPrivileged. run opens the file for writing, writes the content through a
 * PrintWriter in the platform default charset, and always returns null. A failure to open the file
 * is only printed.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedAction;

class FileWriteAction implements PrivilegedAction {
	private File file;
	private String content;

	// ----------------------------------------
	public FileWriteAction(File file, String content) {

		this.file = file;
		this.content = content;

	}

	// ----------------------------------------
	public Object run() {
		FileOutputStream fos;
		try {

			// FileOutputStream truncates an existing file and creates a missing one; a missing
			// parent directory raises FileNotFoundException.
			fos = new FileOutputStream(this.file);
			PrintWriter writer = new PrintWriter(fos);
			writer.write(this.content);
			writer.flush();
			writer.close();

		} catch (FileNotFoundException e) {

			System.out.println(decode("") + e);

		} catch (IOException e) {

			System.out.println(decode("") + e);

		}

		return null;
	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decode(String data) {

		char[] chars = data.toCharArray();
		int len = chars.length;
		int i = 0;

		while (i < len) {
			int key;
			// The key repeats every five characters, and XOR undoes itself, so decoding a result a
			// second time restores the input.
			switch (i % 5) {
			case 0:
				key = 43;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 59;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}

}
