/*
 * Sorts gateways by the string getDecodedName("utf-8") returns. The comparison is case-sensitive
 * String.compareTo, and both names are decoded again on every comparison.
 */
package com.talvalio.mobile.android.util;

import com.talvalio.mobile.android.data.TalvaLioGateway;

import java.util.Comparator;

public class GroupComparator implements Comparator<TalvaLioGateway>{
	
	public GroupComparator() {
		
	}

	@Override
	public int compare(TalvaLioGateway gettway1, TalvaLioGateway gettway2) {
		return gettway1.getDecodedName("utf-8").compareTo(gettway2.getDecodedName("utf-8"));
	}
	
}
