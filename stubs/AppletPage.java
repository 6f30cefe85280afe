/*
 * Stand-in for the web page and its Java Plug-in. Reads a page file (properties: codebase
 * and the applet's parameters), shows RPApplet in a Frame, calls init() and start(), then
 * runs each standard-input line "NAME arg..." as a call of the applet's public method NAME
 * on its own thread; at the end of input, stop() and destroy().
 * Usage: java --limit-modules java.se AppletPage page.properties
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class AppletPage implements AppletStub, AppletContext {

	private final Properties page;
	private final Hashtable applets = new Hashtable();
	private final Vector calls = new Vector();
	private Frame frame;
	RPApplet applet;

	public AppletPage(Properties page) {
		this.page = page;
		Applet pageInterface = new InterfaceApplet();
		applets.put("RPInterface", pageInterface);
		applets.put("RPLevel", pageInterface);
	}

	public static void main(String[] args) throws Exception {
		Properties page = new Properties();
		page.load(new FileInputStream(args[0]));
		AppletPage host = new AppletPage(page);
		host.open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			if (line.trim().length() > 0)
				host.call(line.trim());
		host.close();
	}

	public RPApplet open() {
		applet = new RPApplet();
		applet.setStub(this);
		frame = new Frame("RPApplet");
		frame.add(applet);
		frame.setSize(320, 120);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	// runs "NAME arg..." as the page's call of the applet's method NAME, on its own thread
	public void call(final String line) {
		Thread call = new Thread() {
			public void run() {
				String[] words = line.split("\\s+", 2);
				try {
					for (Method method : RPApplet.class.getMethods()) {
						if (!method.getName().equals(words[0]))
							continue;
						int count = method.getParameterTypes().length;
						Object[] args = count == 0 ? new Object[0] : words[1].split("\\s+", count);
						Object result = method.invoke(applet, args);
						if (result != null)
							System.out.println(words[0] + ": " + result);
						return;
					}
					System.out.println("page: no method " + words[0]);
				} catch (Exception e) {
					System.out.println("page: " + line + ": " + e);
				}
			}
		};
		calls.add(call);
		call.start();
	}

	public void close() throws InterruptedException {
		for (Iterator i = calls.iterator(); i.hasNext();)
			((Thread) i.next()).join();
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	// ---------------- AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(page.getProperty("codebase"));
		} catch (Exception e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return page.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// ---------------- AppletContext

	public Applet getApplet(String name) {
		return (Applet) applets.get(name);
	}

	public Enumeration getApplets() {
		return applets.elements();
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}
}
