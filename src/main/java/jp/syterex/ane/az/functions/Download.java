/*
 * Downloads a ZIP from the URL in the second argument and unpacks it under the path in the first
 * argument, off the main thread. The call returns null at once. A worker thread streams and
 * extracts the archive while posting progress, done or error messages to a Handler on the main
 * looper. The handler turns them into status events through AsyncZipDownloaderExtension. Error
 * text travels in that class's static lastErrMsg, which is set before the message is posted.
 */
package jp.syterex.ane.az.functions;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.syterex.ane.az.AsyncZipDownloaderExtension;
import jp.syterex.ane.az.utils.Assertion;

/**
 * ZIPをDLするFunction
 * [0]保存先、[1]URL
 */
public class Download implements FREFunction {

    /**
     * Message codes passed between the worker and the main-thread handler; the handler acts only
     * on these three.
     */
    private final static int DL_PROC_PROCESSING = 0x01;
    private final static int DL_PROC_DONE = 0x02;
    private final static int DL_PROC_ERROR = 0x03;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        Assertion.asserts(freObjects != null);
        // With fewer than two arguments, call itself throws before any thread starts.
        Assertion.asserts(2<=freObjects.length);

        final Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {

                switch( msg.what ) {
                case DL_PROC_PROCESSING:
                    // Rebuilds the fraction from the integer pair. For 0.25 the worker sends arg1
                    // 1 and arg2 -75, which gives 1 + -75/100 = 0.25.
                    float procd = (msg.arg1 + msg.arg2 / 100.0f);
                    AsyncZipDownloaderExtension.sendEvent(AsyncZipDownloaderExtension.NATIVE_EVENT_ZIP_DL_PROCESSING_PREFIX+String.valueOf(procd));
                    break;
                case DL_PROC_DONE:
                    AsyncZipDownloaderExtension.sendEvent(AsyncZipDownloaderExtension.NATIVE_EVENT_ZIP_DL_DONE);
                    break;
                case DL_PROC_ERROR:
                    AsyncZipDownloaderExtension.sendError(AsyncZipDownloaderExtension.lastErrMsg);
                    break;

                }



                super.handleMessage(msg);
            }
        };

        try {
            // If getAsString fails, the outer catch reports the error synchronously with a dl
            // error: prefix.
            final String localStoragePath = freObjects[0].getAsString();
            final String url = freObjects[1].getAsString();

            new Thread(new Runnable(){
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    ZipInputStream zis = null;
                    FileOutputStream fos = null;
                    try {
                        URL u = new URL(url);
                        conn = (HttpURLConnection) u.openConnection();
                        int resp_code = conn.getResponseCode();
                        // Any status other than 200 ends the download with the fixed message
                        // Server Fault; arg1 holds the code, but the handler does not read it.
                        if (HttpURLConnection.HTTP_OK != resp_code) {
                            Message msg = handler.obtainMessage();
                            msg.what = DL_PROC_ERROR;
                            msg.arg1 = resp_code;
                            AsyncZipDownloaderExtension.lastErrMsg = "Server Fault";
                            msg.sendToTarget();
                            return;
                        }

                        // Can be -1 when the server sends no length, which turns off progress
                        // messages below.
                        int content_size = conn.getContentLength();
                        // 進捗は受信済みの(圧縮された)バイト数で数える
                        final int[] proc_size = {0};
                        // Counts bytes as they arrive from the network, before decompression, so
                        // progress compares the compressed download with content_size; single-byte
                        // reads are not counted.
                        zis = new ZipInputStream(new FilterInputStream(conn.getInputStream()) {
                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                int n = super.read(b, off, len);
                                proc_size[0] += Math.max(n, 0);
                                return n;
                            }
                        });

                        ZipEntry en;
                        byte[] buff = new byte[2048];
                        // A canonical base with a trailing separator keeps a sibling such as
                        // /data/out2 from passing the prefix check for /data/out.
                        String basePath = new File(localStoragePath).getCanonicalPath();
                        if (!basePath.endsWith(File.separator)) {
                            basePath = basePath + File.separator;
                        }
                        while (null != (en = zis.getNextEntry())) {
                            if (!en.isDirectory()) {
                                // The entry name is appended to the raw path, so localStoragePath
                                // must end with a separator; otherwise the result falls outside
                                // basePath and the entry is skipped.
                                String fname = localStoragePath + en.getName();
                                File f = new File(fname);
                                // 保存先の外を指すエントリは展開しない
                                if (!f.getCanonicalPath().startsWith(basePath)) {
                                    continue;
                                }
                                // An existing file is replaced, and missing parent folders are
                                // created before writing.
                                if (f.exists()) {
                                    f.delete();
                                }
                                if (!f.getParentFile().exists()) {
                                    f.getParentFile().mkdirs();
                                }
                                f.createNewFile();
                                fos = new FileOutputStream(f);
                                int c;
                                while (0 < (c = zis.read(buff, 0, 2048))) {
                                    fos.write(buff, 0, c);
                                    // サイズが分からない時は進捗を送らない
                                    if (content_size <= 0) {
                                        continue;
                                    }

                                    Message msg = handler.obtainMessage();
                                    msg.what = DL_PROC_PROCESSING;
                                    // Fraction of compressed bytes read so far; for example, 5120
                                    // of 20480 bytes gives 0.25. It is split into two ints because
                                    // a Message carries only int arguments.
                                    float pcnt = ((float)proc_size[0])/((float)content_size);
                                    msg.arg1 = (int)Math.ceil(pcnt);
                                    msg.arg2 = Math.round((pcnt-msg.arg1)*100.0f);
                                    msg.sendToTarget();

                                }
                                fos.close();
                                zis.closeEntry();
                            }
                        }
                        zis.closeEntry();
                        zis.close();
                        conn.disconnect();

                        // Done is posted only after every entry is written and the streams are
                        // closed.
                        Message msg = handler.obtainMessage();
                        msg.what = DL_PROC_DONE;
                        msg.sendToTarget();
                    }
                    catch( Exception ex ) {
                        // The exception text, which may be null, becomes the error code the
                        // handler forwards.
                        AsyncZipDownloaderExtension.lastErrMsg = ex.getMessage();
                        Message msg = handler.obtainMessage();
                        msg.what = DL_PROC_ERROR;
                        msg.sendToTarget();
                    }
                    finally {
                        // Closes whatever is still open when the loop stopped early; after a
                        // normal finish, closing again has no effect on these streams.
                        try {
                            if (fos != null) fos.close();
                            if (zis != null) zis.close();
                        }
                        catch( IOException ex ) {
                        }
                        if (conn != null) conn.disconnect();
                    }
                }
            }).start();

        }
        catch( Exception ex ) {
            AsyncZipDownloaderExtension.sendError("dl error:"+ex.getMessage());
        }
        return null;
    }
}
