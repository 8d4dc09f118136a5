/*
 * Encodes texts with the QR, Data Matrix and linear writers and reads them back with ZXing,
 * checking text, format, margins and module patterns. read decodes a whole bitmap with the
 * PURE_BARCODE hint. readRow widens a one-row linear matrix into an image that the 1D readers
 * accept. Some tests rely on writers built without hints sharing one default map, so a change made
 * through one writer is seen by the others.
 */
package com.syrovia.barcode.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterTest {
    private static Result read(Reader reader, Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(w, h, pixels)));
        // PURE_BARCODE tells ZXing that the image holds only the symbol, with no skew and no other
        // content, so it can take the modules straight from the grid.
        return reader.decode(image, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }

    // A 1-row code, twice as wide and 4 rows high between quiet zones of 12 modules
    private static Result readRow(Reader reader, BitMatrix row) throws Exception {
        // Only the first pixel row is copied, because a linear matrix has one row.
        Bitmap bitmap = LinearBarcodeWriter.toBitmap(row, 0, 0, 0);
        int[] modules = new int[bitmap.getWidth()];
        bitmap.getPixels(modules, 0, modules.length, 0, 0, modules.length, 1);
        // For a 95-module row the image is (95 + 24) * 2 = 238 pixels wide: 12 light modules on
        // each side, with every module two pixels wide.
        int width = (modules.length + 24) * 2;
        int[] pixels = new int[width * 4];
        // -1 is opaque white, so every pixel outside the code stays light.
        Arrays.fill(pixels, -1);
        for (int i = 0; i < pixels.length; ++i) {
            // Maps a pixel to its module: i = 30 gives 30 % 238 = 30, 30 / 2 = 15, and 15 - 12 =
            // 3, which is module 3.
            int x = i % width / 2 - 12;
            if (x >= 0 && x < modules.length) {
                pixels[i] = modules[x];
            }
        }
        return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(width, 4, pixels))));
    }

    private static EncodeResult linear(BarcodeFormat format, String text) {
        // Uses a fresh empty hints map and sizes of 0, so the results show each writer's own
        // defaults.
        return new LinearBarcodeWriter(format, new HashMap<>()).encode(text, 0, 0);
    }

    @Test
    public void qrCodeReadsBackAtTheHintedLevel() throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // An ERROR_CORRECTION value of 2 must come back from the reader as level Q.
        hints.put(EncodeHintType.ERROR_CORRECTION, 2);
        EncodeResult result = new QrCodeWriter(hints).encode("SKU 4006381333931 Café", 0, 0);
        Result read = read(new QRCodeReader(), BarcodeWriter.toBitmap(result.matrix));
        assertEquals("SKU 4006381333931 Café", read.getText());
        assertEquals("Q", read.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void characterSetIsChosenForEachText() throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ENCODING_SEGMENT, Boolean.FALSE);
        QrCodeWriter writer = new QrCodeWriter(hints);
        assertEquals("Ärger", read(new QRCodeReader(), BarcodeWriter.toBitmap(writer.encode("Ärger", 0, 0).matrix)).getText());
        assertEquals("价格 12元", read(new QRCodeReader(), BarcodeWriter.toBitmap(writer.encode("价格 12元", 0, 0).matrix)).getText());
        // The writer picks a character set for each text without writing it into the caller's
        // hints, so the next text can get a different one.
        assertFalse(hints.containsKey(EncodeHintType.CHARACTER_SET));

        // Writers made without hints share one map
        new DataMatrixWriter().encode("SKU 1", 0, 0);
        EncodeResult wide = new DataMatrixWriter().encode("价格 №5", 0, 0);
        assertEquals("价格 №5", read(new DataMatrixReader(), BarcodeWriter.toBitmap(wide.matrix)).getText());
    }

    @Test
    public void dataMatrixReadsBack() throws Exception {
        EncodeResult result = new DataMatrixWriter().encode("Fentatec 价格 №5", 0, 0);
        assertEquals("Fentatec 价格 №5", read(new DataMatrixReader(), BarcodeWriter.toBitmap(result.matrix)).getText());
    }

    @Test
    public void marginsWidenTheResult() {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 4);
        EncodeResult qr = new QrCodeWriter(hints).encode("1", 0, 0);
        // encode removes MARGIN from the caller's map once it has used it.
        assertFalse(hints.containsKey(EncodeHintType.MARGIN));
        // A version 1 QR code is 21 modules wide, and 21 + 2 * 4 = 29.
        assertEquals(29, qr.width);
        assertEquals(29, qr.matrix.getWidth());
        // The finder pattern's dark corner sits at (4, 4), directly inside the light four-module
        // margin.
        assertTrue(qr.matrix.get(4, 4) && !qr.matrix.get(3, 4) && !qr.matrix.get(4, 3));

        // Data Matrix writers read the shared default hints: the margin counts, the matrix keeps its size
        new LinearBarcodeWriter().hints.put(EncodeHintType.MARGIN, 2);
        EncodeResult dm = new DataMatrixWriter().encode("1", 0, 0);
        // The matrix keeps its 10 modules, while the reported size adds the shared margin of 2 on
        // each side: 10 + 2 * 2 = 14.
        assertEquals(10, dm.matrix.getWidth());
        assertEquals(14, dm.width);
        assertEquals(14, dm.height);
    }

    @Test
    public void linearFormatsReadBackWithTheirCheckDigits() throws Exception {
        // Each case holds the requested format, the input, the text after padding or check-digit
        // correction, and the format the reader reports. For example, ITF "12345" is padded to the
        // even length "012345", and EAN-13 "4006381333932" gets its check digit corrected to 1.
        Object[][] cases = {
                {BarcodeFormat.CODE_128, "Fentatec-42", "Fentatec-42", com.google.zxing.BarcodeFormat.CODE_128},
                {BarcodeFormat.CODE_39, "FENTA-42 $", "FENTA-42 $", com.google.zxing.BarcodeFormat.CODE_39},
                {BarcodeFormat.CODE_93, "Fentatec", "Fentatec", com.google.zxing.BarcodeFormat.CODE_93},
                {BarcodeFormat.ITF, "12345", "012345", com.google.zxing.BarcodeFormat.ITF},
                {BarcodeFormat.ITF_14, "1540014128876", "15400141288763", com.google.zxing.BarcodeFormat.ITF},
                {BarcodeFormat.EAN_13, "4006381333932", "4006381333931", com.google.zxing.BarcodeFormat.EAN_13},
                {BarcodeFormat.EAN_8, "123", "00001236", com.google.zxing.BarcodeFormat.EAN_8},
                {BarcodeFormat.UPC_A, "03600029145", "036000291452", com.google.zxing.BarcodeFormat.UPC_A},
                {BarcodeFormat.ISBN, "3-16-148410-0", "9783161484100", com.google.zxing.BarcodeFormat.EAN_13},
                {BarcodeFormat.CODABAR, "40156", "40156", com.google.zxing.BarcodeFormat.CODABAR},
                // rejected by the chosen symbology: Code 128 instead
                {BarcodeFormat.EAN_13, "SKU-7", "SKU-7", com.google.zxing.BarcodeFormat.CODE_128},
                {BarcodeFormat.CODE_39, "lower", "lower", com.google.zxing.BarcodeFormat.CODE_128},
                {BarcodeFormat.MATRIX_25, "12A", "12A", com.google.zxing.BarcodeFormat.CODE_128},
        };
        for (Object[] c : cases) {
            EncodeResult result = linear((BarcodeFormat) c[0], (String) c[1]);
            // request.text holds the text that was actually encoded, after the writer's
            // corrections.
            assertEquals(c[2], result.request.text);
            Result read = readRow(new MultiFormatOneDReader(null), result.matrix);
            assertEquals(c[0] + " " + c[1], c[2], read.getText());
            assertEquals(c[3], read.getBarcodeFormat());
        }
        // Full ASCII Code 39 writes $ % / + as pairs too
        Result read = readRow(new Code39Reader(false, true), linear(BarcodeFormat.ECODE_39, "a$b%/+Z~").matrix);
        assertEquals("a$b%/+Z~", read.getText());
        // Code 128 cannot carry it either: nothing
        EncodeResult none = linear(BarcodeFormat.EAN_8, "价");
        // When no symbology can encode the text, the result carries no matrix and a width of 0.
        assertNull(none.matrix);
        assertEquals(0, none.width);
    }

    @Test
    public void upcEExpandsForItsCheckDigitAndParity() throws Exception {
        // each expansion rule (last digit 0-2, 3, 4, 5-9) and both number systems with checks 0, 3, 6
        String[][] cases = {{"0075530", "00755300"}, {"0065533", "00655333"}, {"0055534", "00555346"},
                {"1035535", "10355350"}, {"1015532", "10155323"}, {"1095537", "10955376"},
                {"01234560", "01234565"}, {"2123456", "01234565"}, {"123", "00001233"}};
        for (String[] c : cases) {
            EncodeResult result = linear(BarcodeFormat.UPC_E, c[0]);
            // Each input must expand to the eight-digit UPC-E text with its check digit, and the
            // reader must return that same text.
            assertEquals(c[1], result.request.text);
            Result read = readRow(new MultiFormatOneDReader(null), result.matrix);
            assertEquals(c[0], c[1], read.getText());
            assertEquals(com.google.zxing.BarcodeFormat.UPC_E, read.getBarcodeFormat());
        }
    }

    @Test
    public void twoOfFiveVariantsHaveTheirModulePatterns() {
        // digit 1 is wide, narrow, narrow, narrow, wide
        String[][] cases = {{"MATRIX_25", "111101010" + "1110101110" + "11110101"},
                {"INDUSTRIAL_25", "1110111010" + "11101010101110" + "111010111"},
                {"CHINA_POST", "1010" + "1110101110" + "11101"}};
        for (String[] c : cases) {
            BitMatrix row = linear(BarcodeFormat.valueOf(c[0]), "1").matrix;
            StringBuilder modules = new StringBuilder();
            for (int x = 0; x < row.getWidth(); ++x) {
                modules.append(row.get(x, 0) ? '1' : '0');
            }
            // The full module row, quiet zones excluded, must match the expected pattern exactly.
            assertEquals(c[0], c[1], modules.toString());
        }
    }
}
