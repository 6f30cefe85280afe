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
		PageFixture.awaitPrinted("js: setStatus_RP('it\\'s \\\"done\\\"','3')");
	}

	@Test
	public void statusReachesTheInterfaceAppletInInterfaceMode2() throws Exception {
		page = new PageFixture(0);
		page.openReady("InterfaceMode=2").setStatus(3, "it's");
		PageFixture.awaitPrinted("RPInterface: setStatus_RP(3, it's)");
	}
}
