/*
 * Encodes text as a one-dimensional barcode in the symbology chosen at construction, with Code 128
 * as the default. encode first passes the text through a fresh encoder's encodeWithCheck to build
 * the EncodeRequest. It then asks another fresh encoder for the bar pattern, falls back to Code
 * 128 if that throws, and stores the pattern as a one-row BitMatrix. The two toBitmap variants
 * render that row; the second paints only inside the given segments.
 */
package com.syrovia.barcode.writer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.syrovia.barcode.upce.BarcodeEncoder;
import com.syrovia.symbology.oned.CodabarEncoder;
import com.syrovia.symbology.oned.Code128Encoder;
import com.syrovia.symbology.oned.Code39Encoder;
import com.syrovia.symbology.oned.Ean13Encoder;
import com.syrovia.symbology.oned.Ean8Encoder;
import com.syrovia.symbology.oned.ItfEncoder;
import com.syrovia.symbology.oned.UpcAEncoder;
import com.syrovia.barcode.upce.UpcEEncoderBase;

import java.util.Map;

public final class LinearBarcodeWriter extends BarcodeWriter {
   private BarcodeFormat format;

   public LinearBarcodeWriter() {
      this(null, null);
   }

   public LinearBarcodeWriter(BarcodeFormat format, Map<EncodeHintType, Object> hints) {
      super(hints);
      // A null format becomes CODE_128, so the switch in createEncoder never sees null.
      this.format = format != null ? format : BarcodeFormat.CODE_128;
   }

   private BarcodeEncoder createEncoder() {
      BarcodeEncoder encoder;
      switch(this.format) {
      case CODE_39:
         encoder = new Code39Encoder();
         break;
      case ITF:
         encoder = new ItfEncoder();
         break;
      case EAN_13:
         encoder = new Ean13Encoder();
         break;
      case EAN_8:
         encoder = new Ean8Encoder();
         break;
      case UPC_A:
         encoder = new UpcAEncoder();
         break;
      case UPC_E:
         encoder = new UpcEEncoderBase.UpcEWriter();
         break;
      case ISBN:
         encoder = new Ean13Encoder.IsbnEncoder();
         break;
      case CODABAR:
         encoder = new CodabarEncoder();
         break;
      case CODE_93:
         encoder = new Code39Encoder.Code93Encoder();
         break;
      case ECODE_39:
         encoder = new Code39Encoder.ExtendedCode39Encoder();
         break;
      case ITF_14:
         encoder = new ItfEncoder.Itf14Encoder();
         break;
      case CHINA_POST:
         encoder = new ItfEncoder.ChinaPostEncoder();
         break;
      case MATRIX_25:
         encoder = new ItfEncoder.Matrix25Encoder();
         break;
      case INDUSTRIAL_25:
         encoder = new ItfEncoder.Industrial25Encoder();
         break;
      // Any format not listed, including CODE_128 itself, gets the Code 128 encoder.
      default:
         encoder = new Code128Encoder();
         break;
      }

      // Every encoder created here shares this writer's hint map.
      encoder.hints = this.hints;
      return encoder;
   }

   @Override
   protected final String normalizeContents(String contents) {
      return TextUtils.isEmpty(contents)?"":contents;
   }

   @Override
   public final EncodeResult encode(String contents, int width, int height) {
      // The request text comes from encodeWithCheck and may differ from contents; the bits below
      // are computed from that text.
      EncodeRequest request = this.createEncoder().encodeWithCheck(this.normalizeContents(contents));
      String text = request.text;
      boolean[] bits;
      try {
         bits = this.createEncoder().encodeBits(text);
      } catch (Throwable error) {
         // Fall back to Code 128 when the selected symbology rejects the text
         try {
            bits = (new Code128Encoder()).encodeBits(text);
         } catch (Throwable fallbackError) {
            fallbackError.printStackTrace();
            bits = null;
         }
      }

      // Reached only when both the chosen encoder and Code 128 failed; the result keeps the
      // request but has zero size and no matrix.
      if(bits == null) {
         return new EncodeResult(request, 0, 0, 0, 0, null);
      }

      try {
         int length = bits.length;
         // One module per bar in a single row. For example, bits {true, false, true} give a 3×1
         // matrix with modules 0 and 2 set.
         BitMatrix matrix = new BitMatrix(length, 1);
         for(int x = 0; x < length; ++x) {
            if(bits[x]) {
               matrix.setRegion(x, 0, 1, 1);
            }
         }

         return new EncodeResult(request, 0, 0, length, 1, matrix);
      } catch (Exception error) {
         error.printStackTrace();
         return new EncodeResult(request, 0, 0, 0, 0, null);
      }
   }

   /**
    * Output is always matrixWidth×1 pixels and only row 0 is read.
    */
   public static Bitmap toBitmap(BitMatrix matrix, int width, int height, int margin) {
      int matrixWidth = matrix.getWidth();
      int[] pixels = new int[matrixWidth];

      for(int x = 0; x < matrixWidth; ++x) {
         pixels[x] = matrix.get(x, 0) ? Color.BLACK : Color.WHITE;
      }

      Bitmap bitmap = Bitmap.createBitmap(matrixWidth, 1, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, 1);
      return bitmap;
   }

   // Pixels outside the given segments stay transparent
   public static Bitmap toBitmap(BitMatrix matrix, int width, int height, int margin, Iterable<Segment> segments) {
      int matrixWidth = matrix.getWidth();
      // The array starts zero-filled, which in ARGB_8888 is fully transparent; only indices
      // covered by a segment are overwritten.
      int[] pixels = new int[matrixWidth];

      if(segments != null) {
         for(Segment segment : segments) {
            // Walks each segment from its last index down to start, so Segment(3, 2) paints x = 4
            // and then x = 3. A segment reaching past the matrix width throws on the array index,
            // and overlapping segments just repaint the same pixels.
            for(int x = segment.start + segment.length - 1; x >= segment.start; --x) {
               pixels[x] = matrix.get(x, 0) ? Color.BLACK : Color.WHITE;
            }
         }
      }

      Bitmap bitmap = Bitmap.createBitmap(matrixWidth, 1, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, 1);
      return bitmap;
   }

   public static class Segment {
      public final int start;
      public final int length;

      public Segment(int start, int length) {
         this.start = start;
         this.length = length;
      }

      /**
       * Sets or clears bit 12 (value 4096) and leaves the other bits as they are; the middle
       * argument is not read. For example, withFlag(5, 0, true) returns 4101.
       */
      public static int withFlag(int value, int unused, boolean set) {
         if(set) {
            value |= 4096;
         } else {
            value &= ~4096;
         }

         return value;
      }

      /**
       * Maps A–Z to 0–25, a–z to 26–51, 0–9 to 52–61, '-' to 62, '_' to 63 and '.' to 64; any
       * other character gives -1. For example, 'c' gives 2 + 26 = 28.
       */
      public static int charToValue(char ch) {
         int value;
         if(ch >= 'A' && ch <= 'Z') {
            value = ch - 'A';
         } else if(ch >= 'a' && ch <= 'z') {
            value = ch - 'a' + 26;
         } else if(ch >= '0' && ch <= '9') {
            value = ch - '0' + 52;
         } else if(ch == '-') {
            value = 62;
         } else if(ch == '.') {
            value = 64;
         } else if(ch == '_') {
            value = 63;
         } else {
            value = -1;
         }

         return value;
      }

      // Copies a message together with its data bundle
      public static Message copyMessage(Message message) {
         if(message == null) {
            message = null;
         } else {
            // The bundle is detached before Message.obtain, so the copy starts without data, and
            // it is then put back on the original. The copy is given that same Bundle instance, so
            // both messages share it.
            Bundle data = message.peekData();
            message.setData(null);
            Message copy = Message.obtain(message);
            message.setData(data);
            if(copy == null) {
               message = null;
            } else {
               copy.setData(data);
               message = copy;
            }
         }

         return message;
      }
   }
}
