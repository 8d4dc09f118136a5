/*
 * Encodes UPC-E content as a 51-module bar pattern and brings input text to the eight-character
 * form the encoding needs. encodeWithCheck pads or corrects the text and fills in the check digit.
 * encodeBits turns the eight characters into modules: a start pattern, then six digits each drawn
 * from the odd or even code table, then an end pattern. Whether each digit uses the odd or even
 * code comes from a parity string, chosen by the first character and indexed by the last. The
 * check digit is computed on the 11-digit expansion of the six UPC-E digits.
 */
package com.syrovia.barcode.upce;

import com.syrovia.symbology.BarcodeFormat;
import com.syrovia.barcode.EncodeException;
import com.syrovia.common.StringUtils;
import com.syrovia.barcode.writer.BarcodeWriter.EncodeRequest;

public abstract class UpcEEncoderBase extends BarcodeEncoder {

    static final int[] startGuard = new int[]{1, 1, 1};
    static final int[] centerGuard = new int[]{1, 1, 1, 1, 1};
    /**
     * Each string says, for data positions 1 to 6, whether that digit uses an odd code (A) or an
     * even code (B). The check digit picks the row.
     */
    static final String[] oddParity = new String[]{"BBBAAA", "BBABAA", "BBAABA", "BBAAAB", "BABBAA", "BAABBA", "BAAABB", "BABABA", "BABAAB", "BAABAB"};
    static final String[] evenParity = new String[]{"AAABBB", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};
    /**
     * Each code is four bar/space widths that add up to seven modules, e.g. {3, 2, 1, 1}.
     */
    static final int[][] oddCodes = new int[][]{{3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2}, {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}};
    static final int[][] evenCodes = new int[][]{{1, 1, 2, 3}, {1, 2, 2, 2}, {2, 2, 1, 2}, {1, 1, 4, 1}, {2, 3, 1, 1}, {1, 3, 2, 1}, {4, 1, 1, 1}, {2, 1, 3, 1}, {3, 1, 2, 1}, {2, 1, 1, 3}};
    /**
     * Indexes 0-9 hold the odd codes and 10-19 the even codes, so adding 10 to a digit selects its
     * even code.
     */
    static final int[][] codeTable;

    static {
        // first ten entries: odd codes, last ten: even codes
        codeTable = new int[20][];
        System.arraycopy(oddCodes, 0, codeTable, 0, 10);
        System.arraycopy(evenCodes, 0, codeTable, 10, 10);
    }

    public static final class UpcEWriter extends UpcEEncoderBase {
        private static int[] startBars = new int[]{1, 1, 1};
        private static int[] endBars = new int[]{1, 1, 1, 1, 1, 1};

        @Override
        public final boolean[] encodeBits(String contents) {
            // Needs exactly eight characters: number system, six data digits and check digit. The
            // result is 3 + 6 * 7 + 6 = 51 modules.
            if (contents.length() != 8) {
                throw new IllegalArgumentException("Requested contents should be 8 digits long, but got " + contents.length());
            } else {
                int idx = contents.charAt(7) - '0';
                // A leading '1' selects the even parity table; any other character selects the odd
                // one. For "01234565" the check digit 5 picks oddParity[5] = "BAABBA", so the
                // first data digit 1 is drawn with codeTable[11], the even code {1, 2, 2, 2}.
                String code = (contents.charAt(0) == '1' ? evenParity : oddParity)[idx];
                boolean[] result = new boolean[51];
                int pos = 0;
                // The start pattern begins with a bar (true). The return value of appendPattern is
                // added to pos, so each later pattern begins where the previous one ended.
                pos += appendPattern(result, pos, startBars, true);

                for (int i = 1; i <= 6; ++i) {
                    int digit = contents.charAt(i) - '0';
                    if (code.charAt(i - 1) == 'B') {
                        digit += 10;
                    }

                    pos += appendPattern(result, pos, codeTable[digit], false);
                }

                // The end pattern fills the final six modules, so its return value is not needed.
                appendPattern(result, pos, endBars, false);
                return result;
            }
        }

        @Override
        public final EncodeRequest encodeWithCheck(String text) {
            // Every branch below replaces er, so the returned request carries the adjusted
            // eight-character text.
            EncodeRequest er = this.prepare(BarcodeFormat.UPC_E, text, 8, '0');
            text = er.text;
            // Short input is left-padded with zeros to seven characters, then gets its check digit
            // appended. For example, "12345" becomes "0012345" before the check digit is added.
            if (text.length() < 7) {
                text = StringUtils.repeat('0', 7 - text.length()) + text;
                try {
                    text = text + computeCheckChar(text);
                } catch (EncodeException ignored) {
                }

                er = new EncodeRequest(er, text, true, false);
            } else {
                // Only number systems 0 and 1 are encoded, so any other first character is
                // replaced by '0'.
                if (text.charAt(0) != '0' && text.charAt(0) != '1') {
                    text = "0" + text.substring(1);
                    er = new EncodeRequest(BarcodeFormat.UPC_E, text, false, er.guard, true);
                }

                if (text.length() == 7) {
                    try {
                        text = text + computeCheckChar(text);
                    } catch (EncodeException ignored) {
                    }

                    er = new EncodeRequest(er, text, false, false);
                } else if (text.length() == 8) {
                    try {
                        char checkChar = computeCheckChar(text.substring(0, 7));
                        if (checkChar != text.charAt(7)) {
                            er = new EncodeRequest(er, text.substring(0, 7) + checkChar, true);
                        }
                    } catch (EncodeException ignored) {
                    }
                }
            }

            return er;
        }

        // Expands the UPC-E digits into their 11-digit form and computes the check digit of that.
        private static char computeCheckChar(String s) throws EncodeException {
            // Expects seven characters: the number system followed by six UPC-E digits. The
            // expansion starts as eleven zeros, so any position not set below stays 0.
            StringBuilder ean11 = new StringBuilder("00000000000");
            if (s.charAt(0) == '1') {
                ean11.setCharAt(0, '1');
            }

            s = s.substring(1);
            char checkChar = s.charAt(5);
            ean11.setCharAt(1, s.charAt(0));
            ean11.setCharAt(2, s.charAt(1));
            // The sixth of the six digits, held in checkChar, decides where the other five go in
            // the expansion.
            switch (checkChar) {
                // Sixth digit 0-2: it becomes the third manufacturer digit, and the last three
                // data digits fill positions 8-10. For example, "0123450" expands to
                // "01200000345".
                case '0':
                case '1':
                case '2':
                    ean11.setCharAt(3, checkChar);
                    ean11.setCharAt(8, s.charAt(2));
                    ean11.setCharAt(9, s.charAt(3));
                    ean11.setCharAt(10, s.charAt(4));
                    break;
                // Sixth digit 3: three manufacturer digits at positions 1-3, then the last two
                // data digits at positions 9-10.
                case '3':
                    ean11.setCharAt(3, s.charAt(2));
                    ean11.setCharAt(9, s.charAt(3));
                    ean11.setCharAt(10, s.charAt(4));
                    break;
                // Sixth digit 4: four manufacturer digits at positions 1-4, and the fifth data
                // digit at position 10.
                case '4':
                    ean11.setCharAt(3, s.charAt(2));
                    ean11.setCharAt(4, s.charAt(3));
                    ean11.setCharAt(10, s.charAt(4));
                    break;
                // Sixth digit 5-9: five manufacturer digits at positions 1-5, and the sixth digit
                // itself at position 10.
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ean11.setCharAt(3, s.charAt(2));
                    ean11.setCharAt(4, s.charAt(3));
                    ean11.setCharAt(5, s.charAt(4));
                    ean11.setCharAt(10, checkChar);
                    break;
                default:
                    break;
            }

            return UpcEUtil.checkDigit(ean11.toString());
        }
    }
}
