/*
 * Holds a grid of bytes stored row-first, along with static state shared across the app: a cached
 * log-settings object and at most one pending task, both guarded by AppUtils.LOCK.
 * schedulePendingTask posts a DelayedTask to MainThread's handler with a 100 ms delay,
 * runPendingTask runs it and then clears it, and loadLog refills the cache from the log file. The
 * grid itself has no locking.
 */
package com.syrovia.bitmatrix;

import com.alibaba.fastjson.JSON;
import com.syrovia.common.AppUtils;
import com.syrovia.common.FileUtils;
import com.syrovia.common.Notifier;
import com.syrovia.view.MainThread;

import java.util.Arrays;

/**
 * bit矩阵。
 */
public class ByteMatrix {
    public static Notifier.LogSettings cachedLog;
    protected static Runnable pendingTask;
    private final byte[][] cells;
    private final int width;
    private final int height;

    public static void runPendingTask() {
        synchronized (AppUtils.LOCK) {
            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
            }
        }
    }

    public static void schedulePendingTask() {
        synchronized (AppUtils.LOCK) {
            // While a task is pending, further calls add nothing, so a burst of schedule calls
            // produces a single post.
            if (pendingTask == null) {
                pendingTask = new DelayedTask();
                MainThread.getHandler().postDelayed(pendingTask, 100L);
            }
        }
    }

    public static void loadLog() {
        Notifier.LogSettings cachedLogTemp = null;

        try {
            // Reading and parsing happen outside the lock. On any failure cachedLogTemp stays
            // null, so a missing or unreadable file clears the cache.
            cachedLogTemp = JSON.parseObject(FileUtils.readText(logFilePath()), new LogSettingsType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (AppUtils.LOCK) {
            cachedLog = cachedLogTemp;
        }

    }

    /**
     * Log.bin in the data directory: loadLog reads it and DelayedTask writes it.
     */
    static String logFilePath() {
        return FileUtils.withSeparator(AppUtils.getDataDirectory(true)) + "Log.bin";
    }

    public ByteMatrix(int width, int height) {
        // Cells are indexed cells[y][x], giving height rows of width bytes, while the accessors
        // take (x, y).
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public byte getCell(int x, int y) {
        return this.cells[y][x];
    }

    public byte[][] getCells() {
        return this.cells;
    }

    public void setCell(int x, int y, int value) {
        // The cast keeps only the low 8 bits, so 300 is stored as 44.
        this.cells[y][x] = (byte)value;
    }

    public void setCellFlag(int x, int y, boolean flag) {
        this.cells[y][x] = (byte)(flag ? 1 : 0);
    }

    public void fill(byte value) {
        for(byte[] row : this.cells) {
            Arrays.fill(row, value);
        }

    }

    public String toString() {
        // Each cell prints as two characters: " 0", " 1", or two spaces for any other value. Each
        // row ends in a newline, so a 2-by-1 grid holding {1, 5} gives " 1  " followed by a
        // newline.
        StringBuilder result = new StringBuilder(2 * this.width * this.height + 2);

        for(int y = 0; y < this.height; ++y) {
            byte[] row = this.cells[y];

            for(int x = 0; x < this.width; ++x) {
                switch(row[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                }
            }

            result.append('\n');
        }

        return result.toString();
    }
}
