import java.util.Hashtable;

// Settings shared by the applet's parts: page parameters, upload protocol, native library.
class Config {

	// page parameters, read in RPApplet.init()
	static String uploadUrl;
	static String userFolder;
	static Hashtable formFields;
	/**
	 * Bytes per upload part; a 25000-byte file goes as 10240, 10240 and 4520.
	 */
	static int chunkSize;
	static int bitrateKbps;
	static String postMode;
	static int interfaceMode;
	static boolean useLevelApplet;

	// upload
	static final String boundary = "RPAppletBoundary";
	/**
	 * Multipart uploads need CRLF line ends.
	 */
	static final String lineBreak = "\r\n";
	static final String postLineBreak = "\r\n";
	static final String contentLengthPrefix = "Content-Length: ";
	static final String postHeaderPrefix = "Filename: ";
	static String postHeader = "";
	static String uploadFileName;
	static String uploadResult;
	static final boolean debug = false;

	// stream being played
	static int contentLength;
	static double durationSeconds;
	static int durationSecPart;
	static int durationMinPart;

	// native audio library
	static final String dllFileName = System.mapLibraryName("NativeAudio");
	static final String versionFileName = "NativeAudio.version";
	static final int dllSize = 131072;
	/**
	 * Written as the text "1" to versionFileName next to the cached library.
	 */
	static final int dllVersion = 1;
	static String dllUrl;
	static String baseDir;
	static String dllPath;
	/**
	 * WEBPLAY does nothing while this is false; it is static, so it outlives one page.
	 */
	static boolean nativeReady = false;

	// status codes and texts for the page
	static final int downloadStatus = 1;
	static final String downloadStatusText = "Downloading the audio library";
	static final int loadErrorStatus = 2;
	static final String loadErrorStatusText = "The audio library could not be loaded";
	static final int uploadStatus = 3;
}
