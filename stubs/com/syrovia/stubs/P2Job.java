// Stand-in for the P2 label printer's job decoder: collects the bytes written to FFE1 and decodes each whole job.
package com.syrovia.stubs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Decodes LPAPI's framing: 'P' '2', width, height (2 bytes each, big-endian), gap type, density, speed, copies, then 1-bit rows. */
public final class P2Job {
    public final List<Page> pages = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static final class Page {
        public final int width, height, gapType, density, speed, copies;
        private final byte[] rows;

        Page(byte[] job) {
            width = (job[2] & 0xFF) << 8 | job[3] & 0xFF;
            height = (job[4] & 0xFF) << 8 | job[5] & 0xFF;
            gapType = job[6];
            density = job[7];
            speed = job[8];
            copies = job[9];
            rows = job;
        }

        public boolean isBlack(int x, int y) {
            return (rows[10 + y * ((width + 7) / 8) + x / 8] & 0x80 >> x % 8) != 0;
        }

        public Bitmap toBitmap() {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = isBlack(i % width, i / width) ? 0xFF000000 : 0xFFFFFFFF;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    /** Takes one write; returns -1 while the job is incomplete, 0 when a well-formed job was decoded, 1 for a malformed one. */
    public int feed(byte[] value) {
        received.write(value, 0, value.length);
        byte[] data = received.toByteArray();
        if (data.length < 10) return -1;
        int width = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        int height = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
        if (data[0] != 'P' || data[1] != '2' || width == 0 || height == 0 || data[9] < 1) {
            received.reset();
            return 1;
        }
        int size = 10 + height * ((width + 7) / 8);
        if (data.length < size) return -1;
        received.reset();
        received.write(data, size, data.length - size);
        byte[] job = new byte[size];
        System.arraycopy(data, 0, job, 0, size);
        pages.add(new Page(job));
        return 0;
    }
}
