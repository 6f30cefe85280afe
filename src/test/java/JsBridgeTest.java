/*
 * These tests check that JsBridge calls reach the page as printed JavaScript, or reach the
 * interface applet.
 */
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class JsBridgeTest {

	private PageFixture page;

	@After
	public void close() throws Exception {
		page.close();
	}

	@Test
	public void statusReachesThePageAsAJavaScriptCallWithEscapedText() throws Exception {
		page = new PageFixture(0);
		page.openReady().setStatus(3, "it's \"done\"");
		// Single and double quotes are escaped with a backslash, and the status code goes as the
		// second string argument.
		PageFixture.awaitPrinted("js: setStatus_RP('it\\'s \\\"done\\\"','3')");
	}

	@Test
	public void statusReachesTheInterfaceAppletInInterfaceMode2() throws Exception {
		page = new PageFixture(0);
		page.openReady("InterfaceMode=2").setStatus(3, "it's");
		// InterfaceMode=2 sends the call to the RPInterface applet instead of to JavaScript.
		PageFixture.awaitPrinted("RPInterface: setStatus_RP(3, it's)");
	}

	@Test
	public void aCallQueuedWhileTheQueueIsDispatchedIsSentNextRound() throws Exception {
		page = new PageFixture(0);
		final RPApplet applet = page.openReady();
		PrintStream out = System.out;
		// When addName is printed, while the queue is being dispatched, this queues a setTimer_RP.
		// The test passes only if that later call is still sent.
		System.setOut(new PrintStream(out, true) {
			public void println(String line) {
				super.println(line);
				if (line.equals("js: addName('first')"))
					applet.jsBridge.setTimer_RP("0:01");
			}
		});
		try {
			applet.jsBridge.addName("first");
			PageFixture.awaitPrinted("js: setTimer_RP('0:01')");
		} finally {
			System.setOut(out);
		}
	}
}
