/*
 * Extends CommonUserInformation with the list of gateways the user is authorized for, and prints a
 * one-line summary in toString, which reads the inherited fields directly.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.util.List;

public class UserInformation extends CommonUserInformation implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setGroupList is called, and stored by reference.
	 */
	private List<TalvaLioGateway> groupList;

	public List<TalvaLioGateway> getGroupList() {
		return groupList;
	}
	
	public void setGroupList(List<TalvaLioGateway> groupList) {
		this.groupList = groupList;
	}
	
	/**
	 * Prints only the number of groups, which is 0 when the list is null, and takes the Keep
	 * Logged In flag from the Constants singleton rather than from this object.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("UserInformation = {");
		buffer.append(" Account = ").append(account).append(", ");
		buffer.append(" Name = ").append(name).append(", ");
		buffer.append(" EncryptedKey = ").append(encryptedKey).append(", ");
		buffer.append(" Session Id = ").append(sessionId).append(", ");
		
		buffer.append(" Authorized Groups = [");
		buffer.append((groupList!=null)?groupList.size():0);
		buffer.append("], ");
		
		buffer.append(" Login Reault Value = ").append(loginResultValue).append(", ");
		buffer.append(" Keep Logged In = [").append(Constants.getInstance().isKeepLogin()).append("] ");
		buffer.append(" } ");
		return buffer.toString();
	}
}
