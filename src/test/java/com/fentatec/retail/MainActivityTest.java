/*
 * Starts the activity and checks that both printer plugins are registered on the Capacitor bridge
 * and that the window resizes for the soft keyboard.
 */
package com.fentatec.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsAndResizesForTheKeyboard() {
        AppHarness app = new AppHarness();
        Bridge bridge = app.activity.getBridge();
        assertNotNull(bridge.getPlugin("BluetoothReceiptPrinter").getInstance());
        assertNotNull(bridge.getPlugin("HolyHahLabelPrinter").getInstance());
        // Masking with SOFT_INPUT_MASK_ADJUST isolates the adjust bits from the state bits stored
        // in the same field.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                app.activity.getWindow().getAttributes().softInputMode
                        & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        app.stop();
    }
}
