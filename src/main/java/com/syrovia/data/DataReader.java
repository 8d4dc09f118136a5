/*
 * Passes received bytes to at most one listener; a byte pushed while no listener is set is
 * dropped.
 */
package com.syrovia.data;

/**
 * Hands the bytes a channel receives, one at a time, to its listener.
 */
public class DataReader {
    public interface Listener {
        void onDataReceived(byte data);
    }

    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void push(byte data) {
        // Read once so that a concurrent setListener(null) cannot null it between the check and
        // the call.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onDataReceived(data);
        }
    }
}
