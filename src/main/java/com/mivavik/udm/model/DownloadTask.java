/*
 * Holds one download as a mutable bean. It keeps the URL, folder, file name and title given at
 * creation, plus the state, byte counts and display figures that callers set as a transfer goes
 * on. The state starts as INITIALIZE. Being Serializable, a task can be put into a Bundle or
 * Intent extra. Equality and the hash use only the URL, matching the database key.
 */
package com.mivavik.udm.model;

import java.io.Serializable;

/**
 * One download: where it comes from, where it goes, its state and its progress.
 */
public class DownloadTask implements Serializable {

	private String mUrl;
	private String mFilePath;
	private String mFileName;
	private String mTitle;
	private String mThumbnail;
	private DownloadState mDownloadState = DownloadState.INITIALIZE;
	/**
	 * These are byte counts; the transfer thread narrows its long counters to int before storing
	 * them here.
	 */
	private int mFinishedSize;
	private int mTotalSize;
	private int mPercent;
	/**
	 * DownloadTaskManager never sets mSpeed or mTime, so tasks it reads from the database have
	 * both at 0.
	 */
	private int mSpeed;
	private int mTime;

	public DownloadTask(String url, String filePath, String fileName,
			String title, String thumbnail) {
		mUrl = url;
		mFilePath = filePath;
		mFileName = fileName;
		mTitle = title;
		mThumbnail = thumbnail;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public DownloadState getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		mDownloadState = downloadState;
	}

	public int getFinishedSize() {
		return mFinishedSize;
	}

	public void setFinishedSize(int finishedSize) {
		mFinishedSize = finishedSize;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(int totalSize) {
		mTotalSize = totalSize;
	}

	public int getPercent() {
		return mPercent;
	}

	public void setPercent(int percent) {
		mPercent = percent;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}

	public int getTime() {
		return mTime;
	}

	public void setTime(int time) {
		mTime = time;
	}

	/** The URL keys a task, as in the database: a copy restored after a rotation still matches. */
	@Override
	public boolean equals(Object other) {
		// Two tasks with the same URL are equal even when their state or sizes differ, so a lookup
		// such as indexOf finds the on-screen copy for any task object of that URL.
		return other instanceof DownloadTask && mUrl.equals(((DownloadTask) other).mUrl);
	}

	@Override
	public int hashCode() {
		return mUrl.hashCode();
	}
}
