/*
 * Holds a signed-in user's account data together with one gateway and its list of devices, in a
 * Serializable form that can be handed between screens. The constructor starts the device list as
 * an empty ArrayList, so getDeviceList returns a usable list until setDeviceList replaces it.
 */
package com.talvalio.mobile.android.gateway.data;

import com.talvalio.mobile.android.data.TalvaLioDevice;
import com.talvalio.mobile.android.data.TalvaLioGateway;
import com.talvalio.mobile.android.data.CommonUserInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountInformation extends CommonUserInformation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * GW 個資
	 */
	private TalvaLioGateway gateway;
	private List<TalvaLioDevice> deviceList;

	public AccountInformation() {
		super();
		this.deviceList = new ArrayList<TalvaLioDevice>();
	}
	public TalvaLioGateway getGateway() {
		return gateway;
	}
	public void setGateway(TalvaLioGateway gateway) {
		this.gateway = gateway;
	}
	public List<TalvaLioDevice> getDeviceList() {
		return deviceList;
	}
	public void setDeviceList(List<TalvaLioDevice> deviceList) {
		this.deviceList = deviceList;
	}
	@Override
	public String toString() {
		// Only the four inherited fields are printed; the gateway and the device list are not part
		// of this text.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("AccountInformation = {")
					.append(" Account = ").append(this.account).append(", ")
					.append(" Name = ").append(this.name).append(", ")
					.append(" EncryptedKey = ").append(this.encryptedKey).append(", ")
					.append(" Session Id = ").append(this.sessionId).append(", ")
					.append(" } ");
		return stringBuffer.toString();
	}
}
