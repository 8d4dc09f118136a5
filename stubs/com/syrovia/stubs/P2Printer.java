// Stand-in for the P2 label printer's BLE side: a paired, advertising peripheral played through Robolectric's Bluetooth shadows.
package com.syrovia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * GATT: FFE0 {FFE1 write, FFE2 notify + 2902} and 180A {2A24 model, 2A28 device information}.
 * Robolectric's gatt shadow answers inside the call; the P2 answers later on the main looper, as
 * Android hands a binder callback on. Each write on FFE1 goes to {@link #job}; its answer, when
 * there is one, comes back as a one-byte notification on FFE2.
 */
public final class P2Printer {
    public static final String ADDRESS = "DC:0D:30:4A:12:34";
    public static final String NAME = "P2-1234";
    private static final int MAX_MTU = 247;
    private static final int RSSI = -58;

    public final P2Job job = new P2Job();
    /** Every packet written to FFE1, in order. */
    public final List<byte[]> packets = new ArrayList<>();
    /** 2A24 and 2A28 as the next connection reads them. */
    public String model = "P2";
    public String info = "{\"serviceUuid\":\"0000FFE0\",\"payloadSize\":180,\"writeInterval\":2}";
    /** False: it refuses every MTU exchange, as old firmware does. */
    public boolean answersMtu = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService ffe0 = new BluetoothGattService(uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService dis = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** Its GATT table as the next connection discovers it: 180A, FFE0. */
    public final List<BluetoothGattService> services = new ArrayList<>(Arrays.asList(dis, ffe0));
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(uuid("FFE2"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(uuid("2902"),
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt link;                 // the central connected now
    private BluetoothGattCallback app;          // its callback

    /** Bluetooth on, the P2 paired, advertising and in range. */
    public static P2Printer install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return new P2Printer(adapter);
    }

    private P2Printer(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        ffe0.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFE1"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifier.addDescriptor(clientConfig);
        ffe0.addCharacteristic(notifier);
        dis.addCharacteristic(new BluetoothGattCharacteristic(uuid("2A24"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        dis.addCharacteristic(new BluetoothGattCharacteristic(uuid("2A28"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));

        // Advertising data: flags, then the complete local name.
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advert = Arrays.copyOf(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 5 + name.length);
        System.arraycopy(name, 0, advert, 5, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advert), RSSI, SystemClock.elapsedRealtimeNanos()));
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }

    /** A central's connectGatt: the link comes up, and the shadow's answers go through the P2. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = gatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral());
        dis.getCharacteristic(uuid("2A24")).setValue(model);
        dis.getCharacteristic(uuid("2A28")).setValue(info);
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        services.forEach(shadow::addDiscoverableService);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setRssi(RSSI);
        shadow.notifyConnection(ADDRESS);
    }

    /** Notifies the value on FFE2, if the central connected now has notifications on. */
    public void notifyValue(byte[] value) {
        later(link, callback -> {
            if (Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifier.setValue(value);
                callback.onCharacteristicChanged(link, notifier, value);
            }
        });
    }

    private interface Delivery {
        void to(BluetoothGattCallback callback);
    }

    /** Delivers on the main looper, unless the central closed that gatt by then. */
    private void later(BluetoothGatt gatt, Delivery delivery) {
        BluetoothGattCallback callback = app;
        main.post(() -> {
            if (gatt == link && !shadowOf(gatt).isClosed()) {
                delivery.to(callback);
            }
        });
    }

    /** Takes the shadow's immediate answers and hands them on later, as the P2 answers them. */
    private final class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(gatt, callback -> callback.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(gatt, callback -> callback.onServicesDiscovered(gatt, status));
        }

        // The shadow calls both read callbacks; Android calls this one, which calls the older one.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(gatt, callback -> callback.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(gatt, callback -> callback.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            later(gatt, callback -> callback.onMtuChanged(gatt, answersMtu ? Math.min(mtu, MAX_MTU) : 23,
                    answersMtu ? status : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            later(gatt, callback -> callback.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int answer = -1;
            if (characteristic.getUuid().equals(uuid("FFE1"))) {
                byte[] value = characteristic.getValue().clone();
                packets.add(value);
                answer = job.feed(value);
            }
            later(gatt, callback -> callback.onCharacteristicWrite(gatt, characteristic, status));
            if (answer >= 0) {
                notifyValue(new byte[] {(byte) answer});
            }
        }
    }
}
