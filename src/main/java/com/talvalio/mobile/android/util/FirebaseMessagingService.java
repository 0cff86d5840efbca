/*
 * Receives Firebase push events. onNewToken posts the new token to the cloud URL from Constants.
 * onMessageReceived reads GroupId and DeviceMAC from the data payload, raises the static badge
 * count and calls showNotification. showNotification creates the notification channel on first
 * use, records the group and MAC in the Constants singleton, and posts a notification that opens
 * GroupListActivity. ressetBadge sets the shared counter back to zero.
 */
package com.talvalio.mobile.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talvalio.mobile.android.GroupListActivity;
import com.talvalio.mobile.android.R;
import com.talvalio.mobile.android.SplashActivity;
import com.talvalio.mobile.android.data.Constants;
import com.talvalio.mobile.android.data.NotificationMessage;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	private NotificationManager notificationManager;
	/**
	 * Used both to create the channel and in setChannelId, so the two must stay the same.
	 */
	private String notifiChannelID = "AptNotifiChannel";
	private String notifiChannelName = "TalvaLio";
	private NotificationChannel notificationChannel;

	/**
	 * Static, so all instances in the process share it. It counts messages since the last
	 * ressetBadge and starts again at 0 in a new process.
	 */
	public static int badgeCount = 0;
	
	/**
	 * Sets the counter and the launcher icon badge to zero together, so the next message shows 1.
	 */
	public static void ressetBadge(Context context){
		badgeCount = 0;
		ShortcutBadger.applyCount(context, badgeCount);
	}


	@Override
	public void onNewToken(String token){
		super.onNewToken(token);
		Log.d("SSSSS","註冊Token");
		OkHttpClient httpClient = new OkHttpClient();
		// The token goes in field DI; the other fields are fixed values.
		FormBody form = new FormBody.Builder().add("PRO","msg.RegisterAppDevice").add("T","1")
				.add("DI",token).add("DN","msg.Test").add("DIF","").build();
		Request request = new Request.Builder().url(Constants.getInstance().getTalvaLioCloudUrl()).post(form).build();
		// enqueue runs the request on OkHttp's own thread, so this method returns before the
		// server replies. A failure is only logged and is not retried.
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("SSSSS","註冊Token Failed");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				Log.d("SSSSS","註冊Token SUCCESS");
				// Closing the response frees the connection; its body is never read.
				response.close();
			}
		});
	}

	@Override
	public void onDeletedMessages(){
		super.onDeletedMessages();
		Log.d("SSSSS","onDeletedMessages");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		Log.d("SSSSS","remoteMessage notification=> "+remoteMessage.getNotification());
		Log.d("SSSSS","remoteMessage data=> "+remoteMessage.getData());
		// A missing or non-numeric GroupId leads to no group (0); the notification is still shown.
		String groupID = remoteMessage.getData().get("GroupId");
		String DeviceMac = remoteMessage.getData().get("DeviceMAC");
		// A data-only message has no notification part, so requireNonNull throws here before the
		// badge changes.
		String remoteMessageBody = Objects.requireNonNull(remoteMessage.getNotification()).getBody();
		Log.d("SSSSS","remoteMessage body=> "+remoteMessageBody);
		Log.d("SSSSS","remoteMessage groupID=> "+groupID);
		Log.d("SSSSS","remoteMessage DeviceMac=> "+DeviceMac);
		badgeCount += 1;
		ShortcutBadger.applyCount(this, badgeCount);
		showNotification(remoteMessageBody,groupID,DeviceMac);

		super.onMessageReceived(remoteMessage);
	}

	private void showNotification(String msg,String groupID,String deviceMac) {
		//取得NotificationManager以及設定id

		if (notificationManager == null){
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		/*建立Notification*/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationChannel == null){
				notificationChannel = new NotificationChannel(notifiChannelID,notifiChannelName, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("AptBee通知");
				//Android 8.0 連結的頻道
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.talvalio);
		int smallIcon = R.drawable.ic_gcm_talvalio;


		try {
			Constants.getInstance().setNotifiGroupID(Integer.parseInt(groupID));
		} catch (NumberFormatException e) {
			Constants.getInstance().setNotifiGroupID(0);
		}
		Constants.getInstance().setNotifiDeviceMAC(deviceMac);
		Intent intent = new Intent(this,GroupListActivity.class);
		intent.putExtra("GroupId",groupID);
		intent.putExtra("DeviceMAC",deviceMac);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent.
		// Tapping an older notification therefore opens with the GroupId and DeviceMAC of the
		// latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// On API 26+ the collapsed text is the second line, e.g. "title\ndetail" shows "detail";
		// a body of one line shows that line.
		String[] msgArray = msg.split("\n");
		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= 26){
			// The "default" passed to the constructor is replaced by setChannelId below, so this
			// notification posts to notifiChannelID.
			notificationBuilder = new NotificationCompat.Builder(this,"default")
					.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
					.setSmallIcon(smallIcon)      //通知圖示
					.setLargeIcon(bitmap)         //通知欄較大圖示
					.setContentTitle(getString(R.string.app_name))  //Title訊息文字
					.setContentText(msgArray.length > 1 ? msgArray[1] : msg)              //通知訊息
					.setAutoCancel(true)          //點選通知後讓通知消失
					.setChannelId(notifiChannelID)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);   //設定點擊通知後開啟來源
		}else{
			// Before API 26 there are no channels, and the collapsed text is the whole body.
			notificationBuilder = new NotificationCompat.Builder(this,"default")
					.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
					.setSmallIcon(smallIcon)      //通知圖示
					.setLargeIcon(bitmap)         //通知欄較大圖示
					.setContentTitle(getString(R.string.app_name))  //Title訊息文字
					.setContentText(msg)              //通知訊息
					.setAutoCancel(true)          //點選通知後讓通知消失
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);   //設定點擊通知後開啟來源
		}


		// In the expanded view each body line is its own entry: "a\nb\nc" gives three lines under
		// the app name.
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(getString(R.string.app_name));
		for (int i = 0 ; i < msgArray.length ; i++){
			inboxStyle.addLine(msgArray[i]);
		}
		notificationBuilder.setStyle(inboxStyle);
		// The ID in Constants grows by one after each post, so each message gets its own
		// notification instead of replacing the previous one.
		int notifiID = Constants.getInstance().getNotifiID();
		notificationManager.notify(notifiID,notificationBuilder.build());
		Constants.getInstance().setNotifiID(notifiID+1);
	}


	/**
	 * Builds the notification from a parsed NotificationMessage and opens SplashActivity. It
	 * always posts with ID 0, so each call replaces the last one it posted.
	 */
	private void showNotification(NotificationMessage nMsg) {

		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.talvalio);
		int sensorType = nMsg.getSensorType();
		// Gateway status messages (negative types) keep the default icon
		if(sensorType != -4 && sensorType != -3 && sensorType != -2 && sensorType != -1){
			// The icon name takes the sensor type as two digits: type 5 looks up drawable
			// "sensor_05".
			String iconName = "sensor_" + String.format("%02d",nMsg.getSensorType());
			int resourceId = 0;
			resourceId = this.getResources().getIdentifier(iconName,"drawable",this.getPackageName());
			bitmap = BitmapFactory.decodeResource(this.getResources(),resourceId);
		}

		Intent intent = new Intent(this,SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent , PendingIntent.FLAG_ONE_SHOT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Log.d("SSSSS","NotifiBuilder");
		Log.d("SSSSS","NotifiBuilder msg =>"+nMsg.getFormattedMessage());
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
				.setDefaults(NotificationCompat.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_gcm_talvalio)      //通知圖示
				.setLargeIcon(bitmap)         //通知欄較大圖示
				.setContentTitle(getString(R.string.app_name))  //Title訊息文字
				.setContentText(nMsg.getFormattedMessage())              //通知訊息
				.setAutoCancel(true)          //點選通知後讓通知消失
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);   //設定點擊通知後開啟來源
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(getString(R.string.app_name));
		inboxStyle.addLine(nMsg.getMessageTimeString(null));          //時間
		inboxStyle.addLine(nMsg.getMessage());       //訊息
		inboxStyle.addLine(nMsg.getGroupName()+">"+nMsg.getDeviceName()+":"+nMsg.getSensorName());
		notificationBuilder.setStyle(inboxStyle);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null ){
			ShortcutBadger.applyNotification(getApplicationContext(),notificationBuilder.build(),badgeCount);
			// A new Notification is built for the badge call and another for notify, but they use
			// the same builder settings.
			notificationManager.notify(0,notificationBuilder.build());
		}

	}


	/**
	 * Returns null for null or blank input. Otherwise the text is split on ';'. Only with exactly
	 * 7 fields are the message, level, time, sensor type, sensor name, device name and group name
	 * filled in. With any other count, only the received time is set. A non-numeric level, time or
	 * type throws NumberFormatException.
	 */
	private NotificationMessage extraceMessage(String msg){
		NotificationMessage notificationMessage = null;
		if (msg != null && msg.trim().length() > 0){
			String[] msgArray = msg.split(";");
			if (msgArray != null){
				notificationMessage = new NotificationMessage();
				notificationMessage.setReceivedTime(System.currentTimeMillis());
				if (msgArray.length == 7){
					// The first field loses its first 23 characters.
					notificationMessage.setMessage(msgArray[0].trim().substring(23));
					notificationMessage.setLevel(Integer.parseInt(msgArray[1].trim()));
					notificationMessage.setMessageTime(Long.parseLong(msgArray[2].trim()));
					notificationMessage.setSensorType(Integer.parseInt(msgArray[3].trim()));
					notificationMessage.setSensorName(msgArray[4].trim());
					notificationMessage.setDeviceName(msgArray[5].trim());
					msgArray[6] = msgArray[6].trim();
					// The group name ends before "})": "Home})" gives "Home". If "})" is missing,
					// indexOf returns -1 and substring throws.
					int length = msgArray[6].indexOf("})");
					notificationMessage.setGroupName(msgArray[6].substring(0,length));
				}
			}
		}
		return notificationMessage;
	}


}
