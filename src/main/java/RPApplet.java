/*
 * Page parameters are copied into Config's static fields when init runs, and then the JsBridge,
 * AudioStreamPlayer and NativeLibLoader are created. The page's calls WEBPLAY, STOP_RP and UPLOAD
 * are passed on to the player or to a new DataSender. Status updates reach the page through
 * jsBridge, using Config's status codes. Each file method runs two privileged actions: the first
 * finds the File, giving null on a PrivilegedActionException, and the second works on that File.
 */
import java.applet.Applet;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.StringTokenizer;

// The applet the page embeds: plays audio from the web server, uploads it, and tells the page.
public class RPApplet extends Applet {

	NativeAudio nativeAudio;

	JsBridge jsBridge;

	AudioStreamPlayer player;

	String voiceFolder;

	/**
	 * Config is filled before the three parts are constructed, so any of them that reads Config
	 * while being built sees the page's values.
	 */
	public void init() {
		Config.uploadUrl = getParameter("UploadUrl");
		Config.userFolder = getParameter("UserFolder");
		Config.formFields = new Hashtable();
		String names = getParameter("PostVariables");
		// PostVariables is a comma list of parameter names, and each name whose parameter is
		// present is copied with its value; "PostVariables=Visitor" with "Visitor=guest" gives
		// {Visitor=guest}.
		if (names != null) {
			StringTokenizer tokens = new StringTokenizer(names, ",");
			while (tokens.hasMoreTokens()) {
				String name = tokens.nextToken().trim();
				if (getParameter(name) != null)
					Config.formFields.put(name, getParameter(name));
			}
		}
		// An absent parameter takes the default. A value that is not a number makes
		// Integer.parseInt throw out of init.
		Config.chunkSize = intParameter("ChunkSize", 10240);
		Config.bitrateKbps = intParameter("Bitrate", 56);
		Config.postMode = getParameter("PostMode");
		Config.interfaceMode = intParameter("InterfaceMode", 1);
		// Only the exact text "true" enables this; an absent value or "TRUE" gives false.
		Config.useLevelApplet = "true".equals(getParameter("LevelApplet"));
		voiceFolder = getParameter("VoiceFolder") == null ? "" : getParameter("VoiceFolder");
		Config.dllUrl = getCodeBase() + Config.dllFileName;

		jsBridge = new JsBridge(this);
		player = new AudioStreamPlayer(this);
		new NativeLibLoader(this);
	}

	public void destroy() {
		jsBridge.running = false;
	}

	private int intParameter(String name, int absent) {
		String value = getParameter(name);
		// The value is trimmed, so " 20480 " parses as 20480.
		return value == null ? absent : Integer.parseInt(value.trim());
	}

	// ---------------- calls from the page

	public void WEBPLAY(String path) {
		if (Config.nativeReady)
			player.startPlay(getCodeBase() + voiceFolder, path);
	}

	public void STOP_RP() {
		player.stopPlay();
	}

	public void UPLOAD(String fileName) {
		Config.uploadFileName = fileName;
		new DataSender(this, player.getDataLine());
	}

	// ---------------- status for the page

	public void setStatus(int status, String text) {
		jsBridge.setStatus_RP(status, text);
	}

	/**
	 * The download and upload progress methods both send "N%", under status 1 and status 3
	 * respectively.
	 */
	public void setJsDll(int percent) {
		setStatus(Config.downloadStatus, percent + "%");
	}

	public void setProgressIndicator(int percent) {
		setStatus(Config.uploadStatus, percent + "%");
	}

	public void onUploadDone() {
		setStatus(Config.uploadStatus, Config.uploadResult);
	}

	/**
	 * A failure goes through report_RP rather than setStatus_RP, while keeping the upload status
	 * code.
	 */
	public void onUploadFailed() {
		jsBridge.report_RP(Config.uploadStatus, Config.uploadResult);
	}

	// ---------------- native audio library

	public boolean checkNativeLibrary() {
		// Any version above 0 counts as loaded. If the library has not been loaded, the native
		// call throws UnsatisfiedLinkError instead of returning false.
		nativeAudio = new NativeAudio();
		return getDllVer() > 0;
	}

	public int getDllVer() {
		return nativeAudio.jGetDllVer();
	}

	// ---------------- files

	public boolean isExistFile(String path) {
		FileExistsAction action = new FileExistsAction(locate(new FilePathAction(this, path)));
		AccessController.doPrivileged(action);
		return action.getValue();
	}

	public int getFileSize(String path) {
		FileLengthAction action = new FileLengthAction(locate(new FileLocatorAction(this, path)));
		AccessController.doPrivileged(action);
		return action.getValue();
	}

	public String ReadFile(String path) {
		return (String) AccessController.doPrivileged(new FileContentReader(locate(new FileOpenPathAction(this, path))));
	}

	public void WriteFile(String path, String content) {
		AccessController.doPrivileged(new FileWriteAction(locate(new FileHandleAction(this, path)), content));
	}

	/**
	 * The action's result is cast to File, and a checked failure becomes null, which the caller
	 * passes straight to its second action.
	 */
	private File locate(PrivilegedExceptionAction action) {
		try {
			return (File) AccessController.doPrivileged(action);
		} catch (PrivilegedActionException e) {
			return null;
		}
	}
}
