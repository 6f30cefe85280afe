/*
 * Uploads a buffered recording on its own thread, which the constructor starts. run calls submit,
 * and submit picks one of two transfers through transmit. When Config.postMode is null, the
 * payload goes out as a series of multipart POST requests of at most Config.chunkSize bytes each.
 * Otherwise it goes out as one raw POST behind a text header. A first response line other than
 * "OK" counts as failure. The outcome is stored in Config.uploadResult and reported to the applet,
 * and a nonzero NativeAudio.controlFlag cuts the work short at several points.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

class DataSender implements Runnable {

	Thread thread;
	RPApplet applet;

	ByteBufferStream payload;
	boolean ready;

	// ----------------------------------------
	public DataSender(RPApplet rpApplet, ByteBufferStream data) {
		applet = rpApplet;
		payload = data;

		// The thread starts before the constructor returns, so payload must already hold the
		// complete data when the sender is created.
		thread = new Thread(this);
		thread.start();
	}

	// ----------------------------------------
	public void run() {
		submit();
	}

	// ----------------------------------------
	private void submit() {
		boolean hasFailed = transmit();

		// When controlFlag is nonzero, neither result text is set and onUploadDone is called even
		// if transmit reported a failure.
		if (NativeAudio.controlFlag == 0) {
			if (hasFailed) {
				Config.uploadResult = "Upload failed";
				applet.onUploadFailed();
				return;
			}
			Config.uploadResult = "Upload complete";
		}
		applet.onUploadDone();
	}

	// returns true if the upload failed
	private boolean transmit() {
		// openStream makes the same null test on postMode, so the loop chosen here and the request
		// built there always agree.
		if (Config.postMode == null)
			return uploadChunks();
		else
			return uploadWhole();
	}

	private boolean uploadWhole() {
		boolean failed = false;

		InputStream in;

		try {
			in = openStream("", 0, 0);
			DataInputStream dis = new DataInputStream(in);

			BufferedReader reader = new BufferedReader(new InputStreamReader(dis));
			String serverResponse = reader.readLine();
			System.out.println(serverResponse);

			// With controlFlag nonzero, the reply is only printed and never checked against "OK".
			if (NativeAudio.controlFlag == 0) {
				if (!serverResponse.equals("OK")) {
					dis.close();
					return true;
				}

				dis.close();
			}
		} catch (Exception ex) {
			System.out.println(decode(""));
			failed = true;
		}

		return failed;
	}

	private boolean uploadChunks() {

		boolean failed = false;

		InputStream in;
		String serverResponse;
		int bytesRead;
		int bytesSent;

		int dataLen = 0;

		try {

			bytesRead = 0;
			bytesSent = 0;
			// An empty payload skips the loop entirely, so no request is sent and the upload
			// counts as successful.
			dataLen = payload.size();

			System.out.println(decode("") + dataLen);

			// send data in chunks
			while (bytesRead < dataLen) {
				// Progress is taken before each chunk is sent. For example, 40,000 sent of 100,000
				// gives 40, so the last report is always below 100.
				int rate = (100 * bytesRead) / dataLen;
				applet.setProgressIndicator(rate);

				String partValue;
				if (bytesRead == 0) {
					partValue = "first";
				} else {
					partValue = "next";
				}

				String multipartItemHeader = "--"
						+ Config.boundary + Config.lineBreak + "Content-Disposition: form-data; name=\"part\""
						+ Config.lineBreak + Config.lineBreak + partValue + Config.lineBreak + "--"
						+ Config.boundary + Config.lineBreak + "Content-Disposition: form-data; name=\"folder\""
						+ Config.lineBreak + Config.lineBreak + Config.userFolder
						+ Config.lineBreak;

				// Each request repeats the part, the folder and every entry of Config.formFields,
				// so every chunk carries a complete form of its own.
				Enumeration keys = Config.formFields.keys();
				boolean stopped = false;

				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();

					multipartItemHeader += "--"
							+ Config.boundary + Config.lineBreak + "Content-Disposition: form-data; name=\""
							+ key + "\"" + Config.lineBreak + Config.lineBreak
							+ Config.formFields.get(key)
							+ Config.lineBreak;

					if (NativeAudio.controlFlag != 0) {
						stopped = true;
						break;
					}
				}

				// If the field loop stopped because controlFlag was raised, the file part's header
				// is left out, but the chunk below is still sent.
				if (!stopped) {
					multipartItemHeader = multipartItemHeader
							+ "--"
							+ Config.boundary
							+ Config.lineBreak
							+ "Content-Disposition: form-data; name=\"file\"; filename="
							+ "\""
							+ Config.uploadFileName
							+ "\""
							+ Config.lineBreak
							+ "Content-Type: application/octet-stream"
							+ Config.lineBreak + Config.lineBreak;
				}
				
				// For example, 100,000 bytes with a chunk size of 32,768 are sent as 32,768,
				// 32,768, 32,768 and then 1,696.
				bytesSent = Math.min(dataLen - bytesRead, Config.chunkSize);

				in = openStream(multipartItemHeader, bytesRead, bytesSent);

				DataInputStream dis = new DataInputStream(in);

				// The offset advances before the reply is checked, so a rejected chunk ends the
				// upload instead of being retried.
				bytesRead += bytesSent;
				serverResponse = dis.readLine();
				System.out.println(serverResponse);

				// Extra reply lines are printed only while available() reports buffered bytes; a
				// nonzero controlFlag here returns failed, which is still false at this point.
				while (dis.available() > 0) {
					System.out.println(dis.readLine());
					
					if (NativeAudio.controlFlag != 0)
						return failed;
				}

				if (!serverResponse.equals("OK")) {
					dis.close();
					return true;
				}

				dis.close();

				if (NativeAudio.controlFlag != 0) {
					return failed;
				}

			}

		} catch (Exception e) {
			System.out.println(decode("") + e
					);
			e.printStackTrace();
			failed = true;
		}

		return failed;
	}

	private InputStream openStream(String partHeader, int offset, int length) {
		if (Config.postMode == null)
			return openChunkStream(partHeader, offset, length);

		return openPostStream();
	}

	// sends the whole payload in a single POST request
	private InputStream openPostStream() {

		InputStream inStream = null;
		URL url;
		URLConnection urlConn;
		OutputStream outStream;

		url = null;
		urlConn = null;
		outStream = null;

		try {

			url = new URL(Config.uploadUrl);
			System.out.println(url);

			urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			urlConn.setRequestProperty("Content-Type",
					"application/octet-stream");

			outStream = urlConn.getOutputStream();
			Config.postHeader = Config.postHeaderPrefix + Config.uploadFileName 
					+ Config.postLineBreak;

			// contentLen counts the post header and the payload only; for example, a 30-byte
			// header and a 10,000-byte payload give 10,030.
			int contentLen = Config.postHeader.getBytes().length
					+ payload.size();

			String reqHeader = Config.contentLengthPrefix + contentLen
					+ Config.postLineBreak + Config.postLineBreak;

			// With controlFlag nonzero nothing is written, but the response stream is still opened
			// below.
			if (NativeAudio.controlFlag == 0) {
				if (Config.debug) {
					System.out.println(reqHeader);
					System.out.println(Config.postHeader);
				}
				outStream.write(reqHeader.getBytes());

				outStream.write(Config.postHeader.getBytes());
				outStream.write(payload.getBuffer(), 0, payload.size());

				outStream.flush();
				outStream.close();
			}
			outStream = null;

			// postHeader is cleared after each send, so the next call rebuilds it from the current
			// file name.
			Config.postHeader = "";
			inStream = urlConn.getInputStream();

		} catch (MalformedURLException mue) {
			System.out.println(decode(""));

		} catch (IOException ioe) {
			System.out.println(decode(""));
		}

		return inStream;
	}

	// sends one multipart chunk of the payload
	private InputStream openChunkStream(String partHeader, int offset, int length) {
		InputStream inStream = null;

		URL url;
		URLConnection urlConn;
		OutputStream outStream;

		url = null;
		urlConn = null;
		outStream = null;

		try {

			url = new URL(Config.uploadUrl);
			System.out.println(url);

			urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary="
							+ Config.boundary);

			outStream = urlConn.getOutputStream();

			// The trailing "--" after the boundary closes the multipart body, and each chunk
			// request carries its own closing boundary.
			String lastBoundary = Config.lineBreak + "--" + Config.boundary + "--"
					+ Config.lineBreak;

			outStream.write(partHeader.getBytes());
			// Writes exactly length bytes starting at offset in the backing buffer; a range past
			// the buffer's end lands in the IndexOutOfBoundsException branch.
			outStream.write(payload.getBuffer(), offset, length);
			
			outStream.write(lastBoundary.getBytes());
			outStream.flush();
			outStream.close();
			outStream = null;

			inStream = urlConn.getInputStream();

		} catch (MalformedURLException mue) {
			System.out.println(decode(""));

		} catch (IOException ioe) {
			System.out.println(decode(""));
		} catch (IndexOutOfBoundsException ooe) {
			System.out.println(decode(""));
			ooe.printStackTrace(System.out);
		}

		// null comes back after any caught exception; reading from it then throws inside
		// uploadChunks or uploadWhole, which count that as a failure.
		return inStream;
	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decode(String data) {

		char[] chars = data.toCharArray();
		int len = chars.length;
		int i = 0;

		while (i < len) {
			int key;
			// Each character is XORed with one of five keys picked by its position mod 5, so the
			// same call both encodes and decodes.
			switch (i % 5) {
			case 0:
				key = 110;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}

}
