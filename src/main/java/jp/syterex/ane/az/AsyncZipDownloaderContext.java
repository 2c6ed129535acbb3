/*
 * Hands the AIR side a single function under the name Download, made anew with its map on each
 * getFunctions call; dispose keeps nothing to free.
 */
package jp.syterex.ane.az;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import jp.syterex.ane.az.functions.Download;

/**
 * ZIPのDLを行うFunctionを持つContext
 */
public class AsyncZipDownloaderContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("Download", new Download());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
