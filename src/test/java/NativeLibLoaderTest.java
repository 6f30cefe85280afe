/*
 * These tests check how the loader downloads, caches and keeps the native library, and which
 * statuses it prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class NativeLibLoaderTest {

	private PageFixture page;

	@After
	public void close() throws Exception {
		page.close();
	}

	@Test
	public void firstStartDownloadsTheLibraryAndSecondStartLoadsItFromTheCache() throws Exception {
		// The rate equals dllSize (131072), so the download takes about a second and prints
		// intermediate percentages of one or two digits.
		page = new PageFixture(131072);
		page.openReady();
		File library = page.file("cache/" + Config.dllFileName);
		assertEquals(Config.dllSize, library.length());
		// The version file must hold "1", matching Config.dllVersion.
		assertEquals("1", new String(Files.readAllBytes(page.file("cache/NativeAudio.version").toPath())));
		PageFixture.awaitPrinted("js: setStatus_RP('100%','1')");
		assertTrue(Pattern.compile("js: setStatus_RP\\('\\d\\d?%','1'\\)").matcher(PageFixture.printed).find());
		// This closes only the applet page; the site and cache folder stay for the second start.
		page.page.close();

		// An unchanged modification time after the second start shows the cached library was
		// loaded, not written again.
		library.setLastModified(1000000L);
		page.openReady();
		assertEquals(1000000L, library.lastModified());
	}

	@Test
	public void aLibraryThatCannotBeDownloadedEndsInTheLoadErrorStatus() throws Exception {
		page = new PageFixture(0);
		// With the library removed from the site, its download gets a 404. open is used here
		// because nativeReady never becomes true.
		page.file("site/" + Config.dllFileName).delete();
		page.open();
		PageFixture.awaitPrinted("js: setStatus_RP('The audio library could not be loaded','2')");
	}

	@Test
	public void aLibraryCutShortIsKeptAtTheSizeReceived() throws Exception {
		page = new PageFixture(0);
		RandomAccessFile served = new RandomAccessFile(page.file("site/" + Config.dllFileName), "rw");
		// The served library is cut to 100000 bytes, and the cached copy must match that size.
		served.setLength(100000);
		served.close();
		page.openReady();
		assertEquals(100000, page.file("cache/" + Config.dllFileName).length());
	}
}
