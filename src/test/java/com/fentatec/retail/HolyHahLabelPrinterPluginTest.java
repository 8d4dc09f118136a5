/*
 * Drives the label plugin through the bridge against an installed P2Printer and checks the
 * replies, the job pages and the printed pixels. The call helper wraps a method name and raw
 * options JSON into one bridge request. Tests that need two calls in flight at once use post and
 * reply, so the second call arrives while the first is still pending. A shadow of the LE scanner
 * makes starting or stopping a scan throw when BLUETOOTH_SCAN is not granted.
 */
package com.fentatec.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrovia.stubs.P2Job;
import com.syrovia.stubs.P2Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HolyHahLabelPrinterPluginTest {
    /**
     * A data URL that decodes to a valid image, used wherever a logo is needed for the print to
     * succeed.
     */
    private static final String LOGO = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    /**
     * The options text is inserted unquoted, so it must itself be a JSON object.
     */
    private static String call(AppHarness app, String method, String options) throws Exception {
        return app.call("{\"pluginId\":\"HolyHahLabelPrinter\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    @Test
    public void printsALabelAndAReceiptOnTheP2() throws Exception {
        P2Printer p2 = P2Printer.install();
        AppHarness app = new AppHarness();
        assertTrue(call(app, "requestPrinterPermissions", "{}").contains("\"success\":true"));
        String reply = call(app, "status", "{}");
        assertTrue(reply, reply.contains("\"supported\":true,\"enabled\":true,\"connected\":false"));
        reply = call(app, "discoverPrinters", "{}");
        // Discovery lists only the installed P2, with its name and address.
        assertTrue(reply, reply.contains("{\"printers\":[{\"name\":\"P2-1234\",\"address\":\"DC:0D:30:4A:12:34\"}]}"));

        reply = call(app, "printProductLabel", "{\"address\":\"" + P2Printer.ADDRESS + "\",\"name\":\"Masala Tea\","
                + "\"price\":\"₹40.00\",\"barcode\":\"8901234567890\",\"copies\":2,\"logoDataUrl\":\"" + LOGO + "\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        reply = call(app, "status", "{}");
        assertTrue(reply, reply.contains("\"connected\":true,\"printerName\":\"P2-1234\""));
        P2Job.Page label = p2.job.pages.get(0);
        assertEquals(400, label.width);     // 50 mm x 30 mm at 8 dots per mm
        assertEquals(240, label.height);
        assertEquals(2, label.gapType);
        assertEquals(10, label.density);
        assertEquals(2, label.copies);
        // The QR code drawn at (35 mm, 8.3 mm), 12.7 mm wide, reads back as the barcode.
        int[] pixels = new int[120 * 120];
        for (int i = 0; i < pixels.length; i++) {
            // Copies a 120 by 120 window in row-major order: i % 120 is the x offset and i / 120
            // the y offset. At 8 dots per mm, 35 mm is 280 dots and 8.3 mm is about 66, so the
            // window starts 10 dots left of and above the symbol. It covers the symbol's roughly
            // 102 dots plus a light margin on each side.
            pixels[i] = label.isBlack(270 + i % 120, 56 + i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        }
        assertTrue(label.isBlack(281, 67));     // the finder pattern's corner
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        // HybridBinarizer turns the black and white pixels into bits, so the decoded text proves
        // the printed QR code carries the barcode value.
        assertEquals("8901234567890", new QRCodeReader().decode(image).getText());

        // The receipt is printed on the same P2 after the label, so it is the job's second page;
        // continuous paper shows as gap type 0.
        reply = call(app, "printContinuousReceipt", "{\"address\":\"" + P2Printer.ADDRESS + "\",\"text\":\"TOTAL ₹40\\n\"}");
        assertTrue(reply, reply.contains("\"success\":true"));
        P2Job.Page receipt = p2.job.pages.get(1);
        assertEquals(384, receipt.width);
        assertEquals(0, receipt.gapType);
        assertEquals(2, p2.job.pages.size());
        app.stop();
    }

    @Test
    public void callsThatCannotPrintAreRejected() throws Exception {
        P2Printer p2 = P2Printer.install();
        AppHarness app = new AppHarness();
        ShadowBitmapFactory.setAllowInvalidImageData(false);    // as Android: bytes that are no image decode to null
        String label = "{\"address\":\"" + P2Printer.ADDRESS + "\",\"name\":\"Tea\",\"barcode\":\"1\",\"logoDataUrl\":";
        // An empty logoDataUrl counts as a missing field, not as a bad image.
        assertTrue(call(app, "printProductLabel", label + "\"\"}").contains("are required"));
        assertTrue(call(app, "printProductLabel", label + "\"data:image/png;base64,aGVsbG8=\"}").contains("not a valid image"));
        assertTrue(call(app, "printContinuousReceipt", "{\"text\":\"x\"}").contains("are required"));
        // None of the rejected calls may have put a page on the printer.
        assertEquals(0, p2.job.pages.size());

        // post returns without waiting, and reply later waits on the returned handle, so the next
        // call finds this print still running.
        String first = app.post("{\"pluginId\":\"HolyHahLabelPrinter\",\"methodName\":\"printProductLabel\",\"options\":"
                + "{\"address\":\"" + P2Printer.ADDRESS + "\",\"name\":\"Tea\",\"barcode\":\"1\",\"logoDataUrl\":\"" + LOGO + "\"}}");
        assertTrue(call(app, "printProductLabel", label + "\"" + LOGO + "\"}").contains("already being printed"));
        assertTrue(app.reply(first).contains("\"success\":true"));
        app.stop();
    }

    @Test
    public void scansAndPermissionsThatCannotGoAheadAreRejected() throws Exception {
        P2Printer.install();
        AppHarness app = new AppHarness();
        // Permission requests are answered with a refusal from here on.
        app.allowPermissions = false;
        assertTrue(call(app, "requestPrinterPermissions", "{}").contains("Allow Nearby devices and Location"));
        String first = app.post("{\"pluginId\":\"HolyHahLabelPrinter\",\"methodName\":\"discoverPrinters\",\"options\":{}}");
        assertTrue(call(app, "discoverPrinters", "{}").contains("already running"));
        // The scan that was already running still completes and finds the P2.
        assertTrue(app.reply(first).contains(P2Printer.NAME));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(call(app, "discoverPrinters", "{}").contains("Turn on Bluetooth"));
        app.stop();
    }

    // As on Android 12 and later: scanning, and stopping a scan, need BLUETOOTH_SCAN.
    @Implements(BluetoothLeScanner.class)
    public static class ScanNeedsPermission extends ShadowBluetoothLeScanner {
        /**
         * Reads the permission from the application at the moment of the call, so grants and
         * denials made during a test take effect immediately.
         */
        private static void check() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("BLUETOOTH_SCAN");
        }

        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            check();
            super.startScan(filters, settings, callback);
        }

        @Implementation
        protected void stopScan(ScanCallback callback) {
            check();
            super.stopScan(callback);
        }
    }

    @Test
    @Config(shadows = ScanNeedsPermission.class)
    public void aPrintRefusedForAPermissionLeavesNoJobBehind() throws Exception {
        P2Printer.install();
        AppHarness app = new AppHarness();
        // The scan starts with the permission granted, so the later print finds a scan to stop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.post("{\"pluginId\":\"HolyHahLabelPrinter\",\"methodName\":\"discoverPrinters\",\"options\":{}}");
        call(app, "status", "{}");  // the scan has started
        // With the permission now denied, stopping the running scan throws SecurityException, and
        // the print must be refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        String label = "{\"address\":\"" + P2Printer.ADDRESS + "\",\"name\":\"Tea\",\"barcode\":\"1\",\"logoDataUrl\":\"" + LOGO + "\"}";
        assertTrue(call(app, "printProductLabel", label).contains("Allow Bluetooth permission before printing a label"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Once the permission is granted again a print succeeds, which shows the refused print
        // left no job marked as running.
        assertTrue(call(app, "printProductLabel", label).contains("\"success\":true"));
        app.stop();
    }
}
