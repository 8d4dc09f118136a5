package com.syrovia.ble;

import com.syrovia.printer.IDzPrinter;

final class DisconnectTask implements Runnable {
    private final DataChannelBLE owner;

    DisconnectTask(DataChannelBLE owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.changeState(16777216);
        owner.setPrinterState(IDzPrinter.PrinterState.Disconnected);
    }
}
