package com.drarivik.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	
	/**
	 * The external storage root, or null when none is mounted.
	 */
	public static String getSdcardPath(){
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Creates the folders above the file at filePath. True when they exist afterwards.
	 */
	public static boolean makeFolders(String filePath){
		File folder = new File(filePath).getParentFile();
		return folder == null || folder.isDirectory() || folder.mkdirs();
	}
	
	/**
	 * The part after the last "/": "file:///sdcard/a.jpg" gives "a.jpg".
	 */
	public static String getFileName(String filePath){
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}
}
