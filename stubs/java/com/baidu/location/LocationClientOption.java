// Stand-in for Baidu's LocationClientOption (not the library): the options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Fixes are handed on as Android gives them, so the coordinate type changes nothing. */
	public void setCoorType(String coorType) {
	}

	/** The newest fix of all providers is taken, whatever the priority. */
	public void setPriority(int priority) {
	}

	/** Names the app to the location service; there is none here. */
	public void setProdName(String prodName) {
	}

	/** While started, a fix is looked up every scanSpan ms (under 1000: once). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
