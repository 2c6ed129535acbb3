/*
 * Exposes two functions to the AIR side, DeviceFingerprintFunction and AdvertisingIdFunction, each
 * as a new instance in a map built on every getFunctions call; dispose does nothing.
 */
package jp.syterex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class DeviceFingerprintContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("DeviceFingerprintFunction", new DeviceFingerprintFunction());
		functions.put("AdvertisingIdFunction", new AdvertisingIdFunction());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
