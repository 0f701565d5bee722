/*
 * Bean for one download record. Its fields carry the URL, target path, resume and rename options,
 * byte progress, total length and last known HttpHandler state. The live handler is marked
 * transient and is set only when DownloadManager starts a request, so a record read back from the
 * database has none until it is started again.
 */
package com.f.newfreader.entities;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * One download row, kept by DownloadManager in the xUtils database. fileId is the book id of the
 * shelf book being downloaded.
 */
public class DownloadInfo {

	/**
	 * Primary key written back by DbUtils.saveBindingId; it stays 0 until the row is first saved.
	 */
	private int id;
	private String fileId;
	private String downloadUrl;
	private String fileName;
	private String fileSavePath;
	/**
	 * Bytes received so far; together with fileLength it gives the fraction done, so 512 of 2048
	 * is a quarter.
	 */
	private long progress;
	private long fileLength;
	private boolean autoResume;
	private boolean autoRename;
	/**
	 * Null until the first start; after that it holds the last state saved by DownloadManager.
	 */
	private HttpHandler.State state;
	private transient HttpHandler<File> handler;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public boolean isAutoRename() {
		return autoRename;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}
}
