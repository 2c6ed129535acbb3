/*
 * Holds the single shared context and static helpers that send download progress, completion and
 * error status events to ActionScript.
 */
package jp.syterex.ane.az;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * 非同期でZIPをDLし指定ディレクトリに展開するExtension
 */
public class AsyncZipDownloaderExtension implements FREExtension {

    /**
     * Progress events append the completed fraction to this prefix, for example
     * ZipDLProcessing0.25.
     */
    public final static String NATIVE_EVENT_ZIP_DL_PROCESSING_PREFIX = "ZipDLProcessing";
    public final static String NATIVE_EVENT_ZIP_DL_DONE = "ZipDLDone";

    public static FREContext context = null;
    /**
     * The download worker thread sets this just before it posts an error message, and the
     * main-thread handler reads it when forwarding the error.
     */
    public static String lastErrMsg;
    
    public final static String EVENT_LEVEL_STATUS = "status";
    public final static String EVENT_LEVEL_WARNING = "warning";
    public final static String EVENT_LEVEL_ERROR = "error";

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String arg0) {
        if (context == null) {
            context = new AsyncZipDownloaderContext();
        }

        return context;
    }

    @Override
    public void dispose() {
    }

    /**
     * Events are dropped silently while no context has been created.
     */
    public static void sendEvent( String code, String level ) {
        if( context != null ) context.dispatchStatusEventAsync(code, level);
    }

    public static void sendEvent( String code ) {
        sendEvent(code, EVENT_LEVEL_STATUS);
    }

    public static void sendError( String code ) {
        if( context != null ) context.dispatchStatusEventAsync(code, EVENT_LEVEL_ERROR);
    }

}
