package com.fentatec.retail;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@CapacitorPlugin(
    name = "HolyHahLabelPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        }),
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        })
    }
)
public class HolyHahLabelPrinterPlugin extends Plugin {
    private static final String TAG = "FentatecP2";
    private static final long DISCOVERY_WINDOW_MS = 5000L;
    private static final long CONNECT_TIMEOUT_MS = 20000L;

    private static HolyHahLabelPrinterPlugin activeInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IDzPrinter.PrinterAddress> printers = new LinkedHashMap<>();

    private LPAPI api;
    private PluginCall discoveryCall;
    private PluginCall printCall;
    private String requestedAddress;
    private String requestedJobKind;
    private Bitmap pendingReceiptBitmap;
    private Bitmap pendingLabelLogoBitmap;
    private Runnable discoveryTimeout;
    private Runnable connectTimeout;

    private final LPAPI.Callback callback = new LPAPI.Callback() {
        @Override
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            Log.i(TAG, "printer state=" + state + " address=" + (address == null ? "unknown" : address.macAddress));
            if (state == IDzPrinter.PrinterState.Connected || state == IDzPrinter.PrinterState.Connected2) {
                handler.post(() -> onConnected(address));
            } else if (state == IDzPrinter.PrinterState.Disconnected) {
                handler.post(() -> rejectPendingPrint("Label printer disconnected or could not connect"));
            }
        }

        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo progress, Object data) {
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object extra) {
            if (address == null || TextUtils.isEmpty(address.macAddress)) return;
            printers.put(address.macAddress, address);
            Log.i(TAG, "discovered " + address.shownName + " " + address.macAddress);
            if (printCall != null && address.macAddress.equalsIgnoreCase(requestedAddress)) {
                handler.post(() -> openPrinter(address));
            }
        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData printData,
                                    IDzPrinter.PrintProgress progress, Object data) {
            Log.i(TAG, "print progress=" + progress);
            if (progress == IDzPrinter.PrintProgress.Success) {
                handler.post(() -> printSucceeded());
            } else if (progress == IDzPrinter.PrintProgress.Failed) {
                handler.post(() -> rejectPendingPrint("The P2 could not print this label"));
            }
        }
    };

    @Override
    public void load() {
        super.load();
        activeInstance = this;
        api = LPAPI.Factory.createInstance(callback);
    }

    @Override
    protected void handleOnDestroy() {
        clearDiscoveryTimeout();
        clearConnectTimeout();
        if (api != null) api.quit();
        if (activeInstance == this) activeInstance = null;
        super.handleOnDestroy();
    }

    public static boolean tryPrintLegacyContinuousReceipt(PluginCall call, String address, String text) {
        HolyHahLabelPrinterPlugin plugin = activeInstance;
        if (plugin == null || plugin.api == null) return false;
        plugin.handler.post(() -> plugin.startContinuousReceipt(call, address, text));
        return true;
    }

    private boolean bluetoothReady(PluginCall call) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            call.reject("Bluetooth is not supported on this device");
            return false;
        }
        if (!adapter.isEnabled()) {
            call.reject("Turn on Bluetooth, then try again");
            return false;
        }
        return true;
    }

    private JSObject printerRow(IDzPrinter.PrinterAddress address) {
        JSObject row = new JSObject();
        row.put("name", address.shownName);
        row.put("address", address.macAddress);
        return row;
    }

    private JSArray printerRows() {
        JSArray rows = new JSArray();
        for (IDzPrinter.PrinterAddress address : printers.values()) rows.put(printerRow(address));
        return rows;
    }

    @PluginMethod
    public void requestPrinterPermissions(PluginCall call) {
        boolean needsBluetooth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED;
        boolean needsLocation = getPermissionState("location") != PermissionState.GRANTED;
        if (needsBluetooth || needsLocation) {
            requestAllPermissions(call, "printerPermissionCallback");
        } else {
            call.resolve();
        }
    }

    @PermissionCallback
    private void printerPermissionCallback(PluginCall call) {
        boolean bluetoothGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || getPermissionState("bluetooth") == PermissionState.GRANTED;
        boolean locationGranted = getPermissionState("location") == PermissionState.GRANTED;
        if (bluetoothGranted && locationGranted) {
            call.resolve();
        } else {
            call.reject("Allow Nearby devices and Location permission to discover the HolyHah P2");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            JSObject data = new JSObject();
            data.put("supported", adapter != null);
            data.put("enabled", adapter != null && adapter.isEnabled());
            data.put("connected", api != null && api.getPrinterState() != null && api.getPrinterState().group() == 2);
            data.put("printerName", api == null ? null : api.getPrinterName());
            call.resolve(data);
        } catch (SecurityException e) {
            call.reject("Allow Bluetooth permission to view printer status");
        }
    }

    @PluginMethod
    public void discoverPrinters(PluginCall call) {
        try {
            if (!bluetoothReady(call)) return;
            if (api == null) {
                call.reject("HolyHah label printer service is unavailable");
                return;
            }
            if (discoveryCall != null) {
                call.reject("A label-printer scan is already running");
                return;
            }

            printers.clear();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Iterator<BluetoothDevice> paired = adapter.getBondedDevices().iterator();
            while (paired.hasNext()) {
                BluetoothDevice device = paired.next();
                String name = device.getName();
                if (name != null && (name.toLowerCase().contains("p2")
                        || name.toLowerCase().contains("holy")
                        || name.toLowerCase().contains("label"))) {
                    IDzPrinter.PrinterAddress address = new IDzPrinter.PrinterAddress(
                            device.getAddress(), name, IDzPrinter.AddressType.BLE
                    );
                    printers.put(address.macAddress, address);
                    Log.i(TAG, "paired P2 candidate " + name + " " + address.macAddress);
                }
            }

            discoveryCall = call;
            boolean started = api.discovery();
            Log.i(TAG, "LPAPI scan started=" + started + " paired candidates=" + printers.size());
            discoveryTimeout = () -> finishDiscovery();
            handler.postDelayed(discoveryTimeout, started ? DISCOVERY_WINDOW_MS : 250L);
        } catch (SecurityException e) {
            if (discoveryCall == call) discoveryCall = null;
            call.reject("Allow Bluetooth permission before discovering label printers");
        }
    }

    private void finishDiscovery() {
        clearDiscoveryTimeout();
        if (api != null) api.stopDiscovery();
        if (discoveryCall != null) {
            JSObject result = new JSObject();
            result.put("printers", printerRows());
            discoveryCall.resolve(result);
            discoveryCall = null;
        }
    }

    private void clearDiscoveryTimeout() {
        if (discoveryTimeout != null) handler.removeCallbacks(discoveryTimeout);
        discoveryTimeout = null;
    }

    @PluginMethod
    public void printProductLabel(PluginCall call) {
        try {
            if (!bluetoothReady(call)) return;
            if (api == null) {
                call.reject("HolyHah label printer service is unavailable");
                return;
            }
            if (printCall != null) {
                call.reject("A label is already being printed");
                return;
            }

            String address = call.getString("address");
            String name = call.getString("name");
            String barcode = call.getString("barcode");
            String logoDataUrl = call.getString("logoDataUrl");
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)
                    || TextUtils.isEmpty(barcode) || TextUtils.isEmpty(logoDataUrl)) {
                call.reject("Printer, shop logo, product name, and barcode or SKU are required");
                return;
            }

            printCall = call;
            requestedAddress = address;
            requestedJobKind = "label";
            IDzPrinter.PrinterAddress dzAddress = printers.get(address);
            if (dzAddress == null) {
                dzAddress = new IDzPrinter.PrinterAddress(
                        address,
                        TextUtils.isEmpty(call.getString("printerName")) ? "HolyHah P2" : call.getString("printerName"),
                        IDzPrinter.AddressType.BLE
                );
            }
            openPrinter(dzAddress);
        } catch (SecurityException e) {
            if (printCall == call) printCall = null;
            call.reject("Allow Bluetooth permission before printing a label");
        }
    }

    @PluginMethod
    public void printContinuousReceipt(PluginCall call) {
        try {
            if (!bluetoothReady(call)) return;
            if (api == null) {
                call.reject("HolyHah label printer service is unavailable");
                return;
            }
            if (printCall != null) {
                call.reject("The P2 is already processing another print job");
                return;
            }

            String address = call.getString("address");
            String source = call.getString("text");
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(source)) {
                call.reject("Printer address and receipt content are required");
                return;
            }
            startContinuousReceipt(call, address, source);
        } catch (SecurityException e) {
            if (printCall == call) printCall = null;
            call.reject("Allow Bluetooth permission before printing a receipt");
        }
    }

    private void startContinuousReceipt(PluginCall call, String address, String source) {
        if (printCall != null) {
            call.reject("The P2 is already processing another print job");
            return;
        }
        printCall = call;
        requestedAddress = address;
        requestedJobKind = "receipt";

        String text = source
                .replaceAll("\\u001B\\u0061[\\u0000\\u0001\\u0002]", "")
                .replaceAll("\\u001D\\u0056[\\u0000-\\u0002]", "")
                .replace("₹", "Rs ")
                .replaceAll("[\\u0000-\\u0009\\u000B-\\u001F\\u007F]", "");
        call.getData().put("text", text);

        IDzPrinter.PrinterAddress dzAddress = printers.get(address);
        if (dzAddress == null) {
            dzAddress = new IDzPrinter.PrinterAddress(
                    address, "HolyHah P2", IDzPrinter.AddressType.BLE
            );
        }
        openPrinter(dzAddress);
    }

    private void openPrinter(IDzPrinter.PrinterAddress address) {
        if (printCall == null) return;
        clearConnectTimeout();
        api.stopDiscovery();
        IDzPrinter.PrinterState state = api.getPrinterState();
        if (state == IDzPrinter.PrinterState.Connected || state == IDzPrinter.PrinterState.Connected2) {
            Log.i(TAG, "P2 already connected; sending label without reconnecting");
            onConnected(address);
            return;
        }
        if (!api.openPrinterByAddress(address)) {
            rejectPendingPrint("Could not start a connection to the selected P2 printer");
            return;
        }
        connectTimeout = () -> rejectPendingPrint("Timed out while connecting to the P2 printer");
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private void onConnected(IDzPrinter.PrinterAddress address) {
        if (printCall == null) return;
        if (address != null && !TextUtils.isEmpty(address.macAddress)
                && !address.macAddress.equalsIgnoreCase(requestedAddress)) {
            return;
        }
        clearConnectTimeout();
        if ("receipt".equals(requestedJobKind)) {
            drawContinuousReceipt();
        } else {
            drawProductLabel();
        }
    }

    private void drawProductLabel() {
        String name = printCall.getString("name", "Product");
        String barcode = printCall.getString("barcode", "");
        String sku = printCall.getString("displayCode", barcode);
        String price = printCall.getString("price", "").replace("₹", "Rs ").replaceAll("\\.00$", "");
        int copies = Math.max(1, Math.min(100, printCall.getInt("copies", 1)));
        int widthMm = Math.max(20, Math.min(50, printCall.getInt("widthMm", 50)));
        int heightMm = Math.max(20, Math.min(100, printCall.getInt("heightMm", 30)));
        Log.i(TAG, "drawing label " + widthMm + "x" + heightMm + "mm copies=" + copies + " code=" + barcode);

        pendingLabelLogoBitmap = decodeDataUrl(printCall.getString("logoDataUrl", ""));
        if (pendingLabelLogoBitmap == null) {
            rejectPendingPrint("The saved shop logo is not a valid image");
            return;
        }

        api.setPrintPageGapType(2);
        if (!api.startJob(widthMm, heightMm, 0)) {
            rejectPendingPrint("The P2 could not start the product label job");
            return;
        }

        double logoMaxWidth = 22;
        double logoMaxHeight = 5.3;
        double logoAspect = (double) pendingLabelLogoBitmap.getWidth() / Math.max(1, pendingLabelLogoBitmap.getHeight());
        double logoWidth = Math.min(logoMaxWidth, logoMaxHeight * logoAspect);
        double logoHeight = Math.min(logoMaxHeight, logoMaxWidth / Math.max(0.01, logoAspect));
        double logoX = (widthMm - logoWidth) / 2;
        api.drawBitmap(pendingLabelLogoBitmap, logoX, 0.7, logoWidth, logoHeight);
        api.drawTextRegular(name, 2.2, 7.5, 30.5, 5.5, 3.6, 0);
        api.drawTextRegular(price, 2.5, 14.2, 29.5, 4.8, 3.4, 0);
        api.draw2DQRCode(barcode, 35, 8.3, 12.7);
        api.drawTextRegular(sku, 2, 22.7, widthMm - 4, 4.5, 3.1, 1);

        Bundle extra = new Bundle();
        extra.putInt("GAP_TYPE", 2);
        extra.putInt("PRINT_DENSITY", 10);
        if (copies > 1) extra.putInt("PRINT_COPIES", copies);
        if (!api.commitJobWithParam(extra)) {
            rejectPendingPrint("The P2 rejected this label job");
        }
    }

    private void drawContinuousReceipt() {
        String text = printCall.getString("text", "").replaceAll("[\\r\\n]+$", "");
        pendingReceiptBitmap = createReceiptBitmap(text);
        double receiptWidthMm = 48;
        double receiptHeightMm = Math.max(10,
                Math.min(300, pendingReceiptBitmap.getHeight() / 8.0));
        Log.i(TAG, "drawing full-width continuous receipt 384x"
                + pendingReceiptBitmap.getHeight()
                + "px (48x" + receiptHeightMm + "mm)");

        api.setPrintPageGapType(0);
        if (!api.startJob(receiptWidthMm, receiptHeightMm, 0)) {
            rejectPendingPrint("The P2 could not start the continuous receipt job");
            return;
        }
        if (!api.drawBitmap(pendingReceiptBitmap, 0, 0, receiptWidthMm, receiptHeightMm)) {
            rejectPendingPrint("The P2 could not render the continuous receipt");
            return;
        }

        Bundle extra = new Bundle();
        extra.putInt("GAP_TYPE", 0);
        extra.putInt("PRINT_DENSITY", 10);
        extra.putInt("PRINT_SPEED", 2);
        extra.putInt("IMAGE_THRESHOLD", 128);
        if (!api.commitJobWithParam(extra)) {
            rejectPendingPrint("The P2 rejected this continuous receipt job");
        }
    }

    private Bitmap createReceiptBitmap(String text) {
        String[] lines = text.split("\\n", -1);
        Paint normal = new Paint(Paint.ANTI_ALIAS_FLAG);
        normal.setColor(Color.BLACK);
        normal.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
        bold.setColor(Color.BLACK);
        bold.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        float textSize = 24f;
        normal.setTextSize(textSize);
        bold.setTextSize(textSize);
        float maxWidth = 1f;
        for (String line : lines) maxWidth = Math.max(maxWidth, bold.measureText(line));

        // Shrink long lines to fit the 384px printer line, leaving a 5px margin on each side.
        float targetWidth = 384f - 10f;
        if (maxWidth > targetWidth) textSize *= targetWidth / maxWidth;
        textSize = Math.max(18f, Math.min(25f, textSize));
        normal.setTextSize(textSize);
        bold.setTextSize(textSize);

        Paint.FontMetrics metrics = normal.getFontMetrics();
        int lineHeight = Math.max(24, (int) Math.ceil(metrics.descent - metrics.ascent + 3));
        int height = Math.max(40, lines.length * lineHeight + 10);
        Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        float y = 5 - metrics.ascent;
        for (int i = 0; i < lines.length; i++) {
            boolean emphasized = i < 3 || lines[i].startsWith("TOTAL") || lines[i].startsWith("KOT");
            canvas.drawText(lines[i], 5, y + i * lineHeight, emphasized ? bold : normal);
        }
        return bitmap;
    }

    private void printSucceeded() {
        if (printCall == null) return;
        clearConnectTimeout();
        printCall.resolve();
        printCall = null;
        requestedAddress = null;
        requestedJobKind = null;
        recyclePendingReceiptBitmap();
        recyclePendingLabelLogoBitmap();
    }

    private void rejectPendingPrint(String message) {
        clearConnectTimeout();
        if (api != null) api.stopDiscovery();
        if (printCall != null) {
            printCall.reject(message);
            printCall = null;
        }
        requestedAddress = null;
        requestedJobKind = null;
        recyclePendingReceiptBitmap();
        recyclePendingLabelLogoBitmap();
        if (api != null) {
            api.cancel();
            api.closePrinter();
        }
    }

    private void clearConnectTimeout() {
        if (connectTimeout != null) handler.removeCallbacks(connectTimeout);
        connectTimeout = null;
    }

    private void recyclePendingReceiptBitmap() {
        if (pendingReceiptBitmap != null && !pendingReceiptBitmap.isRecycled()) {
            pendingReceiptBitmap.recycle();
        }
        pendingReceiptBitmap = null;
    }

    private Bitmap decodeDataUrl(String source) {
        try {
            int comma = source.indexOf(',');
            String encoded = comma >= 0 ? source.substring(comma + 1) : source;
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (original == null) return null;
            Bitmap prepared = prepareLogoForThermalPrint(original);
            if (prepared != original && !original.isRecycled()) original.recycle();
            return prepared;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not decode shop logo", e);
            return null;
        }
    }

    private Bitmap prepareLogoForThermalPrint(Bitmap original) {
        // Scale to fit within 160x46 px, then threshold to pure black and white.
        double scale = Math.min(160.0 / Math.max(1, original.getWidth()),
                46.0 / Math.max(1, original.getHeight()));
        int width = Math.max(1, (int) Math.round(original.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(original.getHeight() * scale));

        Bitmap prepared = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(prepared);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(original, null, new Rect(0, 0, width, height), paint);

        int[] pixels = new int[width * height];
        prepared.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int alpha = Color.alpha(color);
            int luminance = (Color.red(color) * 299
                    + Color.green(color) * 587
                    + Color.blue(color) * 114) / 1000;
            pixels[i] = alpha >= 32 && luminance < 190 ? Color.BLACK : Color.WHITE;
        }
        prepared.setPixels(pixels, 0, width, 0, 0, width, height);
        return prepared;
    }

    private void recyclePendingLabelLogoBitmap() {
        if (pendingLabelLogoBitmap != null && !pendingLabelLogoBitmap.isRecycled()) {
            pendingLabelLogoBitmap.recycle();
        }
        pendingLabelLogoBitmap = null;
    }
}
