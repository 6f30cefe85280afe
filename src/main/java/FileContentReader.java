/*
 * Reads a whole text file into one String inside a privileged block; run builds the text and
 * returns it, and getContent hands back the same value afterwards.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;

class FileContentReader implements PrivilegedAction {

	private File file;

	private String content;


	public FileContentReader(File file) {
		this.file = file;
	}


	public Object run() {
		// Reset on every run; if the file is missing or a read fails, content keeps whatever lines
		// were joined before the error.
		content = "";

		try {

			BufferedReader input = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String line = null;
			String lineBreak = "";
			// Lines are joined with \n and none is added at the end, so a file holding a\r\nb\n
			// gives a\nb.
			while ((line = input.readLine()) != null) {
				content = content + lineBreak + line;
				lineBreak = "\n";
			}
			input.close();

		} catch (FileNotFoundException e) {
			System.out.println(decode("") + e);

		} catch (IOException e) {
			System.out.println(decode("") + e);
		}

		return content;
	}


	public String getContent() {
		return content;
	}


	// strings are stored XOR-ed with a repeating five-value key
	private static String decode(String code) {
		char[] charArray = code.toCharArray();
		int index = 0;
		while (index < charArray.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 125;
				break;
			default:
				key = 16;
				break;
			}
			charArray[index] = (char) (charArray[index] ^ key);
			index++;
		}
		return new String(charArray);
	}

}
