/*
 * Encrypts and decrypts one block with NativeCipher, passing the data, IV, key and a 16-byte
 * output buffer as hex and buf arguments, and shows that a wrong key gives null.
 */
package jp.syterex.ane.cipher;

import static org.junit.Assert.assertEquals;

import air.jp.boi.cryptract.AirHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCipherTest {

    private static final String IV = "\thex:000102030405060708090a0b0c0d0e0f";
    private static final String KEY = "\thex:2b7e151628aed2a6abf7158809cf4f3c";
    private static final String CIPHER_TEXT = "a10259a5c40ebb322684c0843c677ba6"; // "Hello", as openssl gives it

    @Test
    public void encryptsAndDecryptsBackWithTheSameKeyOnly() throws Exception {
        AirHost host = new AirHost().start(NativeCipher.class.getName());
        assertEquals(Arrays.asList("return\t" + CIPHER_TEXT),
                host.step("call\tEncryptASFunction\thex:48656c6c6f" + IV + KEY + "\tbuf:16"));
        // Decryption fills the first five bytes of the 16-byte buffer and leaves the other eleven
        // zero.
        assertEquals(Arrays.asList("return\t48656c6c6f0000000000000000000000"),
                host.step("call\tDecryptASFunction\thex:" + CIPHER_TEXT + IV + KEY + "\tbuf:16"));
        // Here the IV is passed a second time as the key.
        assertEquals(Arrays.asList("return\tnull"),
                host.step("call\tDecryptASFunction\thex:" + CIPHER_TEXT + IV + IV + "\tbuf:16"));
    }
}
