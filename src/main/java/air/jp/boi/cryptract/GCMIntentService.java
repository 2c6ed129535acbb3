/*
 * Turns push-messaging callbacks into status-bar notifications drawn from a custom layout. A
 * pushed "message" extra is split on semicolons into ticker, title, text and an optional numeric
 * id, then shown with a notification that opens the app through a deep-link URI. Some registration
 * errors produce notifications whose tap target is an empty intent. A new registration id is
 * forwarded to AndroidExtension as an event. Layout views and drawables are looked up by resource
 * name at runtime, not through generated constants.
 */
package air.jp.boi.cryptract;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtavo.AndroidExtension;
import com.valtavo.ExtensionDataManager;
import com.google.android.gcm.GCMBaseIntentService;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The sender id handed to the base class is read from the ExtensionDataManager singleton
		// at the moment the system constructs the service.
		super(ExtensionDataManager.GetInstance().GetSenderId());
		Log.v("GCMIntentService() SENDER_ID:", ExtensionDataManager.GetInstance().GetSenderId());
	}

	@Override
	protected void onError(Context context, String ecode) {
		Log.e("GCMIntentService onError", ecode);
		// Only the account, authentication and device-support codes show a notification;
		// SERVICE_NOT_AVAILABLE, INVALID_SENDER and any unlisted code are only logged. Error
		// notifications all use id 0, so a later error replaces an earlier one.
		if ("SERVICE_NOT_AVAILABLE".equals(ecode)) {
		} else if ("ACCOUNT_MISSING".equals(ecode)) {
			showNotification("ERROR", "ERROR", "Please login with your Google account.", "0",false);
		} else if ("AUTHENTICATION_FAILED".equals(ecode)) {
			showNotification("ERROR", "ERROR", "Please login with your Google account.", "0",false);
		} else if ("INVALID_SENDER".equals(ecode)) {
		} else if ("PHONE_REGISTRATION_ERROR".equals(ecode)) {
			showNotification("ERROR", "ERROR", "This device push notification service is not supported.", "0",false);
		} else if ("INVALID_PARAMETERS".equals(ecode)) {
			showNotification("ERROR", "ERROR", "This device push notification service is not supported.", "0",false);
		}
	}

	 @Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Log.v("GCMIntentService onMessage", message);
		sendMessage(message);
	}

	 @Override
	protected void onRegistered(Context context, String regId) {
		 // Hands the new registration id to AndroidExtension under the event code
		 // RECIEVE_REGISTRATION_ID, spelled exactly as written here; unregistration does nothing.
		 AndroidExtension.RequestEvent(regId,"RECIEVE_REGISTRATION_ID");
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	private void sendMessage(String message) {
		setNotification(message);
	}

	private void setNotification(String message) {
		// Accepted formats are "ticker;title;text" and "ticker;title;text;id". For example,
		// "New;Hi;Body;7" uses id 7, while "New;Hi;Body" falls back to id 1, so such messages
		// replace each other. Any other field count is logged and dropped. String.split discards
		// trailing empty fields, so "a;b;c;" counts as three.
		String[] strAry = message.split(";");
		Log.v("strAry.length","strAry.length = " +String.valueOf(strAry.length));
		String notificCode = "";
		if (strAry.length == 4) {
			notificCode = strAry[3];
		} else if (strAry.length == 3) {
			notificCode = "1";
		} else {
			Log.v("GCMIntentService", "str count=" + String.valueOf(strAry.length));
			Log.v("GCMIntentService", "receive message format err:" + message);
			return;
		}
		ExtensionDataManager dManager = ExtensionDataManager.GetInstance();
		if (dManager == null) {
			Log.e("GCMIntentService", "ExtensionDataManager instance is null");
		} else {
			// The data manager is initialized with this service as context on every accepted
			// message, before the notification is built.
			dManager.Initialize(this);
			showNotification(strAry[0], strAry[1], strAry[2], notificCode,true);
		}
	}

	private void showNotification(String ticker, String title,String message, String notificCode,boolean intentFlg) {
		NotificationManager notificationMng = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Intent intent = null;
		if(intentFlg == true)
		{
			// Push notifications open the app through an ACTION_VIEW intent on the cryptract URI;
			// SINGLE_TOP keeps an activity already on top from being recreated.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setData(Uri.parse("cryptract://exec?type=notice"));
		}else{
			intent = new Intent();
		}



		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
		// updates its extras rather than creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(),
				0, // requestCode
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(getApplicationContext());

	        Log.v("getPackageName()","getPackageName()=" + this.getPackageName());
		// getIdentifier returns 0 when a name is absent from this package's resources.
		int resRowId= this.getResources().getIdentifier("row", "layout", getPackageName());
		RemoteViews remoteView = new RemoteViews(this.getPackageName(), resRowId);
		int resImagId = this.getResources().getIdentifier("icon","drawable", getPackageName());
		int imgId = this.getResources().getIdentifier("icon","id", getPackageName());
		remoteView.setImageViewResource(imgId, resImagId);

		int titleId = this.getResources().getIdentifier("title","id", getPackageName());
		// On Lollipop and later, the title and time text are forced to black and a separate
		// "lollipopicon" drawable becomes the small icon.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    remoteView.setTextColor(titleId,Color.BLACK);
		}
		remoteView.setTextViewText(titleId,title);
		int textId = this.getResources().getIdentifier("text","id", getPackageName());
		remoteView.setTextViewText(textId,message);
        // java.sql.Date serves only as a Date carrying the current time, formatted as HH:mm in the
        // default locale and time zone.
        Date date=new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        int timeId = this.getResources().getIdentifier("time","id", getPackageName());
        remoteView.setTextViewText(timeId,dateFormat.format(date));

		int resImgId = this.getResources().getIdentifier("icon","drawable", getPackageName());
		builder.setTicker(ticker)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setVibrate(new long[1]);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    remoteView.setTextColor(timeId, Color.BLACK);
				int resLollipopImgId = this.getResources().getIdentifier("lollipopicon","drawable", getPackageName());

				builder.setSmallIcon(resLollipopImgId);
		}else{
				builder.setSmallIcon(resImgId);
		}
		builder.setContent(remoteView);

		Notification notification = builder.build();
		if( notification != null ){
			// The code string becomes the notification id, so a repeated id updates the visible
			// notification instead of adding one. A non-numeric fourth field throws
			// NumberFormatException here.
			notificationMng.notify(Integer.parseInt(notificCode), notification);
		}
	}

}
