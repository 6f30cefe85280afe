/*
 * Each test plays a 25000-byte voice, uploads it as b.wav, and then checks the lines the site and
 * page print and the file the site stores.
 */
import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataSenderTest {

	private PageFixture page;
	private byte[] served;

	@Before
	public void serve() throws Exception {
		page = new PageFixture(0);
		served = page.voice("a.wav", 25000);
	}

	@After
	public void close() throws Exception {
		page.close();
	}

	private void playThenUpload(String... parameters) {
		RPApplet applet = page.openReady(parameters);
		applet.WEBPLAY("a.wav");
		applet.UPLOAD("b.wav");
	}

	@Test
	public void chunksArriveWholeWithThePageFormFields() throws Exception {
		playThenUpload("UploadUrl=" + page.url("upload"), "ChunkSize=10240", "UserFolder=f", "PostVariables=Visitor", "Visitor=guest");
		PageFixture.awaitPrinted("js: setStatus_RP('Upload complete','3')");
		// With a chunk size of 10240, the 25000 bytes go as first 10240, next 10240 and next 4520
		// (25000 − 2 × 10240). awaitPrinted only needs each line to appear once.
		PageFixture.awaitPrinted("site: upload first f/b.wav 10240 bytes {Visitor=guest}");
		PageFixture.awaitPrinted("site: upload next f/b.wav 4520 bytes {Visitor=guest}");
		assertArrayEquals(served, Files.readAllBytes(page.file("site/voice/f/b.wav").toPath()));
	}

	@Test
	public void onePostArrivesWhole() throws Exception {
		// With PostMode=1 the upload is a single POST, and the site stores it under voice/ with no
		// user folder.
		playThenUpload("UploadUrl=" + page.url("upload"), "PostMode=1");
		PageFixture.awaitPrinted("js: setStatus_RP('Upload complete','3')");
		assertArrayEquals(served, Files.readAllBytes(page.file("site/voice/b.wav").toPath()));
	}

	@Test
	public void aReplyOtherThanOkEndsInUploadFailed() throws Exception {
		// This URL serves the voice file instead of running the upload script, so the reply is not
		// "OK".
		playThenUpload("UploadUrl=" + page.url("voice/a.wav"));
		PageFixture.awaitPrinted("js: report_RP('Upload failed','3')");
	}
}
