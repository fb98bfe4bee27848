package com.draleza.t5s.util;

import com.draleza.t5s.App;

import java.io.File;

/**
 * Folders the app keeps its files in; toString gives the path, ending in "/", and creates the
 * folder when it is missing.
 */
public enum Directory {
	/** The image folder, images/ in the app's private files. */
	ROOT;

	@Override
	public String toString() {
		File dir = new File(App.getInstance().getFilesDir(), "images");
		// This runs on every call; it returns false when the folder already exists, and that
		// result is ignored.
		dir.mkdirs();
		return dir.getPath() + "/";
	}
}
