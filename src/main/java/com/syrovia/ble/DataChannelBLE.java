/*
 * Drives a BLE printer link as a state machine. connect opens a GATT client, and GattCallback
 * turns each Android callback for the current GATT object into a posted event that onMessage
 * routes by state. The connection then discovers services, reads the 2A24 and 2A28
 * device-information characteristics, picks write and notify characteristics, enables their
 * descriptors and tries MTU candidates in turn. Each step has a timer that falls back to the
 * unconnected state. Once connected, write cuts the caller's buffer into packets sent one at a
 * time with a delay between them, holding at most one more buffer in reserve, while incoming
 * notifications feed a DataReceiver. gatt, device and dataReceiver are cleared or replaced under
 * the object lock.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.syrovia.ble.info.DeviceInfo;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Logger;
import com.syrovia.common.NumberUtils;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataReader;
import com.syrovia.data.DataReceiver;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE数据通道
 */
public abstract class DataChannelBLE extends StateMachine
        implements DataChannel, DataChannel.Writer, DataChannel.Options {

    /**
     * 日志输出接口
     */
    public static final Logger logger = Logger.create("Printer.DataChannelBLE");

    private Context context;                                            // 上下文对象，如果没有指定的话则为全局对象

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); handleServiceEvent queues
     * it ahead of the notify characteristic's other descriptors.
     */
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"); // 客户配置描述符UUID
    protected BluetoothGatt gatt;                                       // 当前的远程GATT对象
    protected BluetoothDevice device;                                   // 当前的远程蓝牙设备对象
    /**
     * Starts at 23, the BLE default ATT MTU. handleMtuEvent overwrites it with each candidate as
     * it is requested, so after a failed negotiation it holds the last value asked for.
     */
    protected int mtuSize = 23;                                         // 当前请求的MTU值
    private DeviceInfo deviceInfo;                                      // BLE设备的附加信息对象

    /**
     * Tried from stepIndex onward; the index advances on each failed change or timeout until one
     * request succeeds or the list runs out.
     */
    private static int[] defaultMtuCandidates = {183, 153, 123, 63, 23}; // MTU协商的默认候选值
    private int[] mtuCandidates;                                        // MTU协商的候选值
    /**
     * Indexes both mtuCandidates and chunkSizes. On leaving negotiation it selects chunkSize, and
     * an index past the end of chunkSizes gives the fallback 5.
     */
    private int stepIndex;                                              // 当前尝试的MTU候选值索引
    /**
     * Paired by index with defaultMtuCandidates: an accepted 183 gives a delay of 15 between
     * packets, and a fall back to 23 gives 5.
     */
    private static int[] defaultChunkSizes = {15, 15, 15, 15, 5};       // MTU协商的默认候选值对应的写入间隔
    private int[] chunkSizes;                                           // MTU协商的候选值对应的写入间隔

    /**
     * Delay passed to startTimer after each acknowledged packet before the next one is sent; set
     * from chunkSizes when MTU negotiation exits.
     */
    protected int chunkSize = 5;                                        // 当前的数据包写入间隔
    /**
     * Upper bound on bytes per characteristic write; writes with response are further capped at 20
     * bytes per packet.
     */
    protected int writeChunkSize = 20;                                  // 当前的写入数据拆包大小

    /**
     * Filled on entering the characteristic-selection state and consumed from the front, one
     * descriptor per completed or refused write.
     */
    private List<BluetoothGattDescriptor> pendingDescriptors;           // 准备设置的特征值的描述符
    private BluetoothGattCharacteristic writeCharacteristic;            // 用于写入数据的特征值对象
    private BluetoothGattCharacteristic notifyCharacteristic;           // 用于接收数据的特征值对象

    private boolean pendingFlag;                                        // 等待写入的数据的写入标志
    /**
     * Reserve slot for a buffer accepted while another one is being sent. Only one buffer can wait
     * here, and write refuses a further one until handleWriteEvent moves this one into
     * pendingData.
     */
    private byte[] pendingBuffer;                                       // 等待写入的数据
    private int pendingOffset;                                          // 等待写入的数据的偏移
    private int pendingLength;                                          // 等待写入的数据的长度
    /**
     * True selects WRITE_TYPE_DEFAULT (acknowledged) for every packet of the current buffer; false
     * selects WRITE_TYPE_NO_RESPONSE.
     */
    private boolean pendingWriteFlag;                                   // 当前正在写入的数据的写入标志

    /**
     * Created on entering the connected state and dropped on leaving it; write and
     * setRssiMonitoring check whether it exists to decide whether the link can be used.
     */
    private DataReader dataReceiver;                                    // BLE数据接收器对象
    /**
     * Kept separately so a listener set before connecting is attached to each new receiver.
     */
    private DataReader.Listener dataListener;                           // 数据接收器的监听者
    /**
     * Non-null for the whole time a buffer is being sent. getWriteState and write treat it as the
     * busy flag, and finishWrite clears it.
     */
    private byte[] pendingData;                                         // 当前正在写入的数据
    private int writeOffset;                                            // 当前正在写入的数据偏移
    /**
     * writeOffset grows and writeRemaining shrinks by each packet's size once writeCharacteristic
     * accepts the packet. The buffer is done when writeRemaining reaches zero.
     */
    private int writeRemaining;                                         // 当前正在写入的数据剩余长度

    /**
     * 构造函数
     *
     * @param context 指定的安卓上下文对象，如果没有指定的话则为全局对象
     */
    public DataChannelBLE(Context context) {
        super("DzPrinter.DataChannelBLE");
        // Falls back to the application context when none is given, then starts in the unconnected
        // state.
        this.context = context != null ? context : DzApplication.getContext();
        changeState(16777216);
    }

    /**
     * Called with Connecting, Connected2 and Connected as the link advances through its states.
     */
    protected abstract void setPrinterState(IDzPrinter.PrinterState state);

    /**
     * Receives RSSI readings while monitoring is on; handleRssiEvent passes only negative values.
     */
    protected abstract void onRssiChanged(int rssi);

    protected abstract void onWriteFinished(byte[] data, boolean success);

    @Override
    public final String getDeviceName() {
        // Locked because disconnect clears device under the same lock.
        synchronized (this) {
            return BluetoothUtils.getName(device);
        }
    }

    /**
     * 判断指定打印机参数的属性标志是否包含最低位
     */
    @Override
    public final boolean hasAttributeFlag(IDzPrinter2.PrinterParam params) {
        // For example, attributeFlags 3 gives true and 2 gives false.
        return (params.attributeFlags & 1) != 0;
    }

    /**
     * 判断指定打印机的软件版本是否早于20230704
     */
    @Override
    public final boolean isLegacyVersion(IDzPrinter2.PrinterParam params) {
        return StringUtils.compare(params.softwareVersion, "20230704") < 0;
    }

    @Override
    public final void setDataListener(DataReader.Listener receiver) {
        // The listener is kept and handed to each receiver that a connection makes.
        synchronized (this) {
            dataListener = receiver;
            // If a connection is already up, the live receiver gets the new listener at once.
            if (dataReceiver != null) {
                dataReceiver.setListener(receiver);
            }
        }
    }

    @Override
    public final int getWriteState() {
        // The result comes from the two buffer slots. No current buffer is IDLE, a current buffer
        // with the reserve slot free is BUSY, and both slots filled is FULL.
        if (pendingData == null) {
            return DataChannel.Writer.WriteState.IDLE;
        } else if (pendingBuffer == null) {
            return DataChannel.Writer.WriteState.BUSY;
        } else {
            return DataChannel.Writer.WriteState.FULL;
        }
    }

    @Override
    public final boolean write(byte[] data, int from, int length, boolean writeWithResp) {
        // Rejects null data, a non-positive length and ranges that run past the end of data.
        if (data == null || length <= 0) {
            return false;
        } else if (from + length > data.length) {
            return false;
        } else if (!hasReceiver()) {
            return false;
        } else if (pendingData != null) {
            if (pendingBuffer != null) {
                return false;
            }

            pendingBuffer = data;
            pendingOffset = from;
            pendingLength = length;
            pendingFlag = writeWithResp;

            if (logger.isInfoEnabled()) {
                logger.info("DataChannelBLE.write(" + length + ") is pending successfully");
            }

            return true;
        } else {
            // Fills the current slot and sends event 513, which the idle state answers by moving
            // to the packet-writing state.
            pendingData = data;
            writeOffset = from;
            writeRemaining = length;
            pendingWriteFlag = writeWithResp;

            // A zero result from sendMessage is taken as not handled, so the slot is emptied again
            // and the call fails.
            if (sendMessage(513, 0, null) == 0) {
                pendingData = null;
                return false;
            }

            if (logger.isInfoEnabled()) {
                logger.info("DataChannelBLE.write(" + length + ") is submitted successfully");
            }

            return true;
        }
    }

    @Override
    public final boolean setRssiMonitoring(boolean enable) {
        if (!hasReceiver()) {
            return false;
        }

        // Event 514 carries 1 to start polling and 0 to stop; only the idle and RSSI states act on
        // it.
        return sendMessage(514, enable ? 1 : 0, null) != 0;
    }

    public final boolean connect(BluetoothDevice device) {
        if (device == null) {
            return false;
        } else if (!DzApplication.isBluetoothEnabled()) {
            return false;
        } else {
            try {
                // Any earlier link and queued work are torn down first, so isCurrentGatt ignores
                // callbacks from the old GATT object.
                cancelAll();
                disconnect();

                // Enters the GATT-connect state before calling connectGatt, so that state's 10000
                // timer covers the wait for the connection callback.
                changeState(269484032);

                // Connect to GATT server.
                BluetoothGatt gatt;
                // autoConnect is false, so Android makes a direct connection attempt over LE
                // transport; from Android O the LE 1M PHY is requested as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
                } else {
                    gatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
                }
                if (gatt == null) {
                    changeState(16777216);
                    return false;
                }

                // The new device and GATT object are passed on through a posted
                // BluetoothConnectTask.
                post(new BluetoothConnectTask(this, device, gatt));
                return true;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public final void disconnect() {
        if (this.gatt != null) {
            // Close the connection for this GATT client.
            BluetoothGatt gatt = this.gatt;

            // Fields are cleared under the lock first, so isCurrentGatt rejects callbacks still
            // arriving for the closed object and getDeviceName sees null.
            synchronized (this) {
                this.device = null;
                this.gatt = null;

                writeCharacteristic = null;
                notifyCharacteristic = null;
                deviceInfo = null;
            }

            try {
                // close runs outside the lock; a throwable from it is only printed.
                gatt.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            post(new DisconnectTask(this));
        }
    }

    // 事件 ENTER: 进入状态；EXIT: 退出状态；TIMER: 定时器；SECOND_TIMER: 第二定时器；TIMEOUT: 超时
    @Override
    public final int onMessage(int state, int event, int eventArg, Object eventObject) {
        // Each case is one state. event is ENTER, EXIT, TIMER, SECOND_TIMER or TIMEOUT, a GATT
        // event code posted from GattCallback, or 513 or 514 from write and setRssiMonitoring.
        switch (state) {
            case 16777216: // 未连接
                return 0;
            case 268435456: // 连接过程
                switch (event) {
                    case ENTER:
                        setPrinterState(IDzPrinter.PrinterState.Connecting);
                        // startTimeout bounds this state by 10000; on TIMEOUT the machine drops
                        // back to unconnected.
                        startTimeout(10000L);
                        break;
                    case EXIT:
                        stopTimeout();
                        break;
                    case TIMEOUT:
                        changeState(16777216);
                        return 1;
                    default:
                        break;
                }
                break;
            case 269484032: // 连接GATT
                return handleConnectionEvent(event, eventArg);
            case 270532608: // 查找服务
                switch (event) {
                    case 2: // 服务查找完成
                        // Only GATT_SUCCESS goes on to reading device information; any other
                        // status, or the 10000 timer, gives up.
                        if (eventArg == BluetoothGatt.GATT_SUCCESS) {
                            changeState(270598144);
                        } else {
                            changeState(16777216);
                        }
                        return 1;
                    case ENTER:
                        setPrinterState(IDzPrinter.PrinterState.Connected2);
                        startTimer(10000L);
                        break;
                    case EXIT:
                        stopTimer();
                        break;
                    case TIMER:
                        changeState(16777216);
                        return 1;
                    default:
                        break;
                }
                break;
            case 270598144: // 读取设备信息 2A24
                switch (event) {
                    case 6: // 特征值读取完成
                    case TIMER:
                        changeState(270663680);
                        return 1;
                    case ENTER: {
                        // If service 180A or characteristic 2A24 is missing, this read is skipped
                        // straight to 2A28. Otherwise the read result (event 6) or a 1000 timer
                        // moves on, so a failed read never stalls the connection.
                        BluetoothGattService service = gatt.getService(UUID.fromString(expandUuid("180A")));
                        if (service == null) {
                            changeState(270663680);
                            return 1;
                        }

                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(expandUuid("2A24")));
                        if (characteristic == null) {
                            changeState(270663680);
                            return 1;
                        }

                        // The value read here is what readStringValue later returns for 2A24 when
                        // handleMtuEvent chooses MTU candidates.
                        gatt.readCharacteristic(characteristic);
                        startTimer(1000L);
                        break;
                    }
                    case EXIT:
                        stopTimer();
                        break;
                    default:
                        break;
                }
                break;
            case 270663680: // 读取设备信息 2A28
                switch (event) {
                    case 6: // 特征值读取完成
                    case TIMER:
                        changeState(271581184);
                        return 1;
                    case ENTER: {
                        // Same pattern for 2A28. Its value is parsed into deviceInfo when the
                        // characteristic-selection state is entered.
                        BluetoothGattService service = gatt.getService(UUID.fromString(expandUuid("180A")));
                        if (service == null) {
                            changeState(271581184);
                            return 1;
                        }

                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(expandUuid("2A28")));
                        if (characteristic == null) {
                            changeState(271581184);
                            return 1;
                        }

                        gatt.readCharacteristic(characteristic);
                        startTimer(1000L);
                        break;
                    }
                    case EXIT:
                        stopTimer();
                        break;
                    default:
                        break;
                }
                break;
            case 271581184: // 选择特征值并设置描述符
                return handleServiceEvent(event);
            case 272629760: // MTU协商
                return handleMtuEvent(event, eventArg);
            case 536870912: // 已连接
                return handleDataEvent(event, eventObject);
            case 537919488: // 已连接，空闲
                switch (event) {
                    // Event 513 from write starts sending. Event 514 with a nonzero argument
                    // starts RSSI polling, while 514 with zero is consumed without a change.
                    case 513: // 写入数据
                        changeState(538968320);
                        return 1;
                    case 514: // 开关RSSI监测
                        if (eventArg != 0) {
                            changeState(537920512);
                        }
                        return 1;
                    default:
                        return 0;
                }
            case 537920512: // RSSI监测
                return handleRssiEvent(event, eventArg, eventObject);
            case 538968064: // 数据写入过程
                switch (event) {
                    case 257: // 特征值写入完成
                        // A nonzero status on a packet write fails the whole buffer.
                        if (pendingData != null && eventArg != 0) {
                            finishWrite(false);
                        }
                        return 1;

                    case ENTER:
                        if (logger.isDebugEnabled()) {
                            // Logs the byte after the first as the command code when at least two
                            // bytes remain.
                            logger.debug("mBluetoothGatt.writeCharacteristic() start " + writeRemaining + (writeRemaining >= 2 ? ", command " + NumberUtils.toHexString(pendingData[writeOffset + 1]) : ""));
                        }

                        // The timeout scales with the buffer size: a 1000-byte buffer gets 3000 +
                        // 1000 * 3 = 6000.
                        startTimeout(3000 + writeRemaining * 3);
                        break;
                    case EXIT:
                        if (logger.isDebugEnabled()) {
                            logger.debug("mBluetoothGatt.writeCharacteristic() finished.");
                        }

                        // Both slots are cleared here, including a reserve buffer that had not
                        // started.
                        pendingBuffer = null;
                        pendingData = null;
                        stopTimeout();
                        break;
                    case TIMEOUT:
                        // A buffer that is not finished within its timeout is reported as failed.
                        finishWrite(false);
                        return 1;
                    default:
                        break;
                }
                break;
            case 538968320: // 写入一个数据包
                return handleWriteEvent(event);
            case 538968576: // 等待数据包写入完成
                switch (event) {
                    case 257: // 特征值写入完成
                        // After a successful packet, the next one waits chunkSize, or at least 5
                        // when writes need a response. With chunkSize 0 and no response the delay
                        // is 0.
                        if (pendingData != null && eventArg == 0) {
                            if (pendingWriteFlag) {
                                startTimer(Math.max(5, chunkSize));
                            } else {
                                startTimer(chunkSize);
                            }
                        }
                        return 0;
                    case ENTER:
                        // Fallback if no write callback arrives: with writeChunkSize 20 the wait
                        // is 20 * 3 + 2000 = 2060, after which the next packet is sent anyway.
                        startTimer(writeChunkSize * 3 + 2000);
                        break;
                    case EXIT:
                        stopTimer();
                        break;
                    case TIMER:
                        changeState(538968320);
                        return 1;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Handles the GATT-connect state. A STATE_CONNECTED report raises connection priority and
     * starts service discovery. Other reported states are consumed without a change, and the 10000
     * timer gives up.
     */
    private int handleConnectionEvent(int event, int eventArg) {
        switch (event) {
            case 1: { // 连接状态变化
                switch (eventArg) {
                    case BluetoothProfile.STATE_CONNECTED:
                        try {
                            // A failed priority request is only printed and does not stop
                            // discovery.
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            // If discoverServices returns false or throws, the attempt ends in the
                            // unconnected state.
                            if (gatt.discoverServices()) {
                                changeState(270532608);
                                return 1;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        changeState(16777216);
                        break;
                    default:
                        break;
                }
                return 1;
            }
            case ENTER:
                startTimer(10000L);
                break;
            case EXIT:
                stopTimer();
                break;
            case TIMER:
                changeState(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Handles the characteristic-selection state. ENTER picks the write and notify characteristics
     * and queues the notify characteristic's descriptors. Each descriptor-write completion (event
     * 3), or SECOND_TIMER, writes the next descriptor, and an empty queue moves on to MTU
     * negotiation. A TIMER of 3000 without progress drops the connection.
     */
    private int handleServiceEvent(int event) {
        switch (event) {
            case 3: // 描述符写入完成
            case SECOND_TIMER: {
                if (pendingDescriptors == null || pendingDescriptors.isEmpty()) {
                    changeState(272629760);
                } else {
                    // The descriptor is removed before it is written, so a failed one is not
                    // retried; the second timer of 10 then moves on to the next.
                    BluetoothGattDescriptor descriptor = pendingDescriptors.get(0);
                    pendingDescriptors.remove(0);

                    boolean success = false;
                    try {
                        // Every queued descriptor is given ENABLE_NOTIFICATION_VALUE, not only the
                        // client configuration one.
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            if (gatt.writeDescriptor(descriptor)) {
                                success = true;
                                // Each started write re-arms the 3000 timer, which fails the
                                // connection if its completion never arrives.
                                startTimer(3000L);
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    if (!success) {
                        startSecondTimer(10L);
                    }
                }
                return 1;
            }
            case ENTER: {
                // Parsed once per connection from the 2A28 string read earlier; disconnect resets
                // deviceInfo to null.
                if (this.deviceInfo == null) {
                    this.deviceInfo = DeviceInfo.parse(readStringValue(gatt, "180A", "2A28"));
                }

                List<BluetoothGattService> serviceList = gatt.getServices();
                boolean success = false;
                if (serviceList != null && serviceList.size() > 0) {
                    if (gatt != null) {
                        // 优先使用设备信息中指定的服务
                        do {
                            // A service whose UUID string starts with deviceInfo.serviceUuid,
                            // ignoring case, is searched first, and only the first such service is
                            // used.
                            if (deviceInfo == null || StringUtils.isEmpty(deviceInfo.serviceUuid)) {
                                break;
                            }

                            for (BluetoothGattService service : serviceList) {
                                if (StringUtils.startsWithIgnoreCase(service.getUuid().toString(), deviceInfo.serviceUuid)) {
                                    selectCharacteristics(service, service.getCharacteristics());
                                    break;
                                }
                            }
                        } while (false);

                        for (BluetoothGattService service : serviceList) {
                            // The general scan stops once both characteristics are set; this is
                            // checked at the top of each pass.
                            if (writeCharacteristic != null && notifyCharacteristic != null) {
                                success = true;
                                break;
                            }

                            // 跳过标准服务以及特定的服务
                            List<BluetoothGattCharacteristic> characteristicList;
                            String uuid = shortenUuid(service.getUuid().toString());
                            // A service is skipped when its short form is 1800 to 2AFF by string
                            // order (for example 180A), is FFC0, or equals the one listed long
                            // UUID. For four uppercase hex digits, string order matches numeric
                            // order.
                            if (uuid.length() <= 4 ? (uuid.compareTo("1800") >= 0 && uuid.compareTo("2AFF") <= 0) || "FFC0".equals(uuid) : ("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2".equalsIgnoreCase(uuid))) {
                                characteristicList = null;
                            } else {
                                characteristicList = service.getCharacteristics();
                                if (characteristicList == null || characteristicList.size() <= 0) {
                                    characteristicList = null;
                                }
                            }

                            if (characteristicList != null) {
                                selectCharacteristics(service, characteristicList);
                            }
                        }

                        if (writeCharacteristic != null && notifyCharacteristic != null) {
                            success = true;
                        }
                    }
                }

                // Without both a write and a notify characteristic the link is abandoned.
                if (!success) {
                    changeState(16777216);
                    return 1;
                }

                // Notifications are enabled locally before the descriptor writes that enable them
                // on the device.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);

                // 客户配置描述符排在最前面
                List<BluetoothGattDescriptor> descriptors = new ArrayList<>();
                pendingDescriptors = new ArrayList<>();

                List<BluetoothGattDescriptor> descriptorList = notifyCharacteristic.getDescriptors();
                // The client configuration descriptor, if present, goes first and the rest keep
                // their order, so [2901, 2902] becomes [2902, 2901].
                BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(clientConfigUuid);
                if (clientConfig != null) {
                    pendingDescriptors.add(clientConfig);
                    descriptors.addAll(descriptorList);
                    descriptors.remove(clientConfig);
                } else {
                    descriptors.addAll(descriptorList);
                }
                pendingDescriptors.addAll(descriptors);

                startTimer(3000L);
                // The first descriptor write is started by the second timer of 10 rather than
                // directly inside ENTER.
                startSecondTimer(10L);
                break;
            }
            case EXIT: {
                // Dropping the queue on exit means a later entry always builds a fresh one.
                pendingDescriptors = null;
                stopTimer();
                stopSecondTimer();
                break;
            }
            case TIMER: {
                changeState(16777216);
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Handles MTU negotiation. ENTER picks the candidate and interval lists and a start index, and
     * SECOND_TIMER requests the current candidate. A successful MTU change ends negotiation, while
     * a failed change or the 3000 TIMER advances to the next candidate. EXIT turns the final index
     * into chunkSize.
     */
    private int handleMtuEvent(int event, int eventArg) {
        switch (event) {
            case 4: // MTU变化
            case TIMER: {
                // Success leaves stepIndex in place, and failure pre-increments it. With {183,
                // 153, 123, 63, 23}, a failure at index 4 makes it 5 and negotiation ends with no
                // candidate accepted.
                if (event == 4 && eventArg == BluetoothGatt.GATT_SUCCESS || ++stepIndex >= mtuCandidates.length) {
                    changeState(537919744);
                } else {
                    startSecondTimer(1L);
                }
                return 1;
            }
            case ENTER: {
                // A payloadSize from DeviceInfo is tried first as payloadSize + 3 for the ATT
                // header, so 244 gives 247, with the device's writeInterval as its delay. The
                // fallbacks 183, 63 and 23 use a delay of 0.
                if (this.deviceInfo != null && this.deviceInfo.payloadSize > 0) {
                    mtuCandidates = new int[]{deviceInfo.payloadSize + 3, 183, 63, 23};
                    chunkSizes = new int[]{deviceInfo.writeInterval, 0, 0, 0};
                    stepIndex = 0;
                } else {
                    mtuCandidates = defaultMtuCandidates;
                    chunkSizes = defaultChunkSizes;
                    // When the manufacturer is LeMobile the default list is entered at index 3, so
                    // only 63 and 23 are tried.
                    stepIndex = 3;
                    do {
                        if (StringUtils.equals(Build.MANUFACTURER, "LeMobile")) {
                            break;
                        }

                        // On other devices the full default list is used unless the 2A24 model
                        // string names a known model.
                        stepIndex = 0;

                        String modelString = readStringValue(gatt, "180A", "2A24");
                        if (StringUtils.isEmpty(modelString)) {
                            break;
                        }

                        // Only the part after the last hyphen counts, so "XY-DF5" becomes "DF5".
                        int hyphenIndex = modelString.lastIndexOf('-');
                        if (hyphenIndex >= 0) {
                            modelString = modelString.substring(hyphenIndex + 1);
                        }

                        if ("MT_DF1".equalsIgnoreCase(modelString)) {
                            mtuCandidates = new int[]{123, 63, 23};
                            chunkSizes = new int[]{10, 7, 4};
                            break;
                        }

                        if (!StringUtils.startsWithIgnoreCase(modelString, "DF")) {
                            break;
                        }

                        // The number after DF is tested bit by bit and the first match wins. DF5
                        // and DF7 take the 503 list, DF4 and DF6 the 243 list, DF2 and DF3 the 123
                        // list, and DF1 the 183 list. A suffix that parses to 8 or 0 keeps the
                        // defaults.
                        int value = NumberUtils.parseInt(modelString.substring(2), 0);
                        if ((value & 5) == 5) {
                            mtuCandidates = new int[]{503, 243, 183, 63, 23};
                            chunkSizes = new int[]{0, 0, 0, 0, 0};
                        } else if ((value & 4) != 0) {
                            mtuCandidates = new int[]{243, 63, 23};
                            chunkSizes = new int[]{1, 0, 0};
                        } else if ((value & 2) != 0) {
                            mtuCandidates = new int[]{123, 63, 23};
                            chunkSizes = new int[]{6, 4, 0};
                        } else if ((value & 1) != 0) {
                            mtuCandidates = new int[]{183, 63, 23};
                            chunkSizes = new int[]{10, 7, 4};
                        }
                    } while (false);
                }
                // The first request is made from SECOND_TIMER shortly after ENTER.
                startSecondTimer(1L);
                break;
            }
            case SECOND_TIMER: {
                try {
                    mtuSize = mtuCandidates[stepIndex];
                    // Each accepted request arms a 3000 timer for its onMtuChanged result.
                    if (gatt.requestMtu(mtuSize)) {
                        startTimer(3000L);
                        return 1;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // If requestMtu returns false or throws, negotiation ends at once and chunkSize
                // comes from the current index.
                changeState(537919744);
                return 1;
            }
            case EXIT: {
                // For example, with the defaults and 153 accepted at index 1, chunkSize is 15. If
                // all five candidates fail, the index is 5 and chunkSize is 5.
                if (stepIndex < chunkSizes.length) {
                    chunkSize = chunkSizes[stepIndex];
                } else {
                    chunkSize = 5;
                }

                mtuCandidates = null;
                chunkSizes = null;

                stopTimer();
                stopSecondTimer();
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Owns dataReceiver for the connected state. It is created with the saved listener on ENTER,
     * dropped on EXIT, and fed byte by byte from each notification (event 258).
     */
    private int handleDataEvent(int event, Object eventObject) {
        switch (event) {
            case ENTER:
                synchronized (this) {
                    // Created under the lock because hasReceiver and setDataListener read it under
                    // the same lock.
                    dataReceiver = new DataReceiver(this);
                    dataReceiver.setListener(dataListener);
                }
                setPrinterState(IDzPrinter.PrinterState.Connected);
                break;
            case EXIT:
                synchronized (this) {
                    dataReceiver = null;
                }
                break;
            case 258: { // 收到数据
                DataReader receiver = dataReceiver;
                byte[] value = (byte[]) eventObject;
                if (value != null && value.length > 0) {
                    // Bytes are pushed one at a time in arrival order; empty or null notifications
                    // push nothing.
                    for (byte b : value) {
                        receiver.push(b);
                    }
                }
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Polls RSSI while monitoring is on. ENTER schedules the first read after 10, each result
     * re-arms a timer of 300, and a refused read retries after 3000.
     */
    private int handleRssiEvent(int event, int eventArg, Object eventObject) {
        switch (event) {
            case 5: // 读取到RSSI
                do {
                    if (eventArg != BluetoothGatt.GATT_SUCCESS) {
                        break;
                    }

                    if (!(eventObject instanceof Integer)) {
                        break;
                    }

                    int rssi = (Integer) eventObject;
                    // Only negative readings are passed on; 0 or positive values are dropped, but
                    // polling continues.
                    if (rssi < 0) {
                        onRssiChanged(rssi);
                    }
                } while (false);

                startTimer(300L);
                return 1;
            case 514: // 开关RSSI监测
                // Event 514 with 0 ends monitoring; a repeated 514 with 1 changes nothing.
                if (eventArg == 0) {
                    changeState(537919744);
                }
                break;
            case ENTER:
                startTimer(10L);
                break;
            case EXIT:
                stopTimer();
                break;
            case TIMER:
                try {
                    // A started read returns without arming a timer; its result (event 5)
                    // schedules the next poll.
                    if (gatt.readRemoteRssi()) {
                        return 1;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                startTimer(3000L);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Sends one packet per TIMER. ENTER fires the timer at 0, and a packet that
     * writeCharacteristic accepts moves the machine to the wait state. When nothing remains, the
     * buffer is finished and the reserve buffer, if any, is started in its place.
     */
    private int handleWriteEvent(int event) {
        switch (event) {
            case ENTER:
                startTimer(0L);
                break;
            case EXIT:
                stopTimer();
                break;
            case TIMER: {
                if (writeRemaining <= 0) {
                    // The finished buffer is reported as a success first. Then the reserve slot
                    // moves into the current slot and its first packet is sent from a fresh timer.
                    finishWrite(true);

                    if (pendingBuffer != null) {
                        pendingData = pendingBuffer;
                        writeOffset = pendingOffset;
                        writeRemaining = pendingLength;
                        pendingWriteFlag = pendingFlag;
                        pendingBuffer = null;

                        if (logger.isInfoEnabled()) {
                            logger.info("DataChannelBLE.write(" + writeRemaining + ") for pending data");
                        }

                        startTimer(0L);
                    } else {
                        changeState(537919744);
                    }
                } else {
                    boolean success = false;
                    do {
                        try {
                            // For example, 50 bytes without response and writeChunkSize 20 go out
                            // as 20, 20 and 10. With response no packet exceeds 20, even if
                            // writeChunkSize is larger.
                            int count = Math.min(writeRemaining, writeChunkSize);

                            if (pendingWriteFlag && count > 20) {
                                count = 20;
                            }

                            byte[] buffer = ArrayUtils.copyOfRange(pendingData,
                                    writeOffset, writeOffset + count);
                            if (logger.isDebugEnabled()) {
                                logger.debug("mBluetoothGatt.writeCharacteristic() count = " + count);
                            }

                            // The write type is set on every packet because the shared
                            // characteristic object keeps whatever type was set last.
                            writeCharacteristic.setWriteType(pendingWriteFlag ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            // Offsets advance only after the write is queued, so a refused packet
                            // is not counted as sent; a refusal or throwable fails the whole
                            // buffer.
                            if (!writeCharacteristic.setValue(buffer)) {
                                break;
                            }

                            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                                break;
                            }

                            writeOffset += count;
                            writeRemaining -= count;

                            changeState(538968576);
                            success = true;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    } while (false);

                    if (!success) {
                        finishWrite(false);
                    }
                }
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Clears the current slot and posts a WriteFinishedEvent carrying the finished buffer and its
     * result; on failure it also changes state out of the write states.
     */
    private void finishWrite(boolean success) {
        byte[] data = pendingData;
        pendingData = null;

        if (success) {
            logger.info("DataChannelBLE.writeFinished() success.");
        } else {
            logger.error("DataChannelBLE.writeFinished() failed.");
        }

        post(new WriteFinishedEvent(this, data, success));
        if (!success) {
            changeState(537919744);
        }
    }

    /**
     * Locked read of dataReceiver, used as the test that the connected state has been entered.
     */
    private boolean hasReceiver() {
        synchronized (this) {
            return dataReceiver != null;
        }
    }

    /**
     * 返回值包含指定的标准UUID时返回其中的简写值
     *
     * @param uuid 指定的UUID值
     * @return UUID中的简写值
     */
    private static String shortenUuid(String uuid) {
        if (StringUtils.isEmpty(uuid)) {
            return uuid;
        }

        String shortenUuid = StringUtils.toUpperCase(uuid);
        // For example, 0000180a-0000-1000-8000-00805f9b34fb becomes 180A; other UUIDs come back
        // uppercased in full.
        if (shortenUuid.startsWith("0000") && shortenUuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
            shortenUuid = StringUtils.substring(shortenUuid, 4, 8);
        }
        return shortenUuid;
    }

    /**
     * 返回指定的UUID字符串的完整字符串
     *
     * @param uuid (String) 短UUID字符串
     * @return (String) 返回uuid值对应的完整的UUID字符串
     */
    private static String expandUuid(String uuid) {
        if (StringUtils.isEmpty(uuid)) {
            return uuid;
        }
        // Only four-character inputs are expanded, so 2A24 becomes
        // 00002A24-0000-1000-8000-00805F9B34FB; any other input is returned unchanged.
        if (uuid.length() == 4) {
            return "0000" + uuid + "-0000-1000-8000-00805F9B34FB";
        }
        return uuid;
    }

    /**
     * 获取指定BLE设备上指定服务中指定特征值的字符串值
     *
     * @param gatt               (BluetoothGatt) BLE连接对象
     * @param serviceUuidString  (String) 指定服务的UUID字符串
     * @param valueUuidString    (String) 指定特征值的UUID字符串
     * @return (String) BLE设备上指定服务中指定特征值的字符串值，获取失败时返回null
     */
    private static String readStringValue(BluetoothGatt gatt, String serviceUuidString, String valueUuidString) {
        if (gatt == null || StringUtils.isEmpty(serviceUuidString) || StringUtils.isEmpty(valueUuidString)) {
            return null;
        }

        BluetoothGattService service = gatt.getService(UUID.fromString(expandUuid(serviceUuidString)));
        if (service == null) {
            return null;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(expandUuid(valueUuidString)));
        if (characteristic == null) {
            return null;
        }

        // Returns the value held on the characteristic object, so it reflects data only after that
        // characteristic has been read, as the 2A24 and 2A28 states do.
        return characteristic.getStringValue(0);
    }

    /**
     * 判断当前操作的BLE连接对象是否与指定的BLE连接对象相同
     */
    protected final boolean isCurrentGatt(BluetoothGatt gatt) {
        // Every GattCallback method uses this check to drop callbacks from a GATT object that
        // disconnect has already cleared or replaced.
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Fills only whichever of writeCharacteristic and notifyCharacteristic is still null, so
     * earlier services and the preferred service win. A characteristic qualifies for writing with
     * either write property, except that inside service FFE0 only FFE1 is taken. For notifying it
     * must support notify and not indicate. One characteristic can fill both roles.
     */
    private void selectCharacteristics(BluetoothGattService service, List<BluetoothGattCharacteristic> characteristicList) {
        for (BluetoothGattCharacteristic characteristic : characteristicList) {
            if (writeCharacteristic == null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)) {
                if (!"FFE0".equalsIgnoreCase(shortenUuid(service.getUuid().toString())) || "FFE1".equalsIgnoreCase(shortenUuid(characteristic.getUuid().toString()))) {
                    writeCharacteristic = characteristic;
                }
            }

            if (notifyCharacteristic == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0 && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyCharacteristic = characteristic;
            }
        }
    }

    /**
     * Each callback is ignored unless it belongs to the current GATT object; otherwise it is
     * logged and wrapped in an event posted to the owning channel.
     */
    public final class GattCallback extends BluetoothGattCallback {
        final DataChannelBLE owner = DataChannelBLE.this;

        protected GattCallback() {
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
            }

            post(new ConnectionStateEvent(this, gatt, status, newState));
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
                logger.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getServices() + ", " + status + ")");
            }

            post(new ServicesDiscoveredEvent(this, gatt, status));
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onCharacteristicRead(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new CharacteristicReadEvent(this, gatt, status));
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new DescriptorWriteEvent(this, gatt, status));
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onMtuChanged(" + gatt.getDevice() + ", " + mtu + ", " + status + ")");
            }

            post(new MtuChangeTask(this, gatt, status, mtu));
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
            }

            post(new RssiEvent(this, gatt, status, rssi));
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (logger.isVerboseEnabled()) {
                logger.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new CharacteristicWriteEvent(this, gatt, status));
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            byte[] buffer = characteristic.getValue();
            // Empty notifications are dropped here, before logging or posting.
            if (buffer == null || buffer.length <= 0) {
                return;
            }

            if (logger.isVerboseEnabled()) {
                logger.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + buffer.length + ")");
            }

            post(new CharacteristicChangedEvent(this, gatt, buffer));
        }
    }
}
