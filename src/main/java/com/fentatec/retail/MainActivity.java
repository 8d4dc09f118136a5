package com.fentatec.retail;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the Capacitor bridge
        // that loads them.
        registerPlugin(BluetoothReceiptPrinterPlugin.class);
        registerPlugin(HolyHahLabelPrinterPlugin.class);
        super.onCreate(savedInstanceState);
        // Resize the window when the soft keyboard opens instead of panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
