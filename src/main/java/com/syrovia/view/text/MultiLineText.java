/*
 * Lays out text, split at line breaks, to fit an optional maximum width and height, then draws it
 * onto an Android canvas. The constructor does all the measuring. It splits the text into TextLine
 * objects, detects each line's direction and can space characters apart with scaled no-break
 * spaces. It then measures widths and heights, derives whole-block scale factors when the text
 * overflows the limits, and sets each line's horizontal offset or squeeze plus one vertical
 * offset. draw reads only that stored state and the paint passed in: it scales the canvas, renders
 * plain lines with drawText and renders spanned lines through a StaticLayout.
 */
package com.syrovia.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.syrovia.common.StringUtils;

import java.util.ArrayList;

public final class MultiLineText {
    private ArrayList<TextLine> lines;
    private float textSize;
    private float maxLineWidth;
    /**
     * Sum of all line heights plus the spacing between lines, before any scaling.
     */
    private float totalHeight;
    /**
     * Whole-block scale factors. They drop below 1 only when the text exceeds a valid maximum
     * width or height; otherwise they are 1.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Vertical offset from the alignment, added before the first line is drawn.
     */
    private float alignOffset;
    private float baseline;

    /**
     * horizontalAlign and verticalAlign take codes 0-3, handled by the switches below; any other
     * value leaves lines at offset 0 with no vertical offset.
     */
    public MultiLineText(Paint paint, String sText, float maxLineWidth, float spaceWidth, float lineSpace, boolean autoBreakWord, int horizontalAlign, int verticalAlign, float maxWidth, float maxHeight) {
        this.lines = new ArrayList<>();
        TextPaint textPaint = paint instanceof TextPaint ? (TextPaint)paint : new TextPaint(paint);
        // A limit below 0.001, NaN (which fails both comparisons) or infinity means no limit, and
        // Float.MAX_VALUE is used in its place.
        boolean isValidMaxWidth = maxWidth >= 0.001F && maxWidth <= Float.MAX_VALUE;
        float maxWidthScale = isValidMaxWidth ? maxWidth : Float.MAX_VALUE;
        boolean isValidMaxHeight = maxHeight >= 0.001F && maxHeight <= Float.MAX_VALUE;
        float maxHeightScale = isValidMaxHeight ? maxHeight : Float.MAX_VALUE;
        // Character spacing and line spacing are checked the same way; an invalid or tiny value
        // becomes 0, which turns that feature off.
        if (!(spaceWidth >= 0.001F) || !(spaceWidth <= Float.MAX_VALUE)) {
            spaceWidth = 0.0F;
        }

        if (!(lineSpace >= 0.001F) || !(lineSpace <= Float.MAX_VALUE)) {
            lineSpace = 0.0F;
        }

        String[] sLines = splitLines(sText);
        CharSequence[] lineTexts = sLines;
        TextDirectionHeuristic[] textDirectionHeuristics = new TextDirectionHeuristic[lineTexts.length];

        // Empty or null lines keep a null direction. Other lines get RTL or LTR from their first
        // strong character, falling back to LTR.
        for (int i = textDirectionHeuristics.length - 1; i >= 0; --i) {
            CharSequence lineText = sLines[i];
            if (!TextUtils.isEmpty(lineText)) {
                boolean isRtl = TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(lineText, 0, lineText.length());
                textDirectionHeuristics[i] = isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            }
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Every line gets the same height, taken from the font metrics rather than from the line's
        // content.
        float lineHeight = measureLineHeight(textPaint);
        float charWidth = textPaint.measureText(new char[]{' '}, 0, 1);
        // With a gap set, each line gets a no-break space between its characters, scaled by
        // spaceWidth / charWidth. For example, a 10px space and a 4px gap give a scale of 0.4, so
        // each gap is 4px wide.
        if (spaceWidth != 0.0F) {
            lineTexts = this.scaleSpaces(lineTexts, spaceWidth / charWidth);
        }

        for (int i = 0; i < lineTexts.length; ++i) {
            this.lines.add(new TextLine(textDirectionHeuristics[i], lineTexts[i]));
        }

        for (TextLine line : this.lines) {
            line.lineHeight = lineHeight;
            if (!TextUtils.isEmpty(line.text)) {
                // Only spaced (spanned) lines are trimmed here. A line left with one character or
                // none is turned into a plain String, which draw renders with drawText.
                if (!(line.text instanceof String)) {
                    // drop no-break spaces at the line ends
                    int length = line.text.length();
                    if (line.text.charAt(0) == '\u00a0') {
                        if (length >= 2 && line.text.charAt(length - 1) == '\u00a0') {
                            line.text = line.text.subSequence(1, length - 1);
                        } else {
                            line.text = line.text.subSequence(1, length);
                        }
                    } else if (line.text.charAt(length - 1) == '\u00a0') {
                        line.text = line.text.subSequence(0, length - 1);
                    }

                    if (line.text.length() <= 1) {
                        line.text = line.text.toString();
                    }
                }

                // Empty lines keep a width of 0.
                line.width = Layout.getDesiredWidth(line.text, textPaint);
            }
        }

        float maxTextWidth = 0.0F;
        for (TextLine line : this.lines) {
            if (maxTextWidth < line.width) {
                maxTextWidth = line.width;
            }
        }

        float allTextHeight = lineHeight * this.lines.size();
        // Spacing goes after every line but the last. For example, three 20px lines with 5px
        // spacing total 70px.
        if (lineSpace != 0.0F && this.lines.size() > 1) {
            allTextHeight += lineSpace * (this.lines.size() - 1);

            for(int i = this.lines.size() - 2; i >= 0; --i) {
                this.lines.get(i).lineHeight += lineSpace;
            }
        }

        this.textSize = textPaint.getTextSize();
        this.maxLineWidth = maxTextWidth;
        this.totalHeight = allTextHeight;
        // When the widest line exceeds the limit, the whole block is squeezed by limit / width,
        // and lines are then aligned within the unscaled width. For example, a limit of 100 and a
        // widest line of 200 give scaleX 0.5, with alignment inside 200.
        if (!isValidMaxWidth) {
            this.scaleX = 1.0F;
            maxWidthScale = this.maxLineWidth;
        } else if (this.maxLineWidth > maxWidthScale) {
            this.scaleX = maxWidthScale / this.maxLineWidth;
            maxWidthScale = this.maxLineWidth;
        } else {
            this.scaleX = 1.0F;
        }

        // Height follows the same rule. After an overflow, maxHeightScale equals totalHeight, so
        // the vertical alignment below finds no spare room.
        if (!isValidMaxHeight) {
            this.scaleY = 1.0F;
            maxHeightScale = this.totalHeight;
        } else if (this.totalHeight > maxHeightScale) {
            this.scaleY = maxHeightScale / this.totalHeight;
            maxHeightScale = this.totalHeight;
        } else {
            this.scaleY = 1.0F;
        }

        if (isValidMaxWidth) {
            switch(horizontalAlign) {
            // Codes 0-2 put lines at offset 0, centre them, or push them to the right edge; align
            // squeezes any line that is still wider than the width.
            case 0:
            case 1:
            case 2:
                for (TextLine line : this.lines) {
                    line.align(maxWidthScale, horizontalAlign);
                }
                break;
            case 3:
                // justify: widen the gaps between characters until the line fits
                for (TextLine line : this.lines) {
                    // Counts code points. For a line that is already spaced, this count includes
                    // its inserted no-break spaces.
                    int charCount = StringUtils.codePointCount(line.text);
                    if (charCount > 1) {
                        float freeWidth = maxWidthScale - line.width;
                        float gap;
                        if (line.text instanceof SpannableString) {
                            // A spaced line has about twice as many code points as characters, so
                            // charCount / 2 estimates its gaps: "a b c" has 5 code points and 2
                            // gaps. Plain text has charCount - 1 gaps.
                            gap = freeWidth / (charCount / 2);
                        } else {
                            gap = freeWidth / (charCount - 1);
                        }

                        // Respaces the line with each gap widened by gap, shrinking gap by 0.5
                        // until the line fits. insertScaledSpaces drops the old no-break spaces
                        // first, so gaps never double. A line already at or over the width gives
                        // gap ≤ 0 and skips the loop.
                        while(gap > 0.0F) {
                            line.text = insertScaledSpaces(line.text, (spaceWidth + gap) / charWidth);
                            line.width = Layout.getDesiredWidth(line.text, textPaint);
                            if (line.width <= maxWidthScale) {
                                break;
                            }

                            gap -= 0.5F;
                        }

                        // align closes any remaining difference from the width by horizontal
                        // scaling.
                        line.align(maxWidthScale, 3);
                    } else {
                        // Lines with one character or none cannot be spread out, so they are
                        // centred.
                        line.align(maxWidthScale, 1);
                    }
                }
                break;
            default:
                break;
            }
        }

        float heightOffset = 0.0F;
        // Runs only when there is spare height, which requires a valid limit larger than
        // totalHeight.
        if (isValidMaxHeight && maxHeightScale > this.totalHeight) {
            switch(verticalAlign) {
            case 1:
                heightOffset = (maxHeightScale - this.totalHeight) / 2.0F;
                break;
            case 2:
                // Code 2 places the block at the bottom and falls through into the break below.
                heightOffset = maxHeightScale - this.totalHeight;
            case 0:
            default:
                break;
            // Code 3 spreads the spare height over the gaps after every line but the last. For
            // example, three lines totalling 60px in 100px add 20px to each of the first two. A
            // single line is centred instead.
            case 3:
                if (this.lines.size() <= 1) {
                    heightOffset = (maxHeightScale - this.totalHeight) / 2.0F;
                    break;
                }

                float extraSpace = (maxHeightScale - this.totalHeight) / (this.lines.size() - 1);

                for(int i = this.lines.size() - 2; i >= 0; --i) {
                    this.lines.get(i).lineHeight += extraSpace;
                }
            }
        }

        this.alignOffset = heightOffset;
        // Ascent is negative, so this is a positive distance from a line's top to its baseline.
        this.baseline = -fontMetrics.ascent;
    }

    /**
     * offsetX and offsetY are in unscaled canvas units. Text size, style and anti-aliasing are set
     * on the TextPaint used, so a TextPaint passed in is itself changed.
     */
    public final void draw(Canvas canvas, Paint paint, float offsetX, float offsetY) {
        boolean allEmpty = true;
        for (TextLine line : this.lines) {
            if (!TextUtils.isEmpty(line.text)) {
                allEmpty = false;
                break;
            }
        }

        // When every line is empty, nothing is drawn and the canvas is not touched.
        if (!allEmpty) {
            int saveCount = canvas.save();

            try {
                TextPaint textPaint = paint instanceof TextPaint ? (TextPaint)paint : new TextPaint(paint);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(this.textSize);
                textPaint.setStyle(Paint.Style.FILL);
                // Offsets below are divided by these factors, so after this scale they land at
                // their unscaled positions.
                canvas.scale(this.scaleX, this.scaleY, 0.0F, 0.0F);
                float drawY = offsetY / this.scaleY + this.alignOffset;

                for (TextLine line : this.lines) {
                    if (!TextUtils.isEmpty(line.text)) {
                        if (line.text instanceof String) {
                            if (line.scaled) {
                                canvas.scale(line.scaleX, 1.0F, 0.0F, 0.0F);
                                // A squeezed line adds its own horizontal scale, so its x is
                                // divided by both factors. The inverse scale afterwards restores
                                // the block scale for the next line.
                                canvas.drawText(line.text.toString(), (line.offsetX + offsetX) / (this.scaleX * line.scaleX), this.baseline + drawY, textPaint);
                                canvas.scale(1.0F / line.scaleX, 1.0F, 0.0F, 0.0F);
                            } else {
                                canvas.drawText(line.text.toString(), (line.offsetX + offsetX) / this.scaleX, this.baseline + drawY, textPaint);
                            }
                        } else {
                            // A StaticLayout draws from the line's top at the translated origin,
                            // so no baseline is added here. The translation is undone after
                            // drawing.
                            float drawX = (line.offsetX + offsetX) / this.scaleX;
                            canvas.translate(drawX, drawY);
                            int layoutWidth = (int) Math.ceil(line.width / this.scaleX);
                            if (line.scaled) {
                                canvas.scale(line.scaleX, 1.0F, 0.0F, 0.0F);
                                buildLayout(line.text, textPaint, layoutWidth, line.direction).draw(canvas);
                                canvas.scale(1.0F / line.scaleX, 1.0F, 0.0F, 0.0F);
                            } else {
                                buildLayout(line.text, textPaint, layoutWidth, line.direction).draw(canvas);
                            }

                            canvas.translate(-drawX, -drawY);
                        }
                    }

                    // Empty lines still advance drawY, so blank lines keep their height.
                    drawY += line.lineHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                canvas.restoreToCount(saveCount);
            }

        }
    }

    /**
     * For example, an ascent of -18 and a descent of 5 give a line height of 23.
     */
    public final static float measureLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private final static StaticLayout buildLayout(CharSequence text, TextPaint paint, int width, TextDirectionHeuristic direction) {
        return buildStaticLayout(text, 0, text.length(), paint, width, direction);
    }

    private final static StaticLayout buildStaticLayout(CharSequence text, int start, int end, TextPaint paint, int width, TextDirectionHeuristic direction) {
        // Breaking uses the high-quality strategy, adds no font padding and follows the line's
        // detected direction.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, start, end, paint, width)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setIncludePad(false)
                .setTextDirection(direction);
        return builder.build();
    }

    public final static String[] splitLines(String text) {
        // Returns a single null element for null or empty text, or when the split yields null.
        String[] retString = new String[]{null};
        if (TextUtils.isEmpty(text)) {
            return retString;
        } else {
            // \r\r\n is replaced first so it counts as one break rather than two; then \r\n and
            // lone \r are replaced.
            text = text.replace("\r\r\n", "\n").replace("\r\n", "\n").replace("\r", "\n");
            boolean trailingNewline = text.endsWith("\n");
            // A trailing newline gets a space appended before splitting. A last piece equal to
            // that space is turned back into "", which gives an empty final line.
            if (trailingNewline) {
                text = text + " ";
            }

            retString = StringUtils.split(text, "\n");
            if (retString == null) {
                return new String[]{null};
            } else {
                if (trailingNewline && retString.length > 0) {
                    int lastIndex = retString.length - 1;
                    if (retString[lastIndex].equals(" ")) {
                        retString[lastIndex] = "";
                    }
                }

                return retString;
            }
        }
    }

    // Puts a horizontally scaled no-break space between the characters of the text.
    private static CharSequence insertScaledSpaces(CharSequence text, float scaleX) {
        // Null text and single-character text are returned unchanged.
        if (text != null && text.length() > 1) {
            int length = text.length();
            StringBuffer sb = new StringBuffer(length << 1);

            for(int i = 0; i < length; ++i) {
                // Existing no-break spaces are skipped, so respacing an already spaced line
                // replaces its gaps instead of adding more. For example, "ab" becomes a, no-break
                // space, b.
                if (text.charAt(i) != '\u00a0') {
                    if (sb.length() > 0) {
                        sb.append('\u00a0');
                    }

                    sb.append(text.charAt(i));
                    // A surrogate pair is copied as one unit, so no space is placed inside it.
                    if (Character.charCount(StringUtils.codePointAt(text, i)) > 1) {
                        ++i;
                        sb.append(text.charAt(i));
                    }
                }
            }

            SpannableString spannable = new SpannableString(sb);
            int spacedLength = sb.length();

            // Only the inserted no-break spaces get the ScaleXSpan, so their width is scaled while
            // the characters keep their own width.
            for(int i = 0; i < spacedLength; ++i) {
                if (sb.charAt(i) == '\u00a0') {
                    spannable.setSpan(new ScaleXSpan(scaleX), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return spannable;
        } else {
            return text;
        }
    }

    private CharSequence[] scaleSpaces(CharSequence[] sLines, float scaleX) {
        int numLines = sLines.length;
        CharSequence[] retStrings = new CharSequence[numLines];

        for(int i = 0; i < numLines; ++i) {
            retStrings[i] = insertScaledSpaces(sLines[i], scaleX);
        }

        return retStrings;
    }

    /**
     * One laid-out line: its text, direction and measured width, plus where and how draw places
     * it.
     */
    final class TextLine {
        CharSequence text;
        TextDirectionHeuristic direction;
        float width;
        float offsetX;
        /**
         * Horizontal squeeze or stretch factor; draw reads it only when scaled is true.
         */
        float scaleX;
        boolean scaled;
        /**
         * Height including any line spacing or vertical justification added after this line.
         */
        float lineHeight;

        TextLine(TextDirectionHeuristic direction, CharSequence text) {
            this.direction = direction;
            this.text = text;
        }

        final void align(float maxWidth, int horizontalAlign) {
            this.offsetX = 0.0F;
            this.scaled = false;
            // Lines narrower than 0.001 stay at offset 0 and are not scaled.
            if (!(this.width < 0.001F)) {
                switch(horizontalAlign) {
                    case 0:
                        // A line wider than maxWidth by at least 0.001 is squeezed to fit. For
                        // example, width 120 into 100 gives scaleX of about 0.833.
                        if (this.width >= maxWidth + 0.001F) {
                            this.scaleX = maxWidth / this.width;
                            this.scaled = true;
                        }
                        break;
                    case 1:
                        if (this.width >= maxWidth + 0.001F) {
                            this.scaleX = maxWidth / this.width;
                            this.scaled = true;
                        } else {
                            this.offsetX = (maxWidth - this.width) / 2.0F;
                        }
                        break;
                    case 2:
                        if (this.width >= maxWidth + 0.001F) {
                            this.scaleX = maxWidth / this.width;
                            this.scaled = true;
                        } else {
                            this.offsetX = maxWidth - this.width;
                        }
                        break;
                    case 3:
                        // Code 3 scales in both directions: it stretches a justified line that
                        // fell short (90 into 100 gives about 1.11) as well as squeezing one that
                        // is too wide.
                        if (Math.abs(this.width - maxWidth) >= 0.001F) {
                            this.scaleX = maxWidth / this.width;
                            this.scaled = true;
                        }
                        break;
                    default:
                }
            }
        }
    }
}
