package jp.syterex.ane.az.functions;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileOutputStream;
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

    private final static int DL_PROC_PROCESSING = 0x01;
    private final static int DL_PROC_DONE = 0x02;
    private final static int DL_PROC_ERROR = 0x03;

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        Assertion.asserts(freObjects != null);
        Assertion.asserts(2<=freObjects.length);

        final Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {

                switch( msg.what ) {
                case DL_PROC_PROCESSING:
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
            final String localStoragePath = freObjects[0].getAsString();
            final String url = freObjects[1].getAsString();

            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        URL u = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                        int resp_code = conn.getResponseCode();
                        if (HttpURLConnection.HTTP_OK != resp_code) {
                            Message msg = handler.obtainMessage();
                            msg.what = DL_PROC_ERROR;
                            msg.arg1 = resp_code;
                            AsyncZipDownloaderExtension.lastErrMsg = "Server Fault";
                            msg.sendToTarget();
                            return;
                        }

                        int content_size = conn.getContentLength();
                        int proc_size = 0;
                        ZipInputStream zis = new ZipInputStream(conn.getInputStream());

                        ZipEntry en;
                        byte[] buff = new byte[2048];
                        String basePath = new File(localStoragePath).getCanonicalPath();
                        if (!basePath.endsWith(File.separator)) {
                            basePath = basePath + File.separator;
                        }
                        while (null != (en = zis.getNextEntry())) {
                            if (!en.isDirectory()) {
                                String fname = localStoragePath + en.getName();
                                File f = new File(fname);
                                // 保存先の外を指すエントリは展開しない
                                if (!f.getCanonicalPath().startsWith(basePath)) {
                                    continue;
                                }
                                if (f.exists()) {
                                    f.delete();
                                }
                                if (!f.getParentFile().exists()) {
                                    f.getParentFile().mkdirs();
                                }
                                f.createNewFile();
                                FileOutputStream fos = new FileOutputStream(f);
                                int c;
                                while (0 < (c = zis.read(buff, 0, 2048))) {
                                    fos.write(buff, 0, c);
                                    proc_size += c;

                                    Message msg = handler.obtainMessage();
                                    msg.what = DL_PROC_PROCESSING;
                                    float pcnt = ((float)proc_size)/((float)content_size);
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

                        AsyncZipDownloaderExtension.sendEvent("done");
                        Message msg = handler.obtainMessage();
                        msg.what = DL_PROC_DONE;
                        msg.sendToTarget();
                    }
                    catch( Exception ex ) {
                        AsyncZipDownloaderExtension.lastErrMsg = ex.getMessage();
                        Message msg = handler.obtainMessage();
                        msg.what = DL_PROC_ERROR;
                        msg.sendToTarget();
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
