/*
 * Drives a label printer end to end: a BLE scan reports named devices, openPrinterByAddress hands
 * a device to LabelChannel, and LabelChannel's hooks come back through the package-private on...
 * methods into the single Callback. A job is startJob, which allocates a white page at 8 dots per
 * mm, then any number of draw calls onto that page, then commitJobWithParam, which packs the page,
 * writes it and clears it. The fields page and printing are the shared state that gates every
 * step: drawing without startJob fails, and only one job's answer is awaited at a time.
 */
package com.syrovia.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovia.barcode.writer.BarcodeWriter;
import com.syrovia.barcode.writer.EncodeResult;
import com.syrovia.barcode.writer.QrCodeWriter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.text.MultiLineText;

/**
 * Label printer API: BLE discovery, the connection through LabelChannel, and print jobs.
 * A job is one write: 'P', '2', page width and height in dots (2 bytes each, big-endian), then one
 * byte each of GAP_TYPE, PRINT_DENSITY, PRINT_SPEED, PRINT_COPIES, then one row after another of
 * (width + 7) / 8 bytes, most significant bit the leftmost dot, 1 = black (luminance below
 * IMAGE_THRESHOLD). The printer answers each job with one status byte: 0 = printed.
 */
public final class LPAPI {
    private static final int DOTS_PER_MM = 8;

    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onProgressInfo(IDzPrinter.ProgressInfo progress, Object data);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object extra);

        void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData printData,
                             IDzPrinter.PrintProgress progress, Object data);
    }

    public static final class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private final Callback callback;
    private final LabelChannel channel;
    /**
     * Last address passed to openPrinterByAddress; every state and print callback reports it, and
     * it stays null until the first open.
     */
    private IDzPrinter.PrinterAddress address;
    private IDzPrinter.PrinterState state = IDzPrinter.PrinterState.Disconnected;
    private ScanCallback scanCallback;
    /**
     * GAP_TYPE byte used when the commit Bundle has no GAP_TYPE key.
     */
    private int gapType = 2;
    /**
     * The page being drawn; it is null outside a job, so draw calls and commits then return false.
     */
    private Bitmap page;
    /**
     * True from a commit's write until the first answer, a cancel or a refused write; onJobAnswer
     * ignores answers outside that window.
     */
    private boolean printing;

    private LPAPI(Callback callback) {
        this.callback = callback;
        this.channel = new LabelChannel(this);
    }

    public void quit() {
        stopDiscovery();
        closePrinter();
    }

    public IDzPrinter.PrinterState getPrinterState() {
        return state;
    }

    public String getPrinterName() {
        return channel.getDeviceName();
    }

    public boolean discovery() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) return false;
        // A repeated call replaces the running scan, so two scan callbacks are never active at
        // once.
        stopDiscovery();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The advertised name is tried first, then BluetoothUtils; unnamed devices are
                // never reported, and nothing here filters repeats of the same address.
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                if (TextUtils.isEmpty(name)) name = BluetoothUtils.getName(result.getDevice());
                if (!TextUtils.isEmpty(name)) {
                    callback.onPrinterDiscovery(new IDzPrinter.PrinterAddress(result.getDevice().getAddress(),
                            name, IDzPrinter.AddressType.BLE), result);
                }
            }
        };
        scanner.startScan(scanCallback);
        return true;
    }

    public void stopDiscovery() {
        BluetoothLeScanner scanner = scanner();
        // scanCallback is cleared even when the adapter is gone, so a later discovery starts
        // clean.
        if (scanCallback != null && scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address == null || adapter == null || !BluetoothAdapter.checkBluetoothAddress(address.macAddress)) {
            return false;
        }
        this.address = address;
        // The connection is made later on the main thread, so true only means the attempt was
        // queued; the outcome arrives as state callbacks.
        channel.open(adapter.getRemoteDevice(address.macAddress));
        return true;
    }

    public void setPrintPageGapType(int gapType) {
        this.gapType = gapType;
    }

    public boolean startJob(double widthMm, double heightMm, int orientation) {
        // Sizes round to whole dots, e.g. 40 mm by 30 mm gives a 320 by 240 page; a size under
        // 1/16 mm rounds to 0 and fails.
        int width = dots(widthMm);
        int height = dots(heightMm);
        if (width <= 0 || height <= 0) return false;
        // A new job replaces any page that was never committed.
        page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        return true;
    }

    /** Scales the bitmap into the rectangle (mm) by nearest neighbour; pixels under half alpha leave the page as it is. */
    public boolean drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
        if (page == null || bitmap == null || bitmap.isRecycled()) return false;
        int left = dots(x), top = dots(y), w = dots(width), h = dots(height);
        int sw = bitmap.getWidth(), sh = bitmap.getHeight(), pw = page.getWidth(), ph = page.getHeight();
        // Both pixel arrays are copied out and the whole page is written back, so each call costs
        // page-sized memory.
        int[] source = new int[sw * sh];
        int[] pixels = new int[pw * ph];
        bitmap.getPixels(source, 0, sw, 0, 0, sw, sh);
        page.getPixels(pixels, 0, pw, 0, 0, pw, ph);
        // The loops clip the target rectangle to the page; a width or height of zero dots gives an
        // empty range, so the divisions below never see zero.
        for (int py = Math.max(0, top); py < Math.min(ph, top + h); py++) {
            for (int px = Math.max(0, left); px < Math.min(pw, left + w); px++) {
                // Nearest-neighbour lookup: a 25-pixel-wide bitmap drawn 10 mm wide spans 80 dots,
                // so dot 40 of the rectangle takes source column 40 * 25 / 80 = 12.
                int color = source[(py - top) * sh / h * sw + (px - left) * sw / w];
                // Colours are copied as they are; commitJobWithParam later turns them into black
                // or white.
                if (Color.alpha(color) >= 128) pixels[py * pw + px] = color;
            }
        }
        page.setPixels(pixels, 0, pw, 0, 0, pw, ph);
        return true;
    }

    public boolean drawTextRegular(String text, double x, double y, double width, double height,
                                   double fontHeight, int align) {
        if (page == null) return false;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // fontHeight is in mm, so 3 mm text is drawn at a 24-pixel size.
        paint.setTextSize((float) (fontHeight * DOTS_PER_MM));
        new MultiLineText(paint, text, dots(width), 0, 0, false, align, 1, dots(width), dots(height))
                .draw(new Canvas(page), paint, dots(x), dots(y));
        return true;
    }

    public boolean draw2DQRCode(String text, double x, double y, double size) {
        if (page == null) return false;
        EncodeResult result = new QrCodeWriter().encode(text, 0, 0);
        // A failed encode yields no matrix and returns false; the code is drawn square, size by
        // size mm, stretched to whole dots.
        return result.matrix != null && drawBitmap(BarcodeWriter.toBitmap(result.matrix), x, y, size, size);
    }

    public boolean commitJobWithParam(Bundle param) {
        if (page == null) return false;
        Bundle extra = param == null ? Bundle.EMPTY : param;
        // stride is whole bytes per row: a 50-dot row needs (50 + 7) / 8 = 7 bytes, with its last
        // 6 bits left at 0.
        int width = page.getWidth(), height = page.getHeight(), stride = (width + 7) / 8;
        int threshold = extra.getInt("IMAGE_THRESHOLD", 128);
        byte[] job = new byte[10 + height * stride];
        job[0] = 'P';
        job[1] = '2';
        // Each dimension is sent as 16 bits, so sizes above 65535 dots lose their high bits; 384
        // dots is written as 0x01 0x80.
        job[2] = (byte) (width >> 8);
        job[3] = (byte) width;
        job[4] = (byte) (height >> 8);
        job[5] = (byte) height;
        // Bundle keys override the defaults, and each value is cut to its low byte.
        job[6] = (byte) extra.getInt("GAP_TYPE", gapType);
        job[7] = (byte) extra.getInt("PRINT_DENSITY", 8);
        job[8] = (byte) extra.getInt("PRINT_SPEED", 3);
        job[9] = (byte) extra.getInt("PRINT_COPIES", 1);
        int[] pixels = new int[width * height];
        page.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer luminance whose weights sum to 1000: grey 100,100,100 scores 100, below the
            // default 128, so it prints black; pixels under half alpha stay white.
            if (Color.alpha(c) >= 128 && (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < threshold) {
                // Pixel i sits at row i / width and column i % width; with width 384, i = 389 is
                // row 1, column 5, so byte 10 + 48 + 0 gets the mask 0x80 >> 5 = 0x04.
                job[10 + i / width * stride + i % width / 8] |= (byte) (0x80 >> i % width % 8);
            }
        }
        // The page is consumed before the write, so a retry needs a new startJob.
        page = null;
        printing = true;
        // When the channel refuses the job, printing is cleared again and no print callback is
        // made; the false return is the only signal.
        if (!channel.write(job, 0, job.length, false)) {
            printing = false;
            return false;
        }
        return true;
    }

    public void cancel() {
        // Clears only local state: bytes already written are not recalled, but their answer will
        // be ignored.
        page = null;
        printing = false;
    }

    public void closePrinter() {
        cancel();
        channel.disconnect();
    }

    private static int dots(double mm) {
        return (int) Math.round(mm * DOTS_PER_MM);
    }

    // Connected2 (services found, not yet writable) is not reported: the plugin starts its job on a connected state.
    void onPrinterState(IDzPrinter.PrinterState newState) {
        // Repeats of the current state are swallowed, so callers see each change once.
        if (newState == IDzPrinter.PrinterState.Connected2 || newState == state) return;
        state = newState;
        callback.onStateChange(address, newState);
    }

    void onConnectFailed() {
        // Reported even when the state is already Disconnected, unlike onPrinterState, so a failed
        // open is always signalled.
        state = IDzPrinter.PrinterState.Disconnected;
        callback.onStateChange(address, state);
    }

    void onRssi(int rssi) {
        callback.onProgressInfo(IDzPrinter.ProgressInfo.DeviceRssi, rssi);
    }

    void onJobAnswer(boolean printed) {
        // The first answer wins: a failed write followed by a status byte for the same job yields
        // a single callback, with null print data and extra.
        if (!printing) return;
        printing = false;
        callback.onPrintProgress(address, null,
                printed ? IDzPrinter.PrintProgress.Success : IDzPrinter.PrintProgress.Failed, null);
    }
}
