/*
 * Sorts devices by their MAC address string. String.compareTo is case-sensitive, so lowercase
 * letters sort after uppercase ones.
 */
package com.talvalio.mobile.android.util;

import com.talvalio.mobile.android.data.TalvaLioDevice;

import java.util.Comparator;

public class DeviceComparator implements Comparator<TalvaLioDevice> {
	
	public DeviceComparator() {
		
	}

	@Override
	public int compare(TalvaLioDevice device1, TalvaLioDevice device2) {
		return device1.getMACAddress().compareTo(device2.getMACAddress());
	}
}
