/*
 * Exposes one function, AndroidExtensionFunction, to the AIR side through a map built anew on
 * every getFunctions call; dispose has nothing to release.
 */
package com.valtavo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.valtavo.functions.AndroidExtensionFunction;

import java.util.HashMap;
import java.util.Map;

public class AndroidExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("AndroidExtensionFunction", new AndroidExtensionFunction());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
