/*
 * These tests play served voice files through the applet and then check the file named by the
 * RP_SPEAKER environment variable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class AudioStreamPlayerTest {

	private final File speaker = new File(System.getenv("RP_SPEAKER"));

	private PageFixture page;

	@After
	public void close() throws Exception {
		page.close();
	}

	@Test
	public void webplayPlaysExactlyTheServedBytes() throws Exception {
		page = new PageFixture(0);
		byte[] served = page.voice("a.wav", 12345);
		page.openReady().WEBPLAY("a.wav");
		// The speaker file must hold exactly the served bytes.
		assertArrayEquals(served, Files.readAllBytes(speaker.toPath()));
	}

	@Test
	public void stopEndsThePlayOfASlowDownload() throws Exception {
		// At 100000 bytes a second, the 1000000-byte file would take about ten seconds to arrive.
		// STOP_RP after one second must end WEBPLAY within three seconds, before every byte has
		// reached the speaker.
		page = new PageFixture(100000);
		page.voice("slow.wav", 1000000);
		final RPApplet applet = page.openReady();
		Thread play = new Thread() {
			public void run() {
				applet.WEBPLAY("slow.wav");
			}
		};
		play.start();
		Thread.sleep(1000);
		applet.STOP_RP();
		play.join(3000);
		assertFalse(play.isAlive());
		assertTrue(speaker.length() < 1000000);
	}
}
