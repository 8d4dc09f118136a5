/*
 * Pumps an InputStream into DataReader.push on a daemon thread that the constructor starts, so
 * reading can begin before any listener is set.
 */
package com.syrovia.io;

import com.syrovia.data.DataChannel;
import com.syrovia.data.DataReceiver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a channel's stream on its own thread and hands each byte to the listener, until the
 * stream ends or fails (as it does when its socket is closed).
 */
public class InputReader extends DataReceiver {
    public InputReader(DataChannel channel, InputStream in) {
        super(channel);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 256
                // bytes is pushed one byte at a time, in order.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    for (int i = 0; i < n; i++) {
                        push(buffer[i]);
                    }
                }
            } catch (IOException ignored) {
            }
        }, getClass().getSimpleName());
        // As a daemon, a read that stays blocked never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
