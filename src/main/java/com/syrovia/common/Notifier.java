package com.syrovia.common;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Command broadcasts: an Intent with action ACTION carries a Payload (JSON text) under EXTRA_NAME;
 * com.syrovia.broadcast.CommandReceiver takes them.
 */
public final class Notifier {
    public static final String ACTION = "com.syrovia.action.COMMAND";
    public static final String EXTRA_NAME = "com.syrovia.extra.PAYLOAD";

    private Notifier() {
    }

    public static void post(Map<String, ?> message) {
        Intent intent = new Intent(ACTION).setPackage(DzApplication.getContext().getPackageName());
        intent.putExtra(EXTRA_NAME, new Payload(JSON.toJSONString(message)));
        DzApplication.getContext().sendBroadcast(intent);
    }

    public static class Payload implements Parcelable {
        public final String json;

        public Payload(String json) {
            this.json = json;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(json);
        }

        public static final Creator<Payload> CREATOR = new Creator<Payload>() {
            @Override
            public Payload createFromParcel(Parcel source) {
                return new Payload(source.readString());
            }

            @Override
            public Payload[] newArray(int size) {
                return new Payload[size];
            }
        };
    }

    public static class Header {
        public int type;
    }

    /**
     * Type 91; level is an android.util.Log priority, the lowest one Logger lets through.
     */
    public static class LogSettings extends Header {
        public int level;
    }

    /**
     * Type 95; packageName names the app that is asked.
     */
    public static class DebugRequest extends Header {
        public String packageName;
    }
}
