package com.talvalio.mobile.android.data;

import java.io.Serializable;

/**
 * Settings 資料類別，以 Singleton 實作。
 * 
 */
public final class AppSettings implements Serializable {

    /**
     * 單一實體。
     */
    private static AppSettings me;
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Dashboard 裝置狀態刷新 時間
     */
    private int refreshInterval = 1000 * 60;
    /**
     * Notify me on
     */
    private boolean notifyMeOn = true;

    /**
     * Notify me 字串
     */
    private String notifi_str = "";

    /**
     * 註冊 ID
     */
    private String registerId = null;

    /**
     * Private, so instances come only from getInstance or setApptSettings.
     */
    private AppSettings() {

    }

    /**
     * 取得單一實體。
     * 
     * @return 單一實體。
     */
    public static final AppSettings getInstance() {
	// The instance is created lazily on the first call.
	if (me == null)
	    me = new AppSettings();
	return me;
    }

    public static final void setApptSettings(final AppSettings apptSettings) {
	// Replaces the shared instance, and later getInstance calls return it. Passing null makes the
	// next getInstance create a fresh one with defaults.
	me = apptSettings;
    }

    /**
     * 取得更新時間。
     * 
     * @return the refreshInterval
     */
    public int getRefreshInterval() {
	// The value is in milliseconds. The default is 1000 * 60 = 60000, one minute.
	return refreshInterval;
    }

    /**
     * 設定更新時間。
     * 
     * @param refreshInterval
     *            the refreshInterval to set
     */
    public void setRefreshInterval(int refreshInterval) {
	this.refreshInterval = refreshInterval;
    }

    /**
     * 取得是否開啟通知。
     * 
     * @return the notifyMeOn
     */
    public boolean isNotifyMeOn() {
	return notifyMeOn;
    }

    /**
     * 設定是否開啟通知。
     * 
     * @param notifyMeOn
     *            the notifyMeOn to set
     */
    public void setNotifyMeOn(boolean notifyMeOn) {
	this.notifyMeOn = notifyMeOn;
    }

    public String getRegisterId() {
	return registerId;
    }

    public void setRegisterId(String registerID) {
	this.registerId = registerID;
    }

    @Override
    public String toString() {
	// The output leaves out registerId and notifi_str.
	StringBuffer buffer = new StringBuffer();
	buffer.append("AppSettings = { ");
	buffer.append("  Refresh interval(ms) = ");
	buffer.append(refreshInterval);
	buffer.append(", ");
	buffer.append("Notify me on = ");
	buffer.append(notifyMeOn);
	buffer.append(" }");
	return buffer.toString();
    }

    public String getNotifi_str() {
	return notifi_str;
    }

    public void setNotifi_str(String notifi_str) {
	this.notifi_str = notifi_str;
    }

}
