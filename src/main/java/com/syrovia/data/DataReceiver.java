/*
 * Ties a DataReader to the channel whose bytes it forwards; the channel reference never changes.
 */
package com.syrovia.data;

/**
 * The reader of one channel's received data.
 */
public class DataReceiver extends DataReader {
    public final DataChannel channel;

    public DataReceiver(DataChannel channel) {
        this.channel = channel;
    }
}
