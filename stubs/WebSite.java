/*
 * Stand-in for the web site on this machine: serves the files of its site folder (each
 * answer with its Content-Length), at most `rate` bytes a second when rate > 0, and runs
 * the upload script at /upload:
 *  - multipart chunks: part "first" creates <site>/voice/<folder>/<file>, "next" appends;
 *  - one POST: "Content-Length: N", a blank line, "Filename: name", the bytes: written
 *    to <site>/voice/<name>;
 * answering "OK", or an error line when the request is not what it expects.
 * Usage: java WebSite <site folder> <port> <rate>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebSite implements HttpHandler {

	private final File root;
	private final int rate;
	final HttpServer server;

	public WebSite(File root, int port, int rate) throws IOException {
		this.root = root;
		this.rate = rate;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new WebSite(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/upload")) {
			String answer = upload(exchange) + "\n";
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes("ISO-8859-1"));
		} else if (new File(root, path).isFile()) {
			File file = new File(root, path);
			exchange.sendResponseHeaders(200, file.length());
			send(new FileInputStream(file), exchange.getResponseBody());
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	private void send(InputStream in, OutputStream out) throws IOException {
		byte[] block = new byte[4096];
		int n;
		try {
			while ((n = in.read(block)) > 0) {
				if (rate > 0)
					Thread.sleep(1000L * n / rate);
				out.write(block, 0, n);
				out.flush();
			}
		} catch (InterruptedException e) {
		} finally {
			in.close();
		}
	}

	private String upload(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		send(exchange.getRequestBody(), read);
		// ISO-8859-1 keeps one char a byte, so the file's bytes come back unchanged
		String body = read.toString("ISO-8859-1");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data; boundary="))
			return uploadPart(body, "--" + type.substring(type.indexOf('=') + 1));

		int headerEnd = body.indexOf("\r\n\r\n");
		int nameEnd = body.indexOf("\r\n", headerEnd + 4);
		if (!body.startsWith("Content-Length: ") || headerEnd < 0 || nameEnd < 0
				|| !body.startsWith("Filename: ", headerEnd + 4))
			return "ERROR: not an upload";
		if (Integer.parseInt(body.substring(16, headerEnd)) != body.length() - headerEnd - 4)
			return "ERROR: wrong Content-Length";
		String name = body.substring(headerEnd + 14, nameEnd);
		System.out.println("site: upload " + name);
		return write(new File(root, "voice/" + name), body.substring(nameEnd + 2), false);
	}

	private String uploadPart(String body, String boundary) throws IOException {
		Hashtable fields = new Hashtable();
		String fileName = null, data = null;
		for (String part : body.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (!part.startsWith("\r\nContent-Disposition: form-data; name=\"") || headerEnd < 0)
				continue;
			String header = part.substring(2, headerEnd);
			String value = part.substring(headerEnd + 4, part.length() - 2);
			String name = header.substring(header.indexOf('"') + 1, header.indexOf('"', header.indexOf('"') + 1));
			if (header.contains("filename=\"")) {
				fileName = header.substring(header.indexOf("filename=\"") + 10, header.lastIndexOf('"'));
				data = value;
			} else {
				fields.put(name, value);
			}
		}
		String part = (String) fields.remove("part");
		String folder = (String) fields.remove("folder");
		if (fileName == null || folder == null || !("first".equals(part) || "next".equals(part)))
			return "ERROR: not an upload part";
		System.out.println("site: upload " + part + " " + folder + "/" + fileName + " " + data.length() + " bytes " + fields);
		File file = new File(root, "voice/" + folder + "/" + fileName);
		file.getParentFile().mkdirs();
		return write(file, data, part.equals("next"));
	}

	private String write(File file, String data, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(data.getBytes("ISO-8859-1"));
		out.close();
		return "OK";
	}
}
