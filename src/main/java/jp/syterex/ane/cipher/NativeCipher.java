/*
 * Creates a new cipher context on each createContext call, and on dispose disposes only the most
 * recently created one.
 */
package jp.syterex.ane.cipher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NativeCipher implements FREExtension {

    private FREContext _context;

    public void initialize() {
    }

    public FREContext createContext(String contextType) {
        _context = new NativeCipherContext();
        return _context;
    }

    public void dispose() {
        _context.dispose();
    }

}
