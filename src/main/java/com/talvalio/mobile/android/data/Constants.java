/*
 * Holds app-wide sensor type codes and one shared instance that carries session state. Sensor and
 * scenario codes are static ints. getCanonicalSensorType translates raw type ids into these codes,
 * and getEnableType checks the translated code against enableTypeList. The singleton from
 * getInstance stores the host addresses that the HTTPS URLs are built from, plus login, token and
 * notification fields that other classes set and read; UserInformation.toString reads isKeepLogin
 * from it. getUniquePsuedoID derives a UUID string from build properties.
 */
package com.talvalio.mobile.android.data;

import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

public class Constants {

	/**
	 * Google Cloud Messaging Server (GCM) Sender Number
	 */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * An instance field, not static, so it is reached only through getPreferencesName on the
	 * singleton.
	 */
	private final String PREFERENCES_NAME = "TalvaLioPreferenceFile";
	
	/**
	 * These are the codes getCanonicalSensorType returns, not the raw ids it takes: raw 1 maps to
	 * C_SENSOR_TEMPERATURE (2) and raw 2 maps to C_SENSOR_HUMIDITY (1).
	 */
	public static final int	C_SENSOR_UNKNOWN		 =  0;	//未定義感測器
	public static final int	C_SENSOR_HUMIDITY		 =  1;	//濕度感測器
	public static final int	C_SENSOR_TEMPERATURE	 =  2;	//溫度感測器
	public static final int	C_SENSOR_SWITCH			 =  3;	//開關型感測器
	public static final int	C_SENSOR_AC				 =  4;	//交流電流感測器
	public static final int	C_SENSOR_REED_SWITCH	 =  5;	//reed型關切感測器
	public static final int	C_SENSOR_CO				 =  6;	//CO
	public static final int	C_SENSOR_GAS			 =  7;	//氣體感測器
	public static final int	C_SENSOR_CO2			 =  8;	//二氧化碳感測器
	public static final int	C_SENSOR_BULB 			 =  9; 	//光源
	public static final int	C_SENSOR_UV	 			 = 10; 	//紫外線感測器
	public static final int	C_SENSOR_KNOB			 = 11; 	//旋轉型感測器
	public static final int	C_SENSOR_PIR			 = 12;	//人體紅外線感測器
	public static final int	C_SENSOR_IP_CAMERA		 = 13;	//IP攝影機
	
	
	public static final int	C_SENSOR_ALARM_SIREN 	 = 14;	//警報器
	public static final int	C_SENSOR_ALARM_LIGHT 	 = 15;	//警示燈
	public static final int	C_SENSOR_LIGHT 			 = 16;	//光源
	
	/**
	 * The values skip numbers (17, 18, 21, 28–32, 47–51 and 66–69 are not declared), so code must
	 * not assume a contiguous range.
	 */
	public static final int	C_SENSOR_WIND_DIR 		 = 19;	//風向感測器
	public static final int	C_SENSOR_WIND_SPEED		 = 20;	//風速感測器
	public static final int	C_SENSOR_DC_V_BATTERY 	 = 22;	//直流電壓(電池)感測器
	public static final int	C_SENSOR_DC_I_BATTERY 	 = 23;	//直流電流(電池)感測器
	public static final int	C_SENSOR_DC_Z_BATTERY 	 = 24;	//直流阻抗(電池)感測器  
	public static final int	C_SENSOR_AC_I			 = 25;	//交流電流感測器
	public static final int	C_SENSOR_AC_V			 = 26;	//交流電壓感測器
	public static final int C_SENSOR_SOS			 = 27;	//SOS觸發
	 
	/**
	 * Declared out of numeric order: 35 appears here, before 33 and 34.
	 */
	public static final int	C_SENSOR_PC				 = 35;	//人數計數器
	
	
	public static final int	C_SENSOR_PM				 = 33;	//PM感測器(pm1.0, pm2.5, pm10)
	public static final int	C_SENSOR_VOLATILITY_AIR	 = 34;	//揮發性有機化合物  ppm
	public static final int	C_SENSOR_PM25			 = 36;	//PM2.5
	public static final int	C_SENSOR_PM10			 = 37;	//PM10
	public static final int	C_SENSOR_IMAGE_SCANNER 	 = 38;	//影像辨識
	public static final int	C_SENSOR_QRCODE			 = 39;	//QRCode掃描器
	public static final int	C_SENSOR_LDP			 = 40;	//車牌辨識器
	public static final int	C_SENSOR_SCALE			 = 41;	//電子磅秤
	public static final int	C_SENSOR_SCANNER		 = 42;	//自動掃描器
	public static final int C_SENSOR_BARCODE		 = 43;	//條碼掃描器
	public static final int	C_SENSOR_FAN			 = 44;	//風扇
	public static final int	C_SENSOR_RANGE_EXTENDER	 = 45;	//射頻訊號放大器
	public static final int	C_SENSOR_PM1_0			 = 46;	//PM1.0

	
	/**
	 * These DC and AC power codes occupy 52–60 and overlap raw ids that mean something else, so
	 * raw 52 maps to C_SENSOR_PM1_0 and not to C_SENSOR_DC_I.
	 */
	public static final int C_SENSOR_DC_E			 = 55;	//直流耗電量
	public static final int C_SENSOR_DC_I			 = 52;	//直流電流感測器
	public static final int C_SENSOR_DC_V			 = 53;	//直流電壓感測器
	public static final int C_SENSOR_DC_P			 = 54;	//直流功率
	public static final int C_SENSOR_AC_P			 = 56;	//功率
	public static final int C_SENSOR_AC_E			 = 57;	//耗電量
	public static final int C_SENSOR_PH				 = 60;	//pH meter
	public static final int C_SENSOR_FREQUENCY		 = 58;	//工頻
	public static final int C_SENSOR_BRIDGE			 = 59;	//橋式開關
	public static final int C_SENSOR_GREEN_LIGHT	 = 61;	//綠色燈號
	public static final int C_SENSOR_YELLOW_LIGHT	 = 62;	//黃色燈號
	public static final int C_SENSOR_ORANGE_LIGHT	 = 63;	//橘色燈號
	public static final int C_SENSOR_WATER_LEVEL	 = 64;	//水位計
	public static final int C_SENSOR_O2				 = 65;	//氧氣
	public static final int C_SENSOR_SHAKE		 	 = 70;	//搖晃壓力計
	
	public static final int C_SENSOR_WATER_FLOW		 = 71;	//水流計
	public static final int C_SENSOR_WATER_LEVEL_BUCKET		 = 72;	//水桶水位計
	
	/**
	 * Scenario codes are negative, so they never equal a sensor code declared above, since all of
	 * those are 0 or greater.
	 */
	public static final int C_SCENARIO_NIGHT		 = -1;
	public static final int C_SCENARIO_BATHROOM		 = -2;
	public static final int C_SCENARIO_ABNORMAL		 = -3;
	public static final int C_SCENARIO_INTRUSION	 = -4;
	
	/**
	 * The single shared instance, created by getInstance on its first call and reused afterwards.
	 */
	private static Constants me;
	private String HOST_ADDRESS = "www.cloudhost.example";	
	/**
	 * A full WebSocket URL with its scheme, whose default ends with an empty gw= query parameter.
	 */
	private String WS_HOST_ADDRESS = "wss://www.cloudhost.example/wsc?gw=";	
	
	/**
	 * Login state kept for the whole process, null until setUserInformation and setSessionId are
	 * called.
	 */
	private CommonUserInformation userInformation = null;
	private String sessionId = null;
	/**
	 * Written by setNotifiGroupID and setNotifiDeviceMAC, but read back through getGroupID and
	 * getDeviceMac.
	 */
	private int groupID = 0;
	private String deviceMac;
	private boolean keeplogin = false;
	private String token;
	private int notifiID = 0;
	
	/**
	 * Public and mutable, so entries added or removed elsewhere change what getEnableType reports.
	 * It holds canonical codes, not raw ids.
	 */
	public static ArrayList<Integer> enableTypeList;
	
	//sensor types that can be enabled/disabled
	static {
		Constants.enableTypeList = new ArrayList<Integer>();
		Constants.enableTypeList.add(C_SENSOR_SWITCH);
		Constants.enableTypeList.add(C_SENSOR_REED_SWITCH);
		Constants.enableTypeList.add(C_SENSOR_ALARM_SIREN);
		Constants.enableTypeList.add(C_SENSOR_ALARM_LIGHT);
		Constants.enableTypeList.add(C_SENSOR_RANGE_EXTENDER);
		Constants.enableTypeList.add(C_SENSOR_BRIDGE);
		Constants.enableTypeList.add(C_SENSOR_GREEN_LIGHT);
		Constants.enableTypeList.add(C_SENSOR_YELLOW_LIGHT);
		Constants.enableTypeList.add(C_SENSOR_ORANGE_LIGHT);
	}
	
	/**
	 * Translates t first, so it expects a raw id. Raw 4 maps to C_SENSOR_SWITCH and returns true,
	 * but passing C_SENSOR_SWITCH itself (3) maps to C_SENSOR_AC and returns false. Unknown ids
	 * map to 0 and return false.
	 */
	public boolean getEnableType(int t){
		return Constants.enableTypeList.contains(getCanonicalSensorType(t));
	}
	
	private Constants(){
	}
	
	public static Constants getInstance(){
		if(me == null)
			me = new Constants();
		return me;
	}
	
	public void setHostAddress(String h){
		this.HOST_ADDRESS = h;
	}
	
	public String getHostAddress(){
		return this.HOST_ADDRESS;
	}
	
	public void setWS_HOST_ADDRESS(String wsh){
		this.WS_HOST_ADDRESS = wsh;
	}
	
	public String getWS_HOST_ADDRESS(){
		return this.WS_HOST_ADDRESS;
	}
	
	public String getTalvaLioImageStreamUrl(){
		return "https://" + this.HOST_ADDRESS + "/chart";
	}
	
	public String getTalvaLioCloudUrl(){
		return "https://" + this.HOST_ADDRESS + "/c";
	}
	
	public String getSessionId(){
		return this.sessionId;
	}
	
	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}
	
	public CommonUserInformation getUserInformation(){
		return this.userInformation;
	}
	
	public void setUserInformation(CommonUserInformation info){
		this.userInformation = info;
	}
	
	/**
	 * Returns the encrypted key of the stored user, or null when no user information has been set.
	 */
	public String getKeepLoginKey(){
		if(this.userInformation != null)
			return this.userInformation.getEncryptedKey();
		else
			return null;
	}
	
	public void setNotifiGroupID(int groupId){
		this.groupID = groupId;
	}
	
	public int getGroupID(){
		return this.groupID;
	}
	
	public void setNotifiDeviceMAC(String mac){
		this.deviceMac = mac;
	}
	
	public String getDeviceMac(){
		return this.deviceMac;
	}
	
	/**
	 * Only 1 counts as true; 0, 2 or any other value stores false.
	 */
	public void setKeepLoggedIn(int keepLogin){
		this.keeplogin = (keepLogin==1);
	}
	
	public boolean isKeepLogin(){
		return this.keeplogin;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	
	public String getToken(){
		return this.token;
	}
	
	public void setNotifiID(int id){
		this.notifiID = id;
	}
	
	public int getNotifiID(){
		return this.notifiID;
	}
	
	public String getUniquePsuedoID() {
		  // Builds a 15-character string from the fixed prefix 35 plus one digit for each of 13
		  // build fields, that digit being the field's length mod 10; a field of length 12
		  // contributes 2 and one of length 7 contributes 7.
		  String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
		  String serial;
      
		  try{
			  // SERIAL is read by reflection. If the field lookup fails, or the value is null so
			  // that toString throws, the catch sets serial to the literal "serial".
			  serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			  new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		  }
		  catch (Exception exception) { serial = "serial"; }

		  // Each hashCode is an int, widened to long to form the UUID's high and low halves. The
		  // result therefore depends only on these two strings and is the same on every call while
		  // the build values are unchanged.
		  return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}
	
	/**
	 * Raw ids that are not listed, such as 9 or 100, fall through to C_SENSOR_UNKNOWN. Several raw
	 * ids share one result: 1, 5, 22, 36 and 39 all give C_SENSOR_TEMPERATURE.
	 */
	public int getCanonicalSensorType(int t){
		//maps a raw sensor type id to its canonical C_SENSOR_* type
		switch(t){
			case 1:return C_SENSOR_TEMPERATURE;
			case 2:return C_SENSOR_HUMIDITY;
			case 3:return C_SENSOR_AC;
			case 4:
				return C_SENSOR_SWITCH;
			case 5:return C_SENSOR_TEMPERATURE;
			case 6:return C_SENSOR_HUMIDITY;
			case 7:return C_SENSOR_REED_SWITCH;
			case 8:return C_SENSOR_CO;
			case 18:return C_SENSOR_CO2;
				
			case 48:return C_SENSOR_RANGE_EXTENDER;
			// Raw 65 maps to the range extender even though C_SENSOR_O2 is 65; raw 66 is the id
			// that yields C_SENSOR_O2.
			case 65:return C_SENSOR_RANGE_EXTENDER;
			case 52:return C_SENSOR_PM1_0;
							
			case 16:return C_SENSOR_ALARM_SIREN;
			case 17:return C_SENSOR_ALARM_LIGHT;
				
			case 20:return C_SENSOR_UV;
			case 27:return C_SENSOR_WIND_DIR;
			case 11:return C_SENSOR_AC_V;
			case 12:return C_SENSOR_AC_I;
			case 21:return C_SENSOR_PIR;
			
			case 22:
			case 36:
			case 39:return C_SENSOR_TEMPERATURE;
			case 23:
			case 40:return C_SENSOR_HUMIDITY;
			case 28:return C_SENSOR_SOS;
			case 29:return C_SENSOR_PC;
			case 30:return C_SENSOR_IP_CAMERA;
			
			case 32:return C_SENSOR_GAS;
			case 47:return C_SENSOR_FAN;
			case 33:return C_SENSOR_PM;
			
			case 199:
			case 200:
			case 64: return C_SENSOR_QRCODE;
			case 46: return C_SENSOR_SCALE;
			case 45: return C_SENSOR_LDP;
			case 41: return C_SENSOR_IMAGE_SCANNER;
			case 43: return C_SENSOR_CO2;
			case 42: return C_SENSOR_GAS;
			case 44: return C_SENSOR_CO;
			case 51: return C_SENSOR_SCANNER;
			case 205: return C_SENSOR_BARCODE;
			
			case 25: return C_SENSOR_SWITCH;
			case 26: return C_SENSOR_WIND_SPEED;
			case 24: return C_SENSOR_LIGHT;
			case 66: return C_SENSOR_O2;
			
			case 54: return C_SENSOR_VOLATILITY_AIR;
			case 37:
			case 201: 
				return C_SENSOR_DC_V_BATTERY;
			case 34:
			case 35: return C_SENSOR_PM25;
			case 53: return C_SENSOR_PM10;
			case 55: return C_SENSOR_DC_I;
			case 56: return C_SENSOR_DC_V;
			case 57: return C_SENSOR_DC_P;
			case 58: return C_SENSOR_DC_E;
			case 63: return C_SENSOR_WATER_LEVEL;
			case 59: return C_SENSOR_AC_P;
			case 60: return C_SENSOR_AC_E;
			case 61: return C_SENSOR_FREQUENCY;
			case 62: return C_SENSOR_BRIDGE;
			case 71: return C_SENSOR_WATER_FLOW;
			case 70: return C_SENSOR_SHAKE;
			case 72: return C_SENSOR_WATER_LEVEL_BUCKET;
		}
		//0 means unknown value type identifier
		return C_SENSOR_UNKNOWN; 
	}
	
	/**
	 * Returns the fixed preference file name from the singleton's instance field.
	 */
	public String getPreferencesName(){
		return PREFERENCES_NAME;
	}
}
