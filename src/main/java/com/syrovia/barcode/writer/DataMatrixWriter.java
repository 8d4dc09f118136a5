/*
 * Encodes text as a Data Matrix symbol and returns the encoder's matrix in an EncodeResult whose
 * reported size includes a margin on each side.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.common.DataMatrixEncoder;
import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public final class DataMatrixWriter extends BarcodeWriter {
   private int margin;

   public DataMatrixWriter() {
      this(null);
   }

   private DataMatrixWriter(Map<EncodeHintType, Object> hints) {
      // The hints argument is not passed on, so this writer always uses the shared default map. A
      // MARGIN entry is read from that map and then removed from it, which affects every writer
      // sharing it.
      super(null);
      if(this.hints.containsKey(EncodeHintType.MARGIN)) {
         this.margin = (Integer)this.hints.get(EncodeHintType.MARGIN);
         this.hints.remove(EncodeHintType.MARGIN);
      } else {
         this.margin = 0;
      }

   }

   @Override
   protected final String normalizeContents(String contents) {
      String normalized;
      if(TextUtils.isEmpty(contents)) {
         // Empty or null contents become a single space, so the encoder always receives at least
         // one character.
         normalized = " ";
      } else {
         normalized = contents;
      }

      return normalized;
   }

   @Override
   public final EncodeResult encode(String contents, int width, int height) {
      EncodeRequest request = new EncodeRequest(BarcodeFormat.DATA_MATRIX, this.normalizeContents(contents));
      String text = request.text;

      try {
         BitMatrix matrix = DataMatrixEncoder.encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, this.ensureCharacterSet(text));
         int codeWidth = matrix.getWidth();
         int codeHeight = matrix.getHeight();
         // The matrix itself is not padded; only the reported size grows by the margin on both
         // sides. For example, a 10×10 symbol with margin 2 reports 14×14.
         int fullWidth = codeWidth + (this.margin << 1);
         int fullHeight = codeHeight + (this.margin << 1);
         return new EncodeResult(request, 0, 0, fullWidth, fullHeight, matrix);
      } catch (Exception error) {
         error.printStackTrace();
         // Any encoder failure yields a zero-size result with no matrix instead of an exception.
         return new EncodeResult(request, 0, 0, 0, 0, null);
      }
   }
}
