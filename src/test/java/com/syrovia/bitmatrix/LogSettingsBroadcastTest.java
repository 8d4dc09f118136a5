/*
 * Sends log-settings broadcasts to the application and checks the logger levels, the delayed save
 * to Log.bin and the reload on start. A type 91 payload sets the level and schedules one pending
 * save task, which later payloads reuse. A type 95 payload is answered only when its packageName
 * names this app. ByteMatrix.cachedLog and pendingTask are static, so every test resets them
 * afterwards.
 */
package com.syrovia.bitmatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.syrovia.common.AppUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.FileUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.Notifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogSettingsBroadcastTest {
    private final Logger logger = Logger.create("test");

    // What another app sends: only the action and the payload.
    private static void send(String json) {
        Intent intent = new Intent(Notifier.ACTION).putExtra(Notifier.EXTRA_NAME, new Notifier.Payload(json));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receiver before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String logBin() {
        return FileUtils.withSeparator(AppUtils.getDataDirectory(true)) + "Log.bin";
    }

    private static void runDelayedTasks() {
        // Running 100 ms of main-looper time lets the delayed save write Log.bin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void reset() {
        ByteMatrix.cachedLog = null;
        ByteMatrix.pendingTask = null;
    }

    @Test
    public void broadcastSetsLoggerLevelsAndStoresThemForTheNextStart() {
        assertFalse(logger.isDebugEnabled());
        // Log.VERBOSE is 2, which is why Log.bin is then expected to contain "level":2.
        send("{\"type\":91,\"level\":" + Log.VERBOSE + "}");
        assertTrue(logger.isVerboseEnabled());
        runDelayedTasks();
        assertTrue(FileUtils.readText(logBin()).contains("\"level\":2"));

        ByteMatrix.cachedLog = null; // the process ends
        ((DzApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(logger.isVerboseEnabled());
    }

    @Test
    public void otherPayloadsChangeNothing() {
        send("{\"type\":91,\"level\":" + Log.ERROR + "}");
        Runnable task = ByteMatrix.pendingTask;
        send("not json");
        send("{\"type\":91,\"level\":\"loud\"}");
        send("{\"type\":95}");
        send("{\"type\":7,\"level\":" + Log.VERBOSE + "}");
        // Only the first, valid payload took effect: bad JSON, a non-numeric level, a type 95
        // payload without a package, and an unknown type change nothing.
        assertEquals(Log.ERROR, ByteMatrix.cachedLog.level);
        assertFalse(logger.isInfoEnabled());
        // None of the ignored payloads scheduled a new save task.
        assertSame(task, ByteMatrix.pendingTask);
    }

    @Test
    public void debugRequestIsAnsweredOnlyForThisApp() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        send("{\"type\":95,\"packageName\":\"com.example.other\"}");
        send("{\"type\":95,\"packageName\":\"" + app + "\"}");
        // The answer is the one broadcast addressed to this app.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> app.equals(intent.getPackage())).count());
    }

    @Test
    public void onePendingTaskStoresTheLatestSettings() {
        send("{\"type\":91,\"level\":" + Log.ERROR + "}");
        Runnable task = ByteMatrix.pendingTask;
        send("{\"type\":91,\"level\":" + Log.DEBUG + "}");
        // A second change while a save is pending reuses the pending task instead of scheduling
        // another, and that task saves the latest level.
        assertSame(task, ByteMatrix.pendingTask);
        runDelayedTasks();
        assertNull(ByteMatrix.pendingTask);
        // loadLog reads the settings back from Log.bin, so the reloaded level proves DEBUG was the
        // level saved.
        ByteMatrix.loadLog();
        assertEquals(Log.DEBUG, ByteMatrix.cachedLog.level);
    }

    @Test
    public void missingOrBrokenLogBinLeavesNoSettings() {
        ByteMatrix.cachedLog = new Notifier.LogSettings();
        ByteMatrix.loadLog();
        // A missing Log.bin clears the cached settings instead of keeping the old ones.
        assertNull(ByteMatrix.cachedLog);
        FileUtils.writeText(logBin(), "{\"level\":");
        ByteMatrix.loadLog();
        assertNull(ByteMatrix.cachedLog);
        // Without stored settings the logger keeps its default level: info on, debug off.
        assertTrue(logger.isInfoEnabled() && !logger.isDebugEnabled());
    }
}
