/*
 * Plain serializable holder with one getter and setter per field; nothing here parses or checks
 * the values, so callers get back exactly the text they set, or null if it was never set.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;

/**
 * One gateway file system as the server reports it, kept as text.
 */
public class GatewayStorage implements Serializable {
	/**
	 * Kept fixed so that serialized instances still read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String mountPoint;
	private String sizeTotal;
	private String sizeUsed;
	private String sizeAvailable;
	/**
	 * Stored as reported, not derived here from sizeUsed and sizeTotal, so it can disagree with
	 * them.
	 */
	private String percentageUsed;

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getSizeTotal() {
		return sizeTotal;
	}

	public void setSizeTotal(String sizeTotal) {
		this.sizeTotal = sizeTotal;
	}

	public String getSizeUsed() {
		return sizeUsed;
	}

	public void setSizeUsed(String sizeUsed) {
		this.sizeUsed = sizeUsed;
	}

	public String getSizeAvailable() {
		return sizeAvailable;
	}

	public void setSizeAvailable(String sizeAvailable) {
		this.sizeAvailable = sizeAvailable;
	}

	public String getPercentageUsed() {
		return percentageUsed;
	}

	public void setPercentageUsed(String percentageUsed) {
		this.percentageUsed = percentageUsed;
	}
}
