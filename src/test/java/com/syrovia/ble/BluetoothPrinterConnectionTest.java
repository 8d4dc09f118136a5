/*
 * Tests BluetoothPrinterConnection over a connected ReceiptPrinter socket, along with its static
 * helpers for base32, UUIDs, resources and receivers. Writes are split into chunks of at most 20
 * bytes, and bytes the printer sends back reach the data listener. Once disconnected, writes fail,
 * the address becomes null and nothing more reaches the socket.
 */
package com.syrovia.ble;

import static com.syrovia.ble.BluetoothPrinterConnection.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrovia.stubs.ReceiptPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterConnectionTest {
    @Test
    public void writesTwentyByteChunksUntilDisconnected() throws Exception {
        ReceiptPrinter printer = new ReceiptPrinter("00:11:22:33:44:55");
        printer.socket.connect();
        // getDeviceName is overridden to return null, so the connection needs no device-name
        // lookup.
        BluetoothPrinterConnection connection = new BluetoothPrinterConnection(printer.socket) {
            @Override
            public String getDeviceName() {
                return null;
            }
        };
        BlockingQueue<Byte> heard = new LinkedBlockingQueue<>();
        connection.setDataListener(heard::add);
        byte[] data = new byte[45];
        Arrays.fill(data, (byte) 'x');
        assertTrue(connection.write(data, 0, 45, true));
        assertTrue(connection.write(new byte[] {0x10, 0x04, 1}, 0, 3, false));   // DLE EOT 1: status
        // 45 bytes go out as 20, 20 and 5, and the three-byte status request goes out as one
        // write.
        assertEquals(Arrays.asList(20, 20, 5, 3), printer.writes);
        // The printer answers the status request with 0x12, which the listener receives from
        // another thread, hence the polling with a timeout.
        assertEquals(Byte.valueOf((byte) 0x12), heard.poll(5, TimeUnit.SECONDS));
        // An offset and length reaching past the end of the array are refused: 46 is more than the
        // 45 bytes available.
        assertFalse(connection.write(data, 0, 46, true));
        assertEquals("00:11:22:33:44:55", connection.getAddress());

        connection.disconnect();
        // A second disconnect is allowed and does nothing.
        connection.disconnect();
        assertFalse(printer.socket.isConnected());
        assertFalse(connection.write(data, 0, 45, true));
        assertNull(connection.getAddress());
        // Still 4 writes: the refused write never reached the socket.
        assertEquals(4, printer.writes.size());
    }

    @Test
    public void helpersKeepTheirDocumentedRules() {
        assertEquals(0, decodeBase32(""));
        // Letters are case-insensitive: "b" is 1 and "A" is 0, so the result is 1 * 32 + 0 = 32.
        assertEquals(32, decodeBase32("bA"));
        assertEquals(0x3FFFFFFF, decodeBase32("777777"));
        // "1" is not in the alphabet, and seven characters exceed the six allowed (30 bits), so
        // both calls return -1.
        assertEquals(-1, decodeBase32("A1"));
        assertEquals(-1, decodeBase32("AAAAAAA"));

        String spp = "00001101-0000-1000-8000-00805F9B34FB";
        // Thirty-two hex digits gain their dashes and become upper case; 31 digits or a non-hex
        // character give null.
        assertEquals(spp, normalizeUuid("0000110100001000800000805f9b34fb"));
        assertEquals(spp, normalizeUuid(spp.toLowerCase()));
        assertNull(normalizeUuid("0000110100001000800000805f9b34f"));
        assertNull(normalizeUuid("0000110100001000800000805f9b34fz"));

        int empty = android.R.string.config_defaultBrowser;
        // An empty string resource is returned as it is, and resource id 0 falls back to the
        // default.
        assertEquals("", getStringOrDefault(empty, "d"));
        assertEquals("d", getStringOrDefault(0, "d"));
        assertEquals(7, getIntOrDefault(empty, 7));
        // A string resource has no integer value, so the default 7 is returned.
        assertEquals(7, getIntOrDefault(android.R.string.ok, 7));
        assertTrue(getBoolean(android.R.string.ok, true));

        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
            }
        };
        IntentFilter filter = new IntentFilter("com.fentatec.retail.TEST");
        assertNull(registerReceiverCompat(null, receiver, filter));
        assertNull(registerReceiverCompat(context, null, filter));
        context.sendStickyBroadcast(new Intent("com.fentatec.retail.TEST"));
        // With a sticky broadcast present, registering returns its intent.
        assertEquals("com.fentatec.retail.TEST", registerReceiverCompat(context, receiver, filter).getAction());
        unregisterReceiverCompat(context, receiver);
        // Unregistering a receiver that is already unregistered, or passing a null context, does
        // not throw.
        unregisterReceiverCompat(context, receiver);
        unregisterReceiverCompat(null, receiver);
    }
}
