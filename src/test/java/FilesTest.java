/*
 * FileBufferStream is tested for keeping written bytes in its fixed temp file, and ReadFile for
 * how it joins lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest {

	@Test
	public void keepsWrittenBytesInItsTempFileUntilDeleteAll() {
		FileBufferStream stream = new FileBufferStream(100);
		stream.write(new byte[] { 1, 2, 3 }, 3);
		stream.write(new byte[] { 4, (byte) 200 }, 2);
		assertEquals(5, stream.size());
		File file = new File(Settings.tempPath + "RPAppletBuffer.tmp");
		assertTrue(file.exists());

		for (int pass = 0; pass < 2; pass++) {
			assertEquals(1, stream.read());
			assertEquals(2, stream.read());
			assertEquals(3, stream.read());
			assertEquals(4, stream.read());
			// read gives unsigned values, so the byte written as (byte) 200 comes back as 200 and
			// not −56.
			assertEquals(200, stream.read());
			assertEquals(-1, stream.read());
			// restart rewinds the stream so that the second pass reads the same five bytes.
			stream.restart();
		}

		stream.deleteAll();
		assertFalse(file.exists());
	}

	@Test
	public void readFileKeepsTheLinesApart() throws Exception {
		File file = new File(Settings.tempPath + "RPAppletLines.txt");
		Files.write(file.toPath(), "one\ntwo\n".getBytes());
		// ReadFile joins the lines with "\n" and drops the final line break. It works on an applet
		// that has no stub and has not been through init.
		assertEquals("one\ntwo", new RPApplet().ReadFile(file.getPath()));
		file.delete();
	}
}
