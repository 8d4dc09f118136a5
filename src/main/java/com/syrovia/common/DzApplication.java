package com.syrovia.common;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.syrovia.bitmatrix.ByteMatrix;

/**
 * The app's Application class (named in the manifest); it keeps the app context for the SDK.
 */
public class DzApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Saved log settings (Log.bin) come back after a restart.
        ByteMatrix.loadLog();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
