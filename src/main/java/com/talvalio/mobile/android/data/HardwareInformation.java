/*
 * Serializable holder for a gateway's load average, memory information and list of storage
 * entries, filled through setters and read back through getters. The storage list is stored and
 * returned by reference, and its accessors are spelled Infolist, unlike the field.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.util.List;

public class HardwareInformation implements Serializable{
	private double loadAverage;
	private GatewayMemory memoryInfo;
	private List<GatewayStorage> storageInfoList;

	public double getLoadAverage() {
		return loadAverage;
	}

	public void setLoadAverage(double loadAverage) {
		this.loadAverage = loadAverage;
	}

	public GatewayMemory getMemoryInfo() {
		return memoryInfo;
	}

	public void setMemoryInfo(GatewayMemory memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public List<GatewayStorage> getStorageInfolist() {
		return storageInfoList;
	}

	public void setStorageInfolist(List<GatewayStorage> storageInfoList) {
		this.storageInfoList = storageInfoList;
	}
}
