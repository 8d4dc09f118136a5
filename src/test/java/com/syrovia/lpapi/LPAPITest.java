/*
 * Exercises LPAPI end to end against the P2Printer stub. Setup opens the printer and runs five
 * seconds of main-looper time, so every test starts connected. print() commits a job and returns
 * the page the stub decoded from the bytes that reached FFE1, and heard collects connection states
 * and print progress in order. The tests cover page geometry at 8 dots per mm, header fields taken
 * from a Bundle or from defaults, progress decided by the printer's one-byte answer, and cancel
 * and close.
 */
package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.stubs.P2Job;
import com.syrovia.stubs.P2Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LPAPITest {
    /**
     * Connection states and print progress only; progress info is dropped.
     */
    private final List<Object> heard = new ArrayList<>();
    private P2Printer p2;
    private LPAPI api;

    @Before
    public void connect() {
        p2 = P2Printer.install();
        api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                heard.add(state);
            }

            public void onProgressInfo(IDzPrinter.ProgressInfo progress, Object data) {
            }

            public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object extra) {
            }

            public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData printData,
                                        IDzPrinter.PrintProgress progress, Object data) {
                heard.add(progress);
            }
        });
        // Opening returns true at once; Connected comes only after run().
        assertTrue(api.openPrinterByAddress(new IDzPrinter.PrinterAddress(P2Printer.ADDRESS, "P2", IDzPrinter.AddressType.BLE)));
        run();
    }

    private void run() {
        // Five seconds of looper time is enough for the stub's posted answers to finish a
        // connection or a job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private P2Job.Page print(Bundle param) {
        // Pages decoded before the commit, so exactly one new page is expected.
        int pages = p2.job.pages.size();
        assertTrue(api.commitJobWithParam(param));
        run();
        assertEquals(pages + 1, p2.job.pages.size());
        return p2.job.pages.get(pages);
    }

    private static Bitmap bitmap(int width, int... colors) {
        // Height is colors.length / width; colors fill rows left to right, top to bottom.
        Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, colors.length / width);
        return bitmap;
    }

    @Test
    public void reportsConnectingConnectedOnceAndDisconnected() {
        assertEquals(List.of(IDzPrinter.PrinterState.Connecting, IDzPrinter.PrinterState.Connected), heard);
        assertEquals(IDzPrinter.PrinterState.Connected, api.getPrinterState());
        assertEquals(P2Printer.NAME, api.getPrinterName());
        api.closePrinter();
        run();
        assertEquals(IDzPrinter.PrinterState.Disconnected, heard.get(2));
        assertEquals(3, heard.size());
        assertEquals(IDzPrinter.PrinterState.Disconnected, api.getPrinterState());
        assertFalse(api.openPrinterByAddress(new IDzPrinter.PrinterAddress("nowhere", "P2", IDzPrinter.AddressType.BLE)));
    }

    @Test
    public void pageIsEightDotsPerMmAndBitmapsScaleIntoTheirRectangle() {
        // Drawing needs a started job.
        assertFalse("no job yet", api.drawBitmap(bitmap(1, -1), 0, 0, 1, 1));
        // A zero-width page is refused.
        assertFalse(api.startJob(0, 5, 0));
        // 10 mm x 5 mm at 8 dots per mm gives the 80 x 40 page asserted below.
        assertTrue(api.startJob(10, 5, 0));
        // 2x2 checkerboard into 2 mm x 2 mm at (1 mm, 1 mm): each source pixel becomes 8x8 dots.
        assertTrue(api.drawBitmap(bitmap(2, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000), 1, 1, 2, 2));
        // Transparent pixels leave the page white; what falls off the page is dropped.
        assertTrue(api.drawBitmap(bitmap(1, 0x00000000), 4, 0, 2, 2));
        // 9 to 12 mm across and 4 to 7 mm down covers dots 72 to 95 x 32 to 55. Only 72 to 79 x 32
        // to 39 lies on the page, which is 64 dots.
        assertTrue(api.drawBitmap(bitmap(1, 0xFF000000), 9, 4, 3, 3));
        P2Job.Page page = print(null);
        assertEquals(80, page.width);
        assertEquals(40, page.height);
        int black = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 80; x++) {
                // Black where both coordinates fall in the same half of the 16 x 16 square, which
                // gives the top-left and bottom-right cells.
                boolean inSquare = x >= 8 && x < 24 && y >= 8 && y < 24 && (x < 16) == (y < 16);
                boolean inCorner = x >= 72 && y >= 32;
                assertEquals(x + "," + y, inSquare || inCorner, page.isBlack(x, y));
                if (page.isBlack(x, y)) black++;
            }
        }
        // Two 8 x 8 checkerboard cells make 128 dots, plus the clipped 8 x 8 corner.
        assertEquals(128 + 64, black);
    }

    @Test
    public void headerCarriesTheBundleOrDefaults() {
        api.setPrintPageGapType(0);
        api.startJob(1, 1, 0);
        api.drawBitmap(bitmap(1, 0xFF808080), 0, 0, 1, 1);
        P2Job.Page page = print(null);
        // Defaults with no Bundle: gap type 0 as set above, density 8, speed 3, one copy.
        assertEquals(List.of(0, 8, 3, 1), List.of(page.gapType, page.density, page.speed, page.copies));
        assertFalse("grey is above the default threshold", page.isBlack(0, 0));

        Bundle param = new Bundle();
        param.putInt("GAP_TYPE", 2);
        param.putInt("PRINT_DENSITY", 12);
        param.putInt("PRINT_SPEED", 4);
        param.putInt("PRINT_COPIES", 3);
        // A higher threshold turns the same grey black.
        param.putInt("IMAGE_THRESHOLD", 200);
        api.startJob(1, 1, 0);
        api.drawBitmap(bitmap(1, 0xFF808080), 0, 0, 1, 1);
        page = print(param);
        assertEquals(List.of(2, 12, 4, 3), List.of(page.gapType, page.density, page.speed, page.copies));
        // A 1 mm square is 8 x 8 dots, so (7, 7) is its last dot.
        assertTrue(page.isBlack(7, 7));
    }

    @Test
    public void printerAnswerDecidesProgress() {
        api.startJob(2, 2, 0);
        // The first job decodes, and the stub answers 0, which is reported as Success.
        print(null);
        Bundle noCopies = new Bundle();
        noCopies.putInt("PRINT_COPIES", 0);
        api.startJob(2, 2, 0);
        // The stub's decoder refuses a header with zero copies and answers 1, reported as Failed;
        // the commit itself is still accepted.
        assertTrue(api.commitJobWithParam(noCopies));
        run();
        // A status byte with no job waiting is not a job's answer.
        p2.notifyValue(new byte[] {0});
        run();
        // Starting at index 2 skips Connecting and Connected.
        assertEquals(List.of(IDzPrinter.PrintProgress.Success, IDzPrinter.PrintProgress.Failed), heard.subList(2, heard.size()));

        // The last gatt made for the device is the current link.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(P2Printer.ADDRESS)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        api.startJob(2, 2, 0);
        assertTrue(api.commitJobWithParam(null));
        run();
        assertEquals(IDzPrinter.PrintProgress.Failed, heard.get(heard.size() - 1));
        // The failed write adds one Failed, and the stray status byte added nothing.
        assertEquals(5, heard.size());
    }

    @Test
    public void cancelDropsTheJobAndItsAnswerAndCloseEndsTheLink() {
        api.startJob(2, 2, 0);
        // Cancelling before the commit drops the page.
        api.cancel();
        assertFalse("the page is gone", api.commitJobWithParam(null));
        api.startJob(2, 2, 0);
        assertTrue(api.commitJobWithParam(null));
        // Cancelling after the commit: the job still reaches the printer, but its answer is not
        // reported.
        api.cancel();
        run();
        assertEquals(1, p2.job.pages.size());
        // Only Connecting and Connected; the cancelled job reports no progress.
        assertEquals(2, heard.size());
        api.closePrinter();
        run();
        api.startJob(2, 2, 0);
        // After closePrinter a job can still be started but not committed.
        assertFalse("no link", api.commitJobWithParam(null));
    }
}
