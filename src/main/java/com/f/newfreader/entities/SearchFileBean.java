package com.f.newfreader.entities;

import com.f.newfreader.utils.LocalFileScanner;

/**
 * A row of the local file browser: a scanned folder or book, and whether it is ticked.
 */
public class SearchFileBean {

	private LocalFileScanner.ScanFile file;
	private boolean checked;

	public LocalFileScanner.ScanFile getFile() {
		return file;
	}

	public void setFile(LocalFileScanner.ScanFile file) {
		this.file = file;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getPath() {
		return file.file.getAbsolutePath();
	}

	public String getName() {
		return file.file.getName();
	}

	public boolean isFile() {
		return file.file.isFile();
	}

	public String getType() {
		return file.type;
	}

	public int getGetValidChildNumbers() {
		return file.validChildNumbers;
	}
}
