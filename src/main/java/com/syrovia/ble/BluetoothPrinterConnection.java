/*
 * Wraps a connected Bluetooth socket as a DataChannel. The constructor takes the socket's streams
 * and starts a SocketReader for incoming data, write pushes bytes out, optionally in 20-byte
 * chunks, and disconnect closes the socket and drops the stream and reader references. Connection
 * state is the socket field alone. The class also carries static helpers for Base32 decoding,
 * reading typed values from string resources, normalizing UUID strings and registering receivers
 * through reflection.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.syrovia.common.AppUtils;
import com.syrovia.common.BoolUtils;
import com.syrovia.common.NumberValue;
import com.syrovia.common.ReflectUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataReceiver;
import com.syrovia.io.InputReader;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.view.ResUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.UUID;

/**
 * 连接打印机的数据通道的基类
 */
public abstract class BluetoothPrinterConnection implements DataChannel {
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private InputReader reader;

    public BluetoothPrinterConnection(BluetoothSocket socket) {
        try {
            // Checked exceptions from the socket are rethrown unchanged through sneakyThrow, so
            // construction fails with the original exception rather than a wrapped one, and the
            // constructor declares none.
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            this.reader = new SocketReader(this, this.inputStream);
            this.socket = socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The only connection state is a non-null socket, and disconnect() clears it.
     */
    private boolean isConnected() {
        return this.socket != null;
    }

    @Override
    public final String getAddress() {
        if (socket == null)
            return null;
        return BluetoothUtils.getAddress(socket.getRemoteDevice());
    }

    @Override
    public final boolean hasAttributeFlag(IDzPrinter2.PrinterParam param) {
        // Only bit 0 of attributeFlags is tested; the other bits play no part here.
        return (param.attributeFlags & 1) != 0;
    }

    private static final String BREAK_BLE_MTU = "20230704";    // 固件版本阈值
    @Override
    public final boolean isLegacyVersion(IDzPrinter2.PrinterParam param) {
        // A firmware version that StringUtils.compareVersion orders before BREAK_BLE_MTU counts as
        // legacy; equal or later versions do not.
        return StringUtils.compareVersion(param.softwareVersion, BREAK_BLE_MTU) < 0;
    }

    @Override
    public final void setDataListener(DataReceiver.Listener listener) {
        this.reader.setListener(listener);
    }

    @Override
    public final boolean write(byte[] bytes, int offset, int length, boolean useChunks) {
        // Rejects a null array, a zero or negative length, and a length larger than the whole
        // array.
        if (bytes == null || length <= 0) {
            return false;
        }

        if (length > bytes.length) {
            return false;
        }

        boolean result = false;
        int chunkSize;

        if (isConnected()) {
            try {
                if (useChunks) {
                    // Chunked mode writes full 20-byte pieces, flushing and pausing 5 ms after
                    // each, and then writes the remainder. For example, 45 bytes go out as 20, 20
                    // and 5, with three pauses.
                    chunkSize = 20;
                    while (length >= chunkSize) {
                        this.outputStream.write(bytes, offset, chunkSize);
                        this.outputStream.flush();
                        AppUtils.sleep(5L);
                        length -= chunkSize;
                        offset += chunkSize;
                    }

                    if (length > 0) {
                        this.outputStream.write(bytes, offset, length);
                        this.outputStream.flush();
                        AppUtils.sleep(5L);
                    }
                } else {
                    this.outputStream.write(bytes, offset, length);
                    this.outputStream.flush();
                }

                result = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public final void disconnect() {
        // Repeated calls do nothing. After disconnect, write returns false and getAddress returns null.
        if (isConnected()) {
            BluetoothUtils.close(this.socket);
            this.socket = null;
            this.inputStream = null;
            this.outputStream = null;
            this.reader = null;
        }
    }

    /**
     * Reads up to 6 characters as base-32 digits, most significant first. Letters A-Z or a-z give
     * 0-25 regardless of case, and digits 2-7 give 26-31. Null or empty input gives 0, while more
     * than 6 characters or any other character gives -1. For example, "B2" gives 1, then 1 << 5
     * plus 26, which is 58. Six digits use at most 30 bits, so a valid result is never negative.
     */
    public static int decodeBase32(String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                return 0;
            }

            if (id.length() > 6) {
                return -1;
            }

            int result = 0;

            for (int idx = 0; idx < id.length(); idx++) {
                result <<= 5;
                char idChar = id.charAt(idx);

                if (idChar >= 'A' && idChar <= 'Z') {
                    result += idChar - 'A';
                } else if (idChar >= 'a' && idChar <= 'z') {
                    result += idChar - 'a';
                } else {
                    if (idChar < '2' || idChar > '7') {
                        throw new InvalidParameterException();
                    }
                    result += idChar - '2' + 26;
                }
            }

            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean getBoolean(int resId, boolean defValue) {
        return BoolUtils.toBoolean(ResUtils.getString(resId), defValue);
    }

    public static String getStringOrDefault(int resId, String defValue) {
        String result = ResUtils.getString(resId);
        return result == null ? defValue : result;
    }

    public static int getIntOrDefault(int resId, int defValue) {
        String result = ResUtils.getString(resId);
        if (TextUtils.isEmpty(result)) {
            return defValue;
        } else {
            NumberValue number = NumberValue.parse(result);
            return number == null ? defValue : number.intValue;
        }
    }

    /**
     * Only 32 or 36 characters are accepted. A 32-character string gets hyphens in the 8-4-4-4-12
     * layout, so 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
     * UUID.fromString then validates the string, and the result is upper-cased. Any other length
     * or a parse failure returns null.
     */
    public static String normalizeUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        switch (uuid.length()) {
            case 32:
                uuid = uuid.substring(0, 8) + '-' + uuid.substring(8, 12)
                        + '-' + uuid.substring(12, 16)
                        + '-' + uuid.substring(16, 20)
                        + '-' + uuid.substring(20, 32);
                break;
            default:
                return null;
            case 36:
                break;
        }

        try {
            UUID.fromString(uuid);
            return StringUtils.toUpperCase(uuid);
        } catch (Throwable ignored) {
        }

        return null;
    }

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context != null && receiver != null) {
            // 通过反射调用 registerReceiver
            Method method = ReflectUtils.getMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
            if (method == null) {
                return null;
            }

            Object result = ReflectUtils.invoke(method, context, receiver, filter);
            return result instanceof Intent ? (Intent) result : null;
        } else {
            return null;
        }
    }

    public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            Method method = ReflectUtils.getMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class);
            if (method != null) {
                ReflectUtils.invoke(method, context, receiver);
            }
        }
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at run time and the original throwable
        // propagates. The RuntimeException return type lets callers write throw sneakyThrow(t), so
        // the compiler sees that path end.
        throw (T) thrown;
    }
}
