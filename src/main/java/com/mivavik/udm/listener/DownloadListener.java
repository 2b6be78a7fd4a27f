package com.mivavik.udm.listener;

public interface DownloadListener {
	public void onDownloadStart();
	public void onDownloadPause();
	public void onDownloadStop();
	public void onDownloadProgress(long fileSize, long downloadedSize, int percent);
	/**
	 * Implementers must handle both overloads; progress may arrive with long or int sizes.
	 */
	public void onDownloadProgress(int fileSize, int downloadedSize, int percent);
	public void onDownloadFinish(String path);
	public void onDownloadFail();
}
