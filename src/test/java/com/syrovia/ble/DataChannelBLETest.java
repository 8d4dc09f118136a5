/*
 * Drives DataChannelBLE through LPAPI against the P2Printer stub. The stub answers every GATT call
 * later on Robolectric's main looper, so nothing arrives until run() advances that looper's clock.
 * setUp builds a fresh printer and LPAPI for each test and reads LPAPI's private channel by
 * reflection. The tests then read the channel's negotiated MTU, packet size and interval, and
 * drive its write queue, notifications, RSSI polling and reconnects. They check what the printer
 * decoded and what LPAPI's callback heard. The StateMachine test uses the same looper for its
 * timers and posted tasks.
 */
package com.syrovia.ble;

import static com.syrovia.data.DataChannel.Writer.WriteState.BUSY;
import static com.syrovia.data.DataChannel.Writer.WriteState.FULL;
import static com.syrovia.data.DataChannel.Writer.WriteState.IDLE;
import static com.syrovia.printer.IDzPrinter.PrinterState.Connected;
import static com.syrovia.printer.IDzPrinter.PrinterState.Connecting;
import static com.syrovia.printer.IDzPrinter.PrinterState.Disconnected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;

import com.syrovia.common.StateMachine;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.stubs.P2Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataChannelBLETest {
    private final List<Object> heard = new ArrayList<>();   // LPAPI's callback: states, RSSI, print results
    /**
     * Bytes the channel's data listener gets, one entry per byte, so notifications of three bytes
     * and one byte give four entries.
     */
    private final List<Byte> received = new ArrayList<>();
    private P2Printer p2;
    private LPAPI api;
    private DataChannelBLE channel;

    @Before
    public void setUp() {
        // A new stub for each test, so its job decoder, packet log and settings start empty.
        p2 = P2Printer.install();
        // Each callback worth checking appends to heard in arrival order, so tests compare whole
        // sequences; discovery is ignored.
        api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                heard.add(state);
            }

            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
                heard.add(data);
            }

            public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object extra) {
            }

            public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData data,
                                        IDzPrinter.PrintProgress progress, Object extra) {
                heard.add(progress);
            }
        });
        // Read once here and then used across reconnects, so the tests rely on LPAPI keeping this
        // one channel object.
        channel = ReflectionHelpers.getField(api, "channel");
    }

    private void connect() {
        // Cleared first so each connection's sequence starts at index 0; closing a previous link
        // still lands here as Disconnected.
        heard.clear();
        api.openPrinterByAddress(new IDzPrinter.PrinterAddress(P2Printer.ADDRESS, P2Printer.NAME, IDzPrinter.AddressType.BLE));
        // 100 ms of looper time lets the stub's posted answers finish the connection.
        run(100);
    }

    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A P2 job of 384 x rows dots. */
    private static byte[] job(int rows) {
        // Bytes 2 and 3 give a width of 1 * 256 + 128 = 384 dots, and byte 5 alone gives the
        // height, so rows must stay under 256. Byte 9 is one copy, which the stub's decoder
        // requires. Each row is 384 / 8 = 48 bytes, so job(1) is 58 bytes, job(3) is 154 and
        // job(10) is 490.
        byte[] job = new byte[10 + rows * 48];
        job[0] = 'P';
        job[1] = '2';
        job[2] = 1;
        job[3] = (byte) 128;
        job[5] = (byte) rows;
        job[9] = 1;
        return job;
    }

    private String packetSizes() {
        List<Integer> sizes = new ArrayList<>();
        // Lengths of the FFE1 writes since the last call; clearing the log makes the next call see
        // only newer packets.
        p2.packets.forEach(packet -> sizes.add(packet.length));
        p2.packets.clear();
        return sizes.toString();
    }

    @Test
    public void connectsAndNegotiatesFromDeviceInformation() {
        connect();
        assertEquals(Arrays.asList(Connecting, Connected), heard);
        assertEquals(P2Printer.NAME, channel.getDeviceName());
        // 2A28 asks for 180-byte payloads 2 ms apart.
        assertEquals(183, channel.mtuSize);
        assertEquals(180, channel.writeChunkSize);
        // chunkSize holds the interval between packets, here 2 from writeInterval, not a size.
        assertEquals(2, channel.chunkSize);

        // A printer without that information next: it gets its model's interval, not the last one's.
        api.closePrinter();
        // Only 2A28 changes; 2A24 still reads P2, whose model entry gives 15.
        p2.info = "not JSON";
        connect();
        assertEquals(15, channel.chunkSize);
    }

    @Test
    public void writesInPacketsOneInFlightOneQueued() {
        // Refused while no connection exists.
        assertFalse(channel.write(job(1), 0, 58, false));
        connect();
        channel.setDataListener(received::add);
        byte[] first = job(10);
        byte[] second = job(3);
        // Accepted and started; one write in flight makes the state BUSY.
        assertTrue(channel.write(first, 0, first.length, false));
        assertEquals(BUSY, channel.getWriteState());
        // A second write is queued behind it (FULL), and a third is refused until the queue
        // drains.
        assertTrue(channel.write(second, 0, second.length, false));
        assertEquals(FULL, channel.getWriteState());
        assertFalse(channel.write(first, 0, first.length, false));
        run(100);
        assertEquals(IDLE, channel.getWriteState());
        // Each write is cut on its own: the 490-byte job goes as 180 + 180 + 130, and the queued
        // 154-byte job goes as one packet, not merged with the tail of the first.
        assertEquals("[180, 180, 130, 154]", packetSizes());
        assertEquals(2, p2.job.pages.size());
        // For each whole job it decodes, the stub answers with a one-byte 0 notification, which
        // reaches the listener.
        assertEquals(Arrays.asList((byte) 0, (byte) 0), received);   // the P2 printed both

        // Writes that want a response go 20 bytes at a time.
        assertTrue(channel.write(second, 0, 50, true));
        run(100);
        // 50 bytes at 20 per packet gives 20 + 20 + 10.
        assertEquals("[20, 20, 10]", packetSizes());
        // From an offset: the bytes from there, and no further than the buffer holds.
        assertFalse(channel.write(second, 10, second.length, true));
        assertTrue(channel.write(second, 10, 20, true));
        run(100);
        // packetSizes cleared the log and the refused write sent nothing, so index 0 is this
        // write's single 20-byte packet.
        assertArrayEquals(Arrays.copyOfRange(second, 10, 30), p2.packets.get(0));

        // A packet the gatt refuses fails the write, and LPAPI hears it.
        shadowOf(channel.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // A 48 mm x 1 mm job through LPAPI itself; the commit still returns true, and the failure
        // arrives later as Failed.
        api.startJob(48, 1, 0);
        assertTrue(api.commitJobWithParam(new Bundle()));
        run(100);
        assertEquals(Arrays.asList(Connecting, Connected, IDzPrinter.PrintProgress.Failed), heard);
        // The failed write leaves the queue empty.
        assertEquals(IDLE, channel.getWriteState());
    }

    @Test
    public void receivesNotificationsInOrder() {
        connect();
        channel.setDataListener(received::add);
        // Each notification is posted on the looper, so run(10) delivers both, and the listener
        // gets their bytes one at a time in order.
        p2.notifyValue(new byte[] {1, 2, 3});
        p2.notifyValue(new byte[] {4});
        run(10);
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3, (byte) 4), received);
    }

    @Test
    public void monitorsRssiUntilTurnedOff() {
        // Refused while there is no gatt to read from.
        assertFalse(channel.setRssiMonitoring(true));
        connect();
        assertTrue(channel.setRssiMonitoring(true));
        run(700);   // reads at 10, 310 and 610 ms
        // The readings arrive as onProgressInfo data; -58 is the stub's fixed RSSI.
        assertEquals(Arrays.asList(Connecting, Connected, -58, -58, -58), heard);
        assertTrue(channel.setRssiMonitoring(false));
        run(1000);
        // Two states plus three readings; nothing more is read once monitoring is off.
        assertEquals(5, heard.size());
    }

    @Test
    public void disconnectsAndConnectsAgain() {
        connect();
        BluetoothGatt first = channel.gatt;
        api.closePrinter();
        // closePrinter closes the gatt at once, before any looper time passes.
        assertTrue(shadowOf(first).isClosed());
        assertFalse(channel.write(job(1), 0, 58, false));
        assertEquals(Arrays.asList(Connecting, Connected, Disconnected), heard);
        // Set with no link; the last assertion shows the next connection keeps it.
        channel.setDataListener(received::add);   // while not connected

        connect();
        connect();  // a connection open: it closes, and the new one is not undone
        // Each open builds a new gatt.
        assertNotSame(first, channel.gatt);
        // heard was cleared before the second open, so Disconnected is the first link closing, and
        // no late Disconnected from that link follows the new Connected.
        assertEquals(Arrays.asList(Disconnected, Connecting, Connected), heard);
        assertTrue(channel.write(job(1), 0, 58, false));
        run(100);
        // One 58-byte job decodes to one page.
        assertEquals(1, p2.job.pages.size());
        assertEquals(Arrays.asList((byte) 0), received);   // the listener set before the connection hears the P2
    }

    @Test
    public void stateMachineNestsStatesAndRunsTimers() throws InterruptedException {
        List<String> log = new ArrayList<>();
        // Logs each call as state:low byte of what. Only 0x20100000 claims a message, by returning
        // 1.
        StateMachine machine = new StateMachine("test") {
            @Override
            public int onMessage(int state, int what, int arg1, Object obj) {
                log.add(Integer.toHexString(state) + ":" + Integer.toHexString(what & 0xFF));
                if (what == 8) {
                    startTimer(100);
                    startSecondTimer(100);
                    startTimeout(100);
                } else if (what == 9) {
                    stopSecondTimer();
                } else if (what == 10) {
                    cancelAll();
                }
                return state == 0x20100000 ? 1 : 0;
            }
        };
        // From the start, the log shows f1 reaching 0x20000000, 0x20100000 and 0x20100100,
        // outermost first.
        machine.changeState(0x20100100);
        // Message 7 goes innermost first and stops at 0x20100000, which returns 1; that return
        // becomes sendMessage's result.
        assertEquals(1, machine.sendMessage(7, 0, null));
        // Leaving logs f2 at 0x20100100 and then 0x20100000, innermost first, and stops short of
        // the shared 0x20000000. Entering then logs f1 at 0x20200000 and 0x20200200.
        machine.changeState(0x20200200);
        // No state here returns non-zero, so 7 climbs all the way to 0x20000000 and sendMessage
        // gives 0.
        assertEquals(0, machine.sendMessage(7, 0, null));
        assertEquals("[20000000:f1, 20100000:f1, 20100100:f1, 20100100:7, 20100000:7, 20100100:f2, 20100000:f2, "
                + "20200000:f1, 20200200:f1, 20200200:7, 20200000:7, 20000000:7]", log.toString());

        machine.changeState(0x20100100);
        machine.sendMessage(8, 0, null);
        run(50);
        // The second 8 at 50 ms restarts all three timers, so they come due at 150 ms, not 100.
        machine.sendMessage(8, 0, null);   // restarts the timers
        // Message 9 stops the second timer, leaving two to fire.
        machine.sendMessage(9, 0, null);
        log.clear();
        // At 149 ms nothing is due yet.
        run(99);
        assertTrue(log.isEmpty());
        run(1);
        // The two remaining timers fire as f3 and f6; each is handled by 0x20100100 and then
        // claimed by 0x20100000.
        assertEquals("[20100100:f3, 20100000:f3, 20100100:f6, 20100000:f6]", log.toString());

        log.clear();
        // A post from the looper's own thread runs at once, ahead of the message that follows.
        machine.post(() -> log.add("at once"));
        machine.sendMessage(8, 0, null);
        // A post from another thread is queued on the looper instead.
        Thread thread = new Thread(() -> machine.post(() -> log.add("queued")));
        thread.start();
        thread.join();
        machine.sendMessage(10, 0, null);   // cancels the timers and the queued task
        run(200);
        // Nothing follows a: neither the timers started by 8 nor the queued task ran in 200 ms.
        assertEquals("[at once, 20100100:8, 20100000:8, 20100100:a, 20100000:a]", log.toString());
    }

    @Test
    public void choosesMtuCandidatesFromModel() {
        // 2A28 cannot be parsed, so only the model decides.
        p2.info = "not JSON";
        Object[][] cases = {   // model, whether the P2 takes an MTU exchange -> requested MTU, packet size, interval
                {"P2", true, 183, 180, 15},
                {"ABC-DF5", true, 503, 244, 0},
                {"DF4", true, 243, 240, 1},
                {"DF3", true, 123, 120, 6},
                {"MT_DF1", true, 123, 120, 10},
                {"P2", false, 23, 20, 5},   // every candidate refused: the default interval
        };
        for (Object[] c : cases) {
            p2.model = (String) c[0];
            p2.answersMtu = (Boolean) c[1];
            connect();
            // Comparing whole rows puts the model and the flag into any failure message.
            assertEquals(Arrays.asList(c), Arrays.asList(c[0], c[1], channel.mtuSize, channel.writeChunkSize, channel.chunkSize));
        }
        ShadowBuild.setManufacturer("LeMobile");   // starts at 63 whatever the model
        p2.model = "DF5";
        p2.answersMtu = true;
        connect();
        assertEquals(Arrays.asList(63, 60, 15), Arrays.asList(channel.mtuSize, channel.writeChunkSize, channel.chunkSize));
    }

    @Test
    public void choosesCharacteristicsOrFails() {
        // 2A28 names a vendor service: it is searched first, and a notifier that also indicates is passed over.
        BluetoothGattService vendor = new BluetoothGattService(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"), 0);
        vendor.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        BluetoothGattCharacteristic both = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        vendor.addCharacteristic(both);
        p2.services.add(vendor);
        p2.info = "{\"serviceUuid\":\"0000fff0\"}";
        connect();
        // The one characteristic with both write and notify serves both roles, so FFE0's separate
        // FFE1 and FFE2 are not chosen.
        assertEquals(Arrays.asList(both, both), Arrays.asList(ReflectionHelpers.getField(channel, "writeCharacteristic"),
                ReflectionHelpers.getField(channel, "notifyCharacteristic")));

        // Only 180A left: nothing to write to, so the connection ends.
        p2.services.subList(1, 3).clear();
        connect();
        // The old link's Disconnected, then Connecting with no Connected after it.
        assertEquals(Arrays.asList(Disconnected, Connecting), heard);
        // Refused because no connection came up.
        assertFalse(channel.setRssiMonitoring(true));
    }

    @Test
    public void checksFirmwareVersionAndAttributeFlag() {
        IDzPrinter2.PrinterParam param = new IDzPrinter2.PrinterParam();
        param.attributeFlags = 2;
        assertFalse(channel.hasAttributeFlag(param));
        param.attributeFlags = 3;
        // Flags 2 do not count; flags 3 do.
        assertTrue(channel.hasAttributeFlag(param));
        param.softwareVersion = "20230703";
        // 20230703 counts as legacy and 20230704 does not, so the boundary lies between them.
        assertTrue(channel.isLegacyVersion(param));
        param.softwareVersion = "20230704";
        assertFalse(channel.isLegacyVersion(param));
        param.softwareVersion = "3.1";   // plain string order
        // '3' sorts after '2', so 3.1 compares above 20230704 and is not legacy.
        assertFalse(channel.isLegacyVersion(param));
    }
}
