/*
 * Encodes text as a QR code and copies the encoder's module grid into a BitMatrix padded by a
 * margin on every side. The constructor settles the error-correction level and the margin from the
 * hint map once. encode normalizes the text, builds per-call hints with a character set and
 * ENCODING_SEGMENT, and turns any failure into an empty result.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.bitmatrix.ByteMatrix;
import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.syrovia.symbology.qrcode.encoder.QrCodeEncoder;

import java.util.Map;

public final class QrCodeWriter extends BarcodeWriter {
   private ErrorCorrectionLevel errorCorrectionLevel;
   private int margin;

   public QrCodeWriter() {
      this(null, -1, 0);
   }

   private QrCodeWriter(ErrorCorrectionLevel level, int version, int maskPattern) {
      // The level, version and mask arguments are not read, so the no-argument writer uses the
      // shared default hints and takes its level from them.
      this(null, null);
   }

   public QrCodeWriter(Map<EncodeHintType, Object> hints) {
      this(null, hints);
   }

   private QrCodeWriter(ErrorCorrectionLevel level, Map<EncodeHintType, Object> hints) {
      super(hints);
      ErrorCorrectionLevel resolved = level;
      if(level == null) {
         // With no explicit level, the ERROR_CORRECTION hint may be a level or an Integer ordinal;
         // an ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
         Object hint = this.hints.get(EncodeHintType.ERROR_CORRECTION);
         if(hint instanceof ErrorCorrectionLevel) {
            resolved = (ErrorCorrectionLevel)hint;
         } else {
            if(hint instanceof Integer) {
               int ordinal = (Integer)hint;
               resolved = ErrorCorrectionLevel.values()[ordinal];
            }
         }
      }

      if(resolved == null) {
         // When no usable level is found, L is used.
         resolved = ErrorCorrectionLevel.L;
      }

      this.errorCorrectionLevel = resolved;
      if(this.hints.containsKey(EncodeHintType.MARGIN)) {
         // MARGIN is removed from the held map itself, which is either the caller's map or the
         // shared default, so it is not passed to the encoder. A value that is not an Integer
         // throws ClassCastException.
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
         normalized = " ";
      } else {
         normalized = contents;
      }

      return normalized;
   }

   @Override
   protected final Map<EncodeHintType, Object> ensureCharacterSet(String contents) {
      Map<EncodeHintType, Object> hints = super.ensureCharacterSet(contents);
      // A caller-supplied ENCODING_SEGMENT value is left as it is; otherwise it is turned on.
      if(!hints.containsKey(EncodeHintType.ENCODING_SEGMENT)) {
         hints.put(EncodeHintType.ENCODING_SEGMENT, Boolean.TRUE);
      }

      return hints;
   }

   @Override
   public final EncodeResult encode(String contents, int width, int height) {
      EncodeRequest request = new EncodeRequest(BarcodeFormat.QR_CODE, this.normalizeContents(contents));
      String text = request.text;

      try {
         // CHARACTER_SET and ENCODING_SEGMENT are added to a copy of the hint map for this call only.
         ByteMatrix code = QrCodeEncoder.encode(text, this.errorCorrectionLevel, this.ensureCharacterSet(text)).toMatrix();
         int codeWidth = code.getWidth();
         int codeHeight = code.getHeight();
         // For example, a 21×21 code with margin 4 gives a 29×29 matrix whose modules start at (4,
         // 4).
         int fullWidth = codeWidth + (this.margin << 1);
         int fullHeight = codeHeight + (this.margin << 1);
         // Always one pixel per module
         int scale = 1;
         int left = this.margin * scale;
         int top = this.margin * scale;
         BitMatrix matrix = new BitMatrix(fullWidth * scale, fullHeight * scale);

         for(int y = 0; y < codeHeight; ++y) {
            int outX = left;

            for(int x = 0; x < codeWidth; ++x) {
               // Only cells equal to 1 become dark modules; any other value leaves the module
               // clear.
               if(code.getCell(x, y) == 1) {
                  matrix.setRegion(outX, top, scale, scale);
               }

               outX += scale;
            }

            top += scale;
         }

         return new EncodeResult(request, 0, 0, fullWidth, fullHeight, matrix);
      } catch (Exception error) {
         error.printStackTrace();
         return new EncodeResult(request, 0, 0, 0, 0, null);
      }
   }
}
