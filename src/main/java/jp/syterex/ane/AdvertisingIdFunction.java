/*
 * Fetches the advertising ID on a background thread and reports it as a status event rather than a
 * return value. The call returns null at once. The worker later sends the ID, or an empty string,
 * with level fromNative through the context stored by DeviceFingerprintExtension, so that context
 * must already exist.
 */
package jp.syterex.ane;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

// 非同期処理でAdvertisingIDを取得型
public class AdvertisingIdFunction implements FREFunction {
	@Override
	public FREObject call(FREContext ExtContext, FREObject[] args) {
		final Context androidContext = ExtContext.getActivity();

		Runnable fetch = new Runnable() {
			@Override
			public void run() {
				// Stays empty when tracking is limited, when the info is null, or when one of the
				// three caught exceptions occurs, so an event is still sent with an empty code.
				String advertisingId = "";
				try {
					// AdvertisingIdClientを使ってAdvertisingIdを取得
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(androidContext);

					// ユーザーの選択（制限があるかどうか）を確認
					if (adInfo == null || adInfo.isLimitAdTrackingEnabled()) {
						advertisingId = "";
					} else {
						advertisingId = adInfo.getId();
					}
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.e("DeviceFingerprint", "GooglePlayServices not available.");
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					Log.e("DeviceFingerprint", "GooglePlayServicesRepairableException.");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("DeviceFingerprint", "Failed to get AdvertisingID");
					e.printStackTrace();
				}

				try {
					// Uses the extension's static context, not ExtContext; if that field is still
					// null, the NullPointerException is caught and only logged.
					DeviceFingerprintExtension.context.dispatchStatusEventAsync(advertisingId, "fromNative");
				} catch (Exception e) {
					Log.e("DeviceFingerprint", "Failed dispatchStatusEventAsync");
					e.printStackTrace();
				}
			}
		};

		// 別スレッドで処理
		new Thread(fetch).start();

		return null;
	}
}
