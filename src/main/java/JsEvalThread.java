/**
 * Evaluates one script on the bridge's window off the dispatch thread.
 */
class JsEvalThread extends Thread {

	public void run() {
		JsBridge.getWindow(bridge).eval(script);
	}

	private final JsBridge bridge;
	private final String script;

	JsEvalThread(JsBridge bridge, String script) {
		this.bridge = bridge;
		this.script = script;
	}
}
