/*
 * Stand-in for the browser's LiveConnect (JDK 17 has no JSObject.getWindow): the page's
 * window, whose eval prints the script the applet runs as "js: <script>".
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object eval(String script) throws JSException {
		System.out.println("js: " + script);
		return null;
	}
}
