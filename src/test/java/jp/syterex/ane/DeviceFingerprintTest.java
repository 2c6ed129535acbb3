/*
 * Checks that DeviceFingerprintFunction returns a 16-digit hex id directly, while
 * AdvertisingIdFunction returns null and sends a 36-character id as a "fromNative" event;
 * repeating either call gives the same lines.
 */
package jp.syterex.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.jp.boi.cryptract.AirHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintTest {

    @Test
    public void returnsTheAndroidIdAndSendsTheAdvertisingId() throws Exception {
        AirHost host = new AirHost().start(DeviceFingerprintExtension.class.getName());
        List<String> androidId = host.step("call\tDeviceFingerprintFunction");
        assertTrue(androidId.get(0).matches("return\t[0-9a-f]{16}"));
        assertEquals(androidId, host.step("call\tDeviceFingerprintFunction"));

        List<String> advertisingId = host.step("call\tAdvertisingIdFunction");
        assertEquals("return\tnull", advertisingId.get(0));
        // The advertising id is the event code and "fromNative" its level.
        assertTrue(advertisingId.get(1).matches("event\t[0-9a-f-]{36}\tfromNative"));
        assertEquals(advertisingId, host.step("call\tAdvertisingIdFunction"));
    }
}
