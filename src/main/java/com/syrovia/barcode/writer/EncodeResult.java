package com.syrovia.barcode.writer;

import com.google.zxing.common.BitMatrix;

// The encoded code: width and height count the margin, matrix is null when encoding failed.
public final class EncodeResult {
    public final BarcodeWriter.EncodeRequest request;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final BitMatrix matrix;

    public EncodeResult(BarcodeWriter.EncodeRequest request, int left, int top, int width, int height, BitMatrix matrix) {
        this.request = request;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.matrix = matrix;
    }
}
