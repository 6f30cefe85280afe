/*
 * Streams a remote audio file to the native player. startPlay joins host and file name into a URL
 * and opens it. It derives the track duration from the content length and Config.bitrateKbps into
 * shared Config fields. It then wires a memory buffer sized to the content, a StreamPump that
 * fills it from the connection, and the native play call that reads from that buffer. stopPlay
 * closes the pump's input stream and drops the pump, and aborted() sets the flag that IsAborted
 * reports.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class AudioStreamPlayer implements AbortCheck {

	final private boolean enabled = true;

	RPApplet applet;

	StreamPump reader;
	ByteBufferStream dataLine;
	NativeAudio audio = null;

	private URL url;
	private URLConnection connection;
	InputStream stream;

	/**
	 * Set only by aborted() and never cleared in this class, so one abort lasts for the life of
	 * the instance.
	 */
	boolean abortFlag = false;

	public AudioStreamPlayer(RPApplet rpApplet) {
		applet = rpApplet;
		reader = null;
	}

	public ByteBufferStream getDataLine() {
		return dataLine;
	}

	public void setDataLine(ByteBufferStream inputLine) {
		dataLine = inputLine;
	}

	public void aborted() {
		abortFlag = true;
	}

	@Override
	public boolean IsAborted() {
		return abortFlag;
	}

	// opens the given file on the host and starts streaming it to the native player
	public synchronized void startPlay(String host, String wavFileName) {

		boolean failed = false;
		String filePath = host + wavFileName;
		try {
			System.gc();
			url = new URL(filePath);
		} catch (MalformedURLException e) {
			System.out.println(decode(""));
			failed = true;
			return;
		}

		try {
			connection = url.openConnection();
			stream = connection.getInputStream();

			Config.contentLength = connection.getContentLength();
			// For example, 1,280,000 bytes at 128 kbps gives 1,280,000 * 8 / 128,000 = 80 seconds,
			// so the second part is 20 and the minute part is 1.
			Config.durationSeconds = Config.contentLength * 8.0 / (Config.bitrateKbps * 1000);
			Config.durationSecPart = (int) Config.durationSeconds % 60;
			Config.durationMinPart = (int) (Config.durationSeconds / 60.0) % 60;

			// The buffer, pump and native playback are set up only while NativeAudio.controlFlag
			// is 0.
			if (NativeAudio.controlFlag == 0 && !failed) {

				System.out.println(decode(""));
				dataLine = new MemoryBufferStream(this, 0, Config.contentLength);

				dataLine.reset();

				reader = new StreamPump(this, stream, dataLine);
				applet.nativeAudio.jStreamPlay(dataLine);
			}
		} catch (IOException e) {
			System.out.print(decode(""));
			failed = true;
		}
	}

	public void stopPlay() {

		boolean flagSet = (NativeAudio.controlFlag != 0);
		
		if (flagSet || reader != null) {
			if (flagSet || reader.input != null) {
				try {
					reader.input.close();
					reader.input = null;
				} catch (Exception ex) {
				}
			}
		}
		// The pump reference is dropped even when closing its input threw, so the next startPlay
		// always builds a new pump.
		reader = null;

	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decode(String data) {

		char[] chars = data.toCharArray();
		int len = chars.length;
		int i = 0;

		while (i < len) {
			int key;
			// The key cycles with the character position, so characters 0, 5, 10 and so on share a
			// key; because XOR undoes itself, decoding a result again returns the input.
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 15;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}
}
