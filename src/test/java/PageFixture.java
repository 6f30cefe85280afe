/*
 * The fixture builds a temp folder holding site/, with the voice files and a copy of the built
 * library, and cache/, which is used as java.io.tmpdir. It serves site/ through a WebSite on a
 * port the system picks. The applet is opened in an AppletPage whose parameters are Properties.
 * Everything written to System.out is also collected in printed, which is cleared at each open.
 * The await methods poll every 20 ms for up to ten seconds.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

// The stand-in site, serving a temporary folder, and the stand-in page around RPApplet,
// with all that they print kept in `printed`.
class PageFixture {

	/**
	 * StringBuffer is synchronized, so it holds up when applet, page and site threads print at the
	 * same time.
	 */
	static final StringBuffer printed = new StringBuffer();

	static {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				// Each byte is appended as one char, so matching works for ASCII output.
				printed.append((char) b);
			}
		}, true));
	}

	final File folder;
	final WebSite site;
	AppletPage page;

	PageFixture(int rate) throws IOException {
		folder = Files.createTempDirectory("rpapplet").toFile();
		file("site/voice").mkdirs();
		file("cache").mkdirs();
		Files.copy(new File("target/site/" + Config.dllFileName).toPath(), file("site/" + Config.dllFileName).toPath());
		// Port 0 lets the system pick a free port, which url() reads back. A rate of 0 serves
		// files without a delay.
		site = new WebSite(file("site"), 0, rate);
	}

	File file(String path) {
		return new File(folder, path);
	}

	byte[] voice(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// The Random is seeded with the size, so a given size always yields the same bytes.
		new Random(size).nextBytes(data);
		Files.write(file("site/voice/" + name).toPath(), data);
		return data;
	}

	String url(String path) {
		return "http://localhost:" + site.port() + "/" + path;
	}

	// starts the applet in a page whose parameters are "Name=value"
	RPApplet open(String... parameters) {
		System.setProperty("java.io.tmpdir", file("cache").getPath() + File.separator);
		Properties properties = new Properties();
		properties.setProperty("codebase", url(""));
		properties.setProperty("VoiceFolder", "voice/");
		for (String parameter : parameters)
			properties.setProperty(parameter.split("=")[0], parameter.split("=", 2)[1]);
		// The printed text and nativeReady are reset so that the waits see only this start's
		// output and loading.
		printed.setLength(0);
		Config.nativeReady = false;
		page = new AppletPage(properties);
		return page.open();
	}

	RPApplet openReady(String... parameters) {
		RPApplet applet = open(parameters);
		await("the audio library to load", () -> Config.nativeReady);
		return applet;
	}

	void close() throws InterruptedException {
		if (page != null)
			page.close();
		site.server.stop(0);
	}

	static void await(String what, BooleanSupplier done) {
		// The 10000 ms deadline is fixed once, before the first check; after it passes, fail ends
		// the test.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static void awaitPrinted(String text) {
		await(text, () -> printed.indexOf(text) >= 0);
	}
}
