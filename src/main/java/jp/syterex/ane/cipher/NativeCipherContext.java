/*
 * Offers EncryptASFunction and DecryptASFunction to the AIR side and carries a public, mutable
 * algorithm string that starts as AES/CBC/PKCS5Padding; dispose does nothing.
 */
package jp.syterex.ane.cipher;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class NativeCipherContext extends FREContext {

    public String algorithm = "AES/CBC/PKCS5Padding";

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("EncryptASFunction", new EncryptASFunction());
        functions.put("DecryptASFunction", new DecryptASFunction());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
