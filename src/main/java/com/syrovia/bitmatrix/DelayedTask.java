package com.syrovia.bitmatrix;

import com.alibaba.fastjson.JSON;
import com.syrovia.common.AppUtils;
import com.syrovia.common.FileUtils;

/**
 * Stores ByteMatrix.cachedLog as Log.bin in the data directory (what ByteMatrix.loadLog reads).
 */
final class DelayedTask implements Runnable {
    @Override
    public void run() {
        // Cleared first, so settings that arrive while this runs schedule another store.
        synchronized (AppUtils.LOCK) {
            if (ByteMatrix.pendingTask == this) {
                ByteMatrix.pendingTask = null;
            }
        }
        FileUtils.writeText(ByteMatrix.logFilePath(), JSON.toJSONString(ByteMatrix.cachedLog));
    }
}
