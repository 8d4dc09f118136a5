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

import java.util.Map;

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
        // The same JSON is parsed twice, first as a Header to read the type and then as the
        // concrete message class.
        Notifier.Payload notifyIntent = (Notifier.Payload)intent.getParcelableExtra(Notifier.EXTRA_NAME);
        if(notifyIntent != null) {
            Notifier.Header msgId = (Notifier.Header)JSON.parseObject(notifyIntent.json, Notifier.Header.class);
            if(msgId != null) {
                switch(msgId.type) {
                    case 91:
                        Notifier.LogSettings log = (Notifier.LogSettings)JSON.parseObject(notifyIntent.json, Notifier.LogSettings.class);
                        // The parsed settings, even null, replace the cached value, and a delayed
                        // task is scheduled either way.
                        ByteMatrix.cachedLog = log;
                        ByteMatrix.schedulePendingTask();
                        if(log != null) {
                            return;
                        }
                        break;
                    case 95:
                        Notifier.DebugRequest debugMode = (Notifier.DebugRequest)JSON.parseObject(notifyIntent.json, Notifier.DebugRequest.class);
                        if(debugMode != null && StringUtils.isEqual(AppUtils.getAppInfo().packageName, debugMode.packageName)) {
                            Notifier.post((Map)null);
                        }
                }
            }
        }

    }
}
