/*
 * Fixed storage folders under the external storage root: a UDM base folder and two subfolders,
 * each built once when the class loads.
 */
package com.mivavik.udm.log;

import android.os.Environment;

public class mConstant {
	public static final String SDCARD = Environment.getExternalStorageDirectory()
			.getPath() + "/UDM";
	public static final String SDCARD_vedio = Environment.getExternalStorageDirectory()
			.getPath() + "/UDM/FacebookVideo";
	public static final String SDCARD_sound = Environment.getExternalStorageDirectory()
			.getPath() + "/UDM/SoundcloudTrack";
}
