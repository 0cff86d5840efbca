package com.talvalio.mobile.android.data;

import java.io.Serializable;

/**
 * Gateway memory as the server reports it (Total, Used, Free), kept as text.
 */
public class GatewayMemory implements Serializable {
	private static final long serialVersionUID = 1L;
	private String total;
	private String used;
	private String free;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getUsed() {
		return used;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public String getFree() {
		return free;
	}

	public void setFree(String free) {
		this.free = free;
	}
}
