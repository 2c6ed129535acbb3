/*
 * Dispatches on an integer command in the first argument. Command 0 registers the device with GCM
 * and returns its registration ID as a string; any other command returns a message string.
 * Failures are caught and logged, and where possible the message is returned in place of a value.
 */
package com.valtavo.functions;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.valtavo.ExtensionDataManager;
import com.google.android.gcm.GCMRegistrar;

public class AndroidExtensionFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		String error = "";
		try {
			FREObject type = args[0] ;
            int nType = type.getAsInt() ;
    		context.getActivity();
            
            switch( nType )
            {
			// GCM初期化
            case 0:
            	
            	Activity activity = context.getActivity();
            	
            	// manifestチェック
				GCMRegistrar.checkDevice(activity);
				GCMRegistrar.checkManifest(activity);

				// 登録IDを取得
				String regId = GCMRegistrar.getRegistrationId(activity);
				
				// 登録IDがない場合
				if (regId.equals("")) {
					
					// The sender ID is read only when no registration exists, so a second argument
					// is needed only before the device is registered.
					String senderId = args[1].getAsString();
					
					ExtensionDataManager.GetInstance().SetSenderId(senderId);
					
					// 登録していなかったのでGCMサービスに登録する
					GCMRegistrar.register(activity,  senderId);

					// If registration has not completed by this read, the empty string is what
					// gets returned.
					regId = GCMRegistrar.getRegistrationId(activity);
				}
				
                //デバイストークン(regId)をリターンする
                return FREObject.newObject( regId );

            default:
                // An unknown command is not treated as an error: for example, 3 comes back as an
                // ordinary string ending in "(3)".
                return FREObject.newObject( String.format("function undefind. (%d)", nType) );
            }
		}catch(FREWrongThreadException e){
			Log.v("ccc","e is "+e);
			e.printStackTrace();
			error = e.getMessage();
			
		}catch(IllegalStateException e){
			Log.v("ddd","e is "+e);
			e.printStackTrace();
			error = e.getMessage();
			
		}catch(FRETypeMismatchException e){
			Log.v("eee","e is "+e);
			e.printStackTrace();
			error = e.getMessage();
			
		}catch(FREInvalidObjectException e){
			Log.v("fff","e is "+e);
			e.printStackTrace();
			error = e.getMessage();
			
		}catch(Exception e){
			Log.v("ggg","e is "+e);
			error = "Exception="+e.getMessage();
			
		}
		
		if(!error.equals("")){
			Log.e("AndroidExtensionFunction err",error);
		}
		
		// If building the error string also throws, the method falls through and returns null.
		try{
			if(!error.equals(""))
				return FREObject.newObject(error);
		}catch(Exception e){
		}
		
		return null;
	}

}
