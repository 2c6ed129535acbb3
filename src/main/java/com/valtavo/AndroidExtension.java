/*
 * Hands the AIR runtime one shared context and lets other native code raise status events through
 * it.
 */
package com.valtavo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AndroidExtension implements FREExtension{
	public static FREContext context = null;
	
	@Override
	public FREContext createContext(String extId) {
		// The first context is reused for every later extension ID.
		if(context == null)
			context = new AndroidExtensionContext();
		return context;
	}
	
	@Override
	public void dispose() {
	}
	
	@Override
	public void initialize() {
	}
	
	public static void RequestEvent(String type,String value){
		// Events raised before any context exists are dropped.
		if(context != null){
			context.dispatchStatusEventAsync(type, value);		
		}
	}

}
