// Stand-in for the reading engine's RMFileUtil (not the library): null-safe file helpers.
package rmkj.lib.utils;

import java.io.File;

public class RMFileUtil {
	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean createDir(String path) {
		return new File(path).mkdirs();
	}

	/** Deletes everything inside the directory and keeps the directory itself. */
	public static void deleteDirChild(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteDirChild(f.getPath());
			}
			f.delete();
		}
	}
}
