/*
 * Builds external-storage paths for the app's log folder and turns a confidence level into a
 * network label.
 */
package bzq.mobile.utils;

import android.os.Environment;

import java.io.File;

public class Utility {
	private final static String DIR = "Bezeq_Free_WiFi";

	public static String getLogDirectory() {
		return getSDCARDPath() + DIR;
	}

	public static String getSDCARDPath() {
		// The path ends with a separator, so getLogDirectory can append the folder name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * mkdirs also creates any missing parent directories; an existing folder is left alone.
	 */
	private static void createLogDir() {
		File omDir = new File(getLogDirectory());
		if (!omDir.exists()) {
			omDir.mkdirs();
		}
	}

	/**
	 * Maps 5 and 3 to their labels, and any other value, such as 4, to an empty string.
	 */
	public static String getAnnotation(int confidence)
	{
		String annonation=""; 
		switch(confidence) {
		case 5:
			annonation = "Netclient network" ;
			break;
		case 3:
			annonation = "May be Netclient network" ;
		}

		return annonation;
	}

}
