package com.syrovia.ble;

final class WriteFinishedEvent implements Runnable {
    private final DataChannelBLE owner;
    private final byte[] data;
    private final boolean success;

    WriteFinishedEvent(DataChannelBLE owner, byte[] data, boolean success) {
        this.owner = owner;
        this.data = data;
        this.success = success;
    }

    @Override
    public final void run() {
        owner.onWriteFinished(data, success);
    }
}
