package com.syrovia.ble.info;

import com.alibaba.fastjson.JSON;

/**
 * What a printer tells about its BLE link in its 2A28 string, as JSON, e.g.
 * {"serviceUuid":"0000FFE0","payloadSize":240,"writeInterval":2}. serviceUuid is a prefix of the
 * service's full UUID.
 */
public final class DeviceInfo {
    public String serviceUuid;
    public int payloadSize;
    public int writeInterval;

    /**
     * Null when the text is missing or is not such a JSON object.
     */
    public static DeviceInfo parse(String text) {
        try {
            return JSON.parseObject(text, DeviceInfo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
