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
        String path = FileUtils.withSeparator(AppUtils.getDataDirectory(true)) + "Log.bin";
        FileUtils.writeText(path, JSON.toJSONString(ByteMatrix.cachedLog));
    }
}
