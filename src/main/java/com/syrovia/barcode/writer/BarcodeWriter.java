/*
 * Base for writers that turn a string into a BitMatrix wrapped in an EncodeResult. Each writer
 * holds a hint map: either the one passed in, or a static default shared by every writer built
 * without hints. Subclasses supply normalizeContents and encode. Inside encode they call
 * ensureCharacterSet on the normalized text, which returns a per-call copy of the hints with a
 * character set filled in. toBitmap renders a finished matrix as black and white pixels, and
 * EncodeRequest carries the format, text and flags of one encoding.
 */
package com.syrovia.barcode.writer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.symbology.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BarcodeWriter {
   /**
    * One map serves all writers created with null hints, so a subclass that removes a key from its
    * hints removes it here for every such writer.
    */
   private static Map<EncodeHintType, Object> defaultHints = new HashMap<>();
   protected final Map<EncodeHintType, Object> hints;

   protected BarcodeWriter(Map<EncodeHintType, Object> hints) {
      Map<EncodeHintType, Object> actualHints;
      // The caller's map is held by reference, so later changes to it are seen by this writer.
      if(hints == null) {
         actualHints = defaultHints;
      } else {
         actualHints = hints;
      }

      this.hints = actualHints;
   }

   // Chooses ISO-8859-1 unless the contents hold characters above U+00FF
   protected Map<EncodeHintType, Object> ensureCharacterSet(String contents) {
      // A character set already present is kept; one chosen here goes into a copy, so each
      // contents gets its own choice.
      Map<EncodeHintType, Object> hints = new HashMap<>(this.hints);
      if(!hints.containsKey(EncodeHintType.CHARACTER_SET)) {
         String normalized = this.normalizeContents(contents);
         boolean latin1 = true;
         if(!TextUtils.isEmpty(normalized)) {
            // Matches any character from U+0100 to U+FFFF. "café" stays ISO-8859-1 because é is
            // U+00E9, while "5€" switches to UTF-8 because € is U+20AC. Empty contents keep
            // ISO-8859-1.
            Matcher matcher = Pattern.compile("[\u0100-\uffff]").matcher(normalized);
            if(matcher.find()) {
               latin1 = false;
            }
         }

         if(latin1) {
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
         } else {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
         }
      }

      return hints;
   }

   public abstract EncodeResult encode(String contents, int width, int height);

   protected abstract String normalizeContents(String contents);

   public static Bitmap toBitmap(BitMatrix matrix) {
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // Pixels are stored row by row, one int per module; with width 3, module (1, 2) lands at
      // index 2*3+1 = 7.
      int[] pixels = new int[width * height];

      for(int y = 0; y < height; ++y) {
         int offset = y * width;

         for(int x = 0; x < width; ++x) {
            pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
         }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
   }

   public static final class EncodeRequest {
      private BarcodeFormat format;
      public final boolean guard;
      private boolean raw;
      private boolean forced;
      public final String text;
      public final boolean check;

      public EncodeRequest(BarcodeFormat format, String text) {
         this(format, text, false, false, false, false);
      }

      /**
       * The third argument is ignored, and raw and forced are both set to false.
       */
      public EncodeRequest(BarcodeFormat format, String text, boolean unused, boolean guard, boolean check) {
         this(format, text, false, false, guard, check);
      }

      public EncodeRequest(BarcodeFormat format, String text, boolean raw, boolean forced, boolean guard, boolean check) {
         this.format = format;
         this.text = text;
         this.raw = raw;
         this.forced = forced;
         this.guard = guard;
         this.check = check;
      }

      public EncodeRequest(EncodeRequest source, BarcodeFormat format) {
         this(format, source.text, source.raw, source.forced, source.guard, source.check);
      }

      /**
       * Keeps everything from source except the text, and sets forced to true; the boolean
       * argument is not read.
       */
      public EncodeRequest(EncodeRequest source, String text, boolean unused) {
         this(source.format, text, source.raw, true, source.guard, source.check);
      }

      /**
       * Copies source as it is, but with forced set to true.
       */
      public EncodeRequest(EncodeRequest source, boolean unused) {
         this(source.format, source.text, source.raw, true, source.guard, source.check);
      }

      /**
       * Replaces text and raw, and clears forced; the last argument is not read.
       */
      public EncodeRequest(EncodeRequest source, String text, boolean raw, boolean unused) {
         this(source.format, text, raw, false, source.guard, source.check);
      }
   }
}
