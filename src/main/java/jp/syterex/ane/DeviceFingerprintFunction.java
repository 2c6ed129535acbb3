/*
 * Returns the device's ANDROID_ID synchronously as an ActionScript string.
 */
package jp.syterex.ane;

import android.provider.Settings;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

// 同期処理でANDROID_IDを取得
public class DeviceFingerprintFunction implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Stays null if creating the FREObject throws FREWrongThreadException, so the caller then
		// receives null instead of an ID.
		FREObject ANDROID_ID = null;
		try {
			ANDROID_ID = FREObject.newObject(Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                catch(FREWrongThreadException e) {

                        Log.e("DeviceFingerprint", "Failed to get ANDROID_ID");
                        e.printStackTrace();
                }
		return ANDROID_ID;
	}
}
