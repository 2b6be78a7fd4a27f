package com.mivavik.udm.listener;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Builds the intent that shows a downloaded file in an app for its type.
 */
public class DownloadOpenFile {

	/** Returns null when no file is at the path. */
	public static Intent openFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		return intent;
	}
}
