import java.io.File;

class Settings {

	// folder for temporary files, ending with a separator
	static final String tempPath = System.getProperty("java.io.tmpdir") + File.separator;
}
