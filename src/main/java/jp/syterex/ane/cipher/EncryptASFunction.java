/*
 * Encrypts an ActionScript ByteArray with the algorithm string held by NativeCipherContext, using
 * a caller-supplied IV and key, and writes the ciphertext into a fourth ByteArray. The arguments
 * are data, IV, key and result, in that order. Each input is copied into a Java array while
 * acquired and then released before any encryption runs. On success the same result object is
 * returned; on any failure the return is null.
 */
package jp.syterex.ane.cipher;

import android.annotation.SuppressLint;
import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptASFunction implements FREFunction {

    private static final String TAG = "ANE-ENCRYPT";

    @SuppressLint("TrulyRandom")
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        NativeCipherContext context = (NativeCipherContext) freContext;

        FREByteArray freData = (FREByteArray) freObjects[0];
        FREByteArray freInitialVector = (FREByteArray) freObjects[1];
        FREByteArray freKey = (FREByteArray) freObjects[2];
        FREByteArray freResult = (FREByteArray) freObjects[3];

        byte[] data, iv, keyBytes;
        Cipher cipher;

        try {
            freData.acquire();
            ByteBuffer b1 = freData.getBytes();
            // Copies only the remaining bytes, because the buffer is valid only between acquire
            // and release.
            data = new byte[b1.remaining()];
            b1.get(data);
            freData.release();

            freInitialVector.acquire();
            b1 = freInitialVector.getBytes();
            iv = new byte[b1.remaining()];
            b1.get(iv);
            freInitialVector.release();

            freKey.acquire();
            b1 = freKey.getBytes();
            keyBytes = new byte[b1.remaining()];
            b1.get(keyBytes);
            freKey.release();

            cipher = Cipher.getInstance(context.algorithm);
        } catch (final NoSuchAlgorithmException e) {
            Log.v(TAG, "NO SUCH ALGORITHM!");
            return null;
        } catch (final NoSuchPaddingException e) {
            Log.v(TAG, "NO SUCH PADDING!");
            return null;
        } catch (Exception e) {
            Log.v(TAG, "FAILED!", e);
            return null;
        }

        // The key's algorithm name is the same full string that was passed to Cipher.getInstance.
        SecretKey key = new SecretKeySpec(keyBytes, context.algorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] result = cipher.doFinal(data);
            freResult.acquire();
            try {
                // put writes from the buffer's current position and throws if the ciphertext does
                // not fit, which the generic catch turns into null. With a padded 16-byte block
                // cipher, 20 bytes of data encrypt to 32 bytes, so the result array needs room for
                // at least 32.
                freResult.getBytes().put(result);
            } finally {
                freResult.release();
            }
        } catch (final InvalidKeyException e) {
            Log.v(TAG, "INVALID KEY!");
            freResult = null;
        } catch (Exception e) {
            Log.v(TAG, "FAILED!", e);
            freResult = null;
        }

        return freResult;
    }
}
