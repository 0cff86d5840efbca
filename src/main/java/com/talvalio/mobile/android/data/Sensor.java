package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;

/**
 * One sensor of a device, as the device list gives it.
 */
public class Sensor implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The device MAC followed by the 4-character slot, e.g. "A1B2C3D4E5F60001".
	 */
	private String id;
	private int slotId;
	private String name;
	private int errorId;
	/**
	 * The reading as text; it is not always a number.
	 */
	private String value;
	private String unit;
	/**
	 * The reading time as the server wrote it.
	 */
	private String sTime;
	/**
	 * The reading time in epoch milliseconds.
	 */
	private long msTime;
	/**
	 * The raw type id; Constants.getCanonicalSensorType translates it.
	 */
	private int type;
	/**
	 * The REST URL the sensor was read from (cloud or gateway).
	 */
	private String url;
	private SensorHistoricalData historicalData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSlotId() {
		return slotId;
	}

	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name URL-decoded with the given charset, as TalvaLioDevice does. For an unsupported
	 * charset the raw name is returned.
	 */
	public String getDecodedName(String format) {
		try {
			return URLDecoder.decode(this.name, format);
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}

	public int getErrorId() {
		return errorId;
	}

	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A numeric value formatted with the DecimalFormat pattern, e.g. "1234.5" with "#,###.###"
	 * gives "1,234.5". Any other value, null included, is returned as it is.
	 */
	public String getValue(String pattern) {
		try {
			return new DecimalFormat(pattern).format(Double.parseDouble(value));
		} catch (NumberFormatException | NullPointerException e) {
			return value;
		}
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setSTime(String sTime) {
		this.sTime = sTime;
	}

	public long getMsTime() {
		return msTime;
	}

	public void setMsTime(long msTime) {
		this.msTime = msTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public SensorHistoricalData getHistoricalData() {
		return historicalData;
	}

	public void setHistoricalData(SensorHistoricalData historicalData) {
		this.historicalData = historicalData;
	}
}
