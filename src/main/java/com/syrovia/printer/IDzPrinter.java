/*
 * Value types shared by the printer API: an immutable address with its display name, connection
 * states grouped by phase, and the progress and result enums that LPAPI reports.
 */
package com.syrovia.printer;

/**
 * 打印机的地址、状态和打印进度
 */
public interface IDzPrinter {
    enum AddressType {
        BLE
    }

    final class PrinterAddress {
        public final String macAddress;
        public final String shownName;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, String shownName, AddressType addressType) {
            this.macAddress = macAddress;
            this.shownName = shownName;
            this.addressType = addressType;
        }
    }

    enum PrinterState {
        /**
         * Connected and Connected2 share group 2, so comparisons by group() treat them as the same
         * phase.
         */
        Disconnected(0), Connecting(1), Connected(2), Connected2(2);

        private final int group;

        PrinterState(int group) {
            this.group = group;
        }

        /** 0: not connected, 1: connecting, 2: connected. */
        public int group() {
            return group;
        }
    }

    enum ProgressInfo {
        DeviceRssi
    }

    enum PrintProgress {
        Success, Failed
    }

    final class PrintData {
    }
}
