/*
 * Decrypts an ActionScript ByteArray with the algorithm string held by NativeCipherContext, using
 * a caller-supplied IV and key, and writes the plaintext into a fourth ByteArray. The arguments
 * are data, IV, key and result, in that order. Each input is copied into a Java array while
 * acquired and then released before any decryption runs. On success the same result object is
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

public class DecryptASFunction implements FREFunction {

    private static final String TAG = "ANE-DECRYPT";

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
            ByteBuffer bb = freData.getBytes();
            // Copies only the remaining bytes, because the buffer is valid only between acquire
            // and release.
            data = new byte[bb.remaining()];
            bb.get(data);
            freData.release();

            freInitialVector.acquire();
            bb = freInitialVector.getBytes();
            iv = new byte[bb.remaining()];
            bb.get(iv);
            freInitialVector.release();

            freKey.acquire();
            bb = freKey.getBytes();
            keyBytes = new byte[bb.remaining()];
            bb.get(keyBytes);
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
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] result = cipher.doFinal(data);
            freResult.acquire();
            try {
                // put writes from the buffer's current position and throws if the plaintext does
                // not fit, which the generic catch turns into null. With a padded 16-byte block
                // cipher, 32 bytes of ciphertext can decrypt to 20 bytes, which leaves the last 12
                // bytes of a 32-byte result array unchanged.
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
