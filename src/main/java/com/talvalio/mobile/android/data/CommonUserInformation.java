package com.talvalio.mobile.android.data;

import java.io.Serializable;

/**
 * Fields every signed-in user has, for the cloud (UserInformation) and for a gateway
 * (AccountInformation). The fields are protected so the subclasses can print them.
 */
public class CommonUserInformation implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String account;
	protected String name;
	/**
	 * The login key the cloud gave at sign-in. Null for a gateway sign-in.
	 */
	protected String encryptedKey;
	protected String sessionId;
	/**
	 * The Result text of the sign-in answer.
	 */
	protected String loginResultValue;

	public CommonUserInformation() {
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setLoginResultValue(String loginResultValue) {
		this.loginResultValue = loginResultValue;
	}
}
