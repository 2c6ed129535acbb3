/*
 * The first createContext call stores one context in the static field; later calls reuse it, and
 * other classes send events through it.
 */
package jp.syterex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DeviceFingerprintExtension implements FREExtension {

	public static FREContext context;

	@Override
	public FREContext createContext(String arg0) {
		if (this.context == null) {
			this.context = new DeviceFingerprintContext();
		}
		return this.context;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}

}
