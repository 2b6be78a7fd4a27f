/*
 * Callbacks for a download's lifecycle: start, pause, stop, progress in long or int lengths with
 * speed, finish with a path, and failure.
 */
package com.mivavik.udm.listener;

public interface DownloadListener {
	public void onDownloadStart();
	public void onDownloadPause();
	public void onDownloadStop();
	public void onDownloadProgress(long finishedLength, long totalLength, int speed);
	public void onDownloadProgress(int finishedLength, int totalLength, int speed);
	public void onDownloadFinish(String path);
	public void onDownloadFail();
}
