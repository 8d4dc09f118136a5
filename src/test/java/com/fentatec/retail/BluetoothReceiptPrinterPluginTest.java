package com.fentatec.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.getcapacitor.JSObject;
import com.syrovia.stubs.P2Job;
import com.syrovia.stubs.P2Printer;
import com.syrovia.stubs.ReceiptPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiptPrinterPluginTest {
    private static final String RP58 = "00:11:22:33:44:55";
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
    }

    private String print(String address, String text) throws Exception {
        JSObject options = new JSObject().put("address", address).put("text", text);
        return app.call("{\"pluginId\":\"BluetoothReceiptPrinter\",\"methodName\":\"printReceipt\",\"options\":"
                + options + "}");
    }

    @Test
    public void receiptReachesTheClassicPrinter() throws Exception {
        ReceiptPrinter printer = new ReceiptPrinter(RP58);
        app = new AppHarness();
        String text = "\u001B@\u001Ba\u0001FENTATEC\n\u001Ba\u0000Tea x2   ₹40.00\n\u001DV\u0001";
        String reply = print(RP58, text);
        assertTrue(reply, reply.contains("\"success\":true"));
        assertEquals(text.replace("₹", "Rs "), printer.received.toString("ISO-8859-1"));
        assertEquals(Arrays.asList("C:FENTATEC", "L:Tea x2   Rs 40.00"), printer.lines);
        assertEquals(1, printer.cuts);
        assertFalse("socket closed", printer.socket.isConnected());
    }

    @Test
    public void receiptForTheP2GoesToTheLabelPlugin() throws Exception {
        P2Printer p2 = P2Printer.install();
        app = new AppHarness();
        String reply = print(P2Printer.ADDRESS, "\u001Ba\u0001FENTATEC\nTea x2   ₹40.00\n\u001DV\u0001");
        assertTrue(reply, reply.contains("\"success\":true"));
        assertEquals(1, p2.job.pages.size());
        P2Job.Page page = p2.job.pages.get(0);
        assertEquals(384, page.width);
        assertEquals(0, page.gapType);      // continuous paper: a receipt, not a label
        assertEquals(2, page.speed);
    }

    @Test
    public void jobsThatCannotPrintAreRejected() throws Exception {
        ReceiptPrinter printer = new ReceiptPrinter(RP58);
        app = new AppHarness();
        assertTrue(print(null, "x").contains("address and receipt content are required"));
        assertTrue(print(RP58, "").contains("address and receipt content are required"));
        assertTrue(print("00:11:22:33:44:66", "x").contains("Unknown printer"));
        assertTrue(print(RP58, "\u001Bz").contains("stopped taking data"));    // the printer fails on ESC z
        printer.switchOff();
        assertTrue(print(RP58, "x").contains("Could not connect to the receipt printer"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(print(RP58, "x").contains("Turn on Bluetooth"));
    }
}
