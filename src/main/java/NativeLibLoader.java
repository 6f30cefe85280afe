/*
 * Ensures a native library is present in the parent of the temp directory, then loads it on a
 * thread started by the constructor. The constructor stores the computed paths in Config. run
 * downloads the library when it is missing, or when its size or recorded version does not match
 * Config, and otherwise loads the copy already on disk. After a fresh download and an accepted
 * load, the applet's reported version is written to a version file and checked against
 * Config.dllVersion. The outcome ends up in Config.nativeReady or in an error status on the
 * applet.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class NativeLibLoader implements Runnable {

	Thread thread;
	RPApplet applet;

	String basePath;
	String statusText;
	/**
	 * Set only by downloadLibrary, and it tells loadLibrary to record the version file.
	 */
	private boolean downloaded = false;
	private String versionFilePath = "";

	public NativeLibLoader(RPApplet rpApplet) {

		applet = rpApplet;

		basePath = computeBasePath();
		Config.baseDir = basePath;
		Config.dllPath = basePath + Config.dllFileName;
		versionFilePath = basePath + Config.versionFileName;

		thread = new Thread(this);
		thread.start();

	}

	public void run() {

		boolean dllExists = applet.isExistFile(Config.dllPath);
		boolean flagSet = (NativeAudio.controlFlag != 0);

		if (!flagSet) {
			if (!dllExists) {
				try {
					applet.setStatus(Config.downloadStatus, Config.downloadStatusText);
				} catch (Exception ex) {
				}

				downloadLibrary();
				loadLibrary();
				return;
			}

			dllExists = applet.isExistFile(Config.dllPath);
		}

		// an existing library is reused only if its size and recorded version match
		boolean upToDate;
		// With controlFlag set, the file's existence alone decides. Otherwise a size mismatch
		// forces a download before the version file is ever consulted.
		if (flagSet) {
			upToDate = dllExists;
		} else if (dllExists && Config.dllSize != applet.getFileSize(Config.dllPath)) {
			upToDate = false;
		} else {
			upToDate = isVersionCurrent();
		}

		if (upToDate) {
			loadLibrary();
			return;
		}

		System.out.println(decode(""));

		try {
			applet.setStatus(Config.downloadStatus, Config.downloadStatusText);
		} catch (Exception ex) {
		}

		downloadLibrary();
		loadLibrary();
	}

	private boolean isVersionCurrent() {

		boolean result = false;

		boolean versionFileExists = applet.isExistFile(versionFilePath);

		if (NativeAudio.controlFlag != 0) {
			return versionFileExists;
		}

		if (versionFileExists) {

			String versionString = applet.ReadFile(versionFilePath);
			int parsedVersion = 0;

			try {
				// A non-numeric version file parses as 0, which matches only when
				// Config.dllVersion is also 0.
				parsedVersion = Integer.parseInt(versionString);
			} catch (NumberFormatException nfe) {
				parsedVersion = 0;
			}

			result = (Config.dllVersion == parsedVersion);

		} else {
			result = false;
		}

		return result;
	}

	private void downloadLibrary() {
		System.out.println(decode("")
				+ Config.dllUrl + decode("") + Config.dllPath + decode(""));
		downloadFile(Config.dllUrl, Config.dllPath);
		downloaded = true;
	}

	private String computeBasePath() {

		String sep = System.getProperty("file.separator");
		String pathName = System
				.getProperty("java.io.tmpdir");
		int inx = pathName.lastIndexOf(sep);

		// For example, a tmpdir of "/var/tmp" gives "/var/". A tmpdir that ends in the separator,
		// such as "C:\Temp\", comes back unchanged.
		return pathName.substring(0, inx + 1);

	}

	private void downloadFile(String urlAddress, String filename) {

		byte[] dl_buf = new byte[4096];
		// The whole library is held in memory in a buffer sized by Config.dllSize, and the loop
		// reads until exactly that many bytes have arrived.
		byte[] filedata = new byte[Config.dllSize];
		int n, total = 0;
		int percent = 0;

		try {
			URL url = new URL(urlAddress);

			System.out.println(decode("") + urlAddress
					+ decode(""));

			URLConnection uc = url.openConnection();

			System.out.println(decode(""));

			InputStream in = uc.getInputStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(
					in));

			FileOutputStream f_out = new FileOutputStream(new File(filename));

			while (total != Config.dllSize) {

				n = dis.read(dl_buf, 0, dl_buf.length);

				if (NativeAudio.controlFlag != 0)
					return;

				if (NativeAudio.controlFlag == 0 && -1 == n) {
					System.out.println(decode(""));

					if (NativeAudio.controlFlag == 0)
						break;
				}

				System.arraycopy(dl_buf, 0, filedata, total, n);
				total += n;

				// For example, 61,440 bytes received of 204,800 gives 30 percent.
				percent = (total * 100) / Config.dllSize;
				applet.setJsDll(percent);

				if (NativeAudio.controlFlag != 0)
					break;
			}

			// Only the bytes actually received are written, which is fewer than dllSize when the
			// stream ended early.
			f_out.write(filedata, 0, total);
				
			dis.close();
			in.close();
			f_out.close();

			System.out.println(total + decode(""));
		} catch (MalformedURLException mue) {
			System.err.println(mue.toString());
		} catch (IOException ioe) {
			System.err.println(ioe.toString());
			ioe.printStackTrace();
		}

	}

	private void loadLibrary() {

		try {

			System.out.println(decode("") + Config.dllPath
					+ decode(""));
			System.load(Config.dllPath);
			System.out.println(decode(""));

			applet.setJsDll(100);

			boolean libraryAccepted = applet.checkNativeLibrary();

			// With controlFlag set, the applet's check alone decides readiness, and no version
			// file is written.
			if (NativeAudio.controlFlag != 0) {
				Config.nativeReady = libraryAccepted;
				return;
			}

			// If the applet rejects the library, Config.nativeReady is left unchanged.
			if (libraryAccepted) {
				boolean ready = false;

				if (downloaded) {
					// The version reported by the freshly loaded library is written and then
					// re-read, so readiness depends on it equalling Config.dllVersion.
					applet.WriteFile(versionFilePath, String.valueOf(applet.getDllVer()));
					
					ready = isVersionCurrent();
					
					if (!ready)
						System.out.println(decode(""));
					
					Config.nativeReady = ready;
					return;
					
				}
				
				Config.nativeReady = true;
				return;

			}

		} catch (Exception e1) {
			System.out.println(decode(""));

			e1.printStackTrace();

			applet.setStatus(Config.loadErrorStatus, Config.loadErrorStatusText);

			return;
		} catch (Error e2) {
			System.out.println(decode(""));

			e2.printStackTrace();

			applet.setStatus(Config.loadErrorStatus, Config.loadErrorStatusText);

			return;
		}
	}

	// XOR-decodes an embedded string with a repeating five-value key
	private static String decode(String data) {

		char[] chars = data.toCharArray();
		int len = chars.length;
		int i = 0;

		while (i < len) {
			int key;
			// The key is chosen by the character position mod 5 and XORed in, so the same call
			// both encodes and decodes.
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 45;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 72;
				break;
			default:
				key = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}

}
