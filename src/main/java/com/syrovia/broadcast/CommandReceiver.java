/*
 * Handles broadcasts carrying a Notifier.Payload whose field holds JSON. The payload is parsed
 * twice: first as a Notifier.Header to read its type, then as the message class for that type.
 * Type 91 replaces ByteMatrix.cachedLog and schedules its delayed task. Type 95 calls
 * Notifier.post(null) only when the request names this app's package. Other types, or a missing
 * payload or header, change nothing.
 */
package com.syrovia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.syrovia.bitmatrix.ByteMatrix;
import com.syrovia.common.AppUtils;
import com.syrovia.common.Notifier;
import com.syrovia.common.StringUtils;


public final class CommandReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            receive(intent);
        } catch (JSONException e) {
            // A payload that is not JSON of the message's class changes nothing.
        }
    }

    private static void receive(Intent intent) {
        Notifier.Payload payload = intent.getParcelableExtra(Notifier.EXTRA_NAME);
        if(payload != null) {
            Notifier.Header header = JSON.parseObject(payload.json, Notifier.Header.class);
            if(header != null) {
                switch(header.type) {
                    case 91:
                        Notifier.LogSettings settings = JSON.parseObject(payload.json, Notifier.LogSettings.class);
                        // The settings are stored even when parsing yields null, and the task is
                        // scheduled either way; the return and the break below both end the
                        // method.
                        ByteMatrix.cachedLog = settings;
                        ByteMatrix.schedulePendingTask();
                        if(settings != null) {
                            return;
                        }
                        break;
                    case 95:
                        Notifier.DebugRequest request = JSON.parseObject(payload.json, Notifier.DebugRequest.class);
                        if(request != null && StringUtils.isEqual(AppUtils.getAppInfo().packageName, request.packageName)) {
                            Notifier.post(null);
                        }
                }
            }
        }

    }
}
